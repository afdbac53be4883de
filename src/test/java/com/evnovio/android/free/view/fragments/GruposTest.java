/*
 * Tests the menu's groups screen. It shows the user's own groups in gridview1 and the public
 * groups they can join in gridview2. The test taps a button inside one group's cell and checks
 * both that the cell moves between the grids and that the user's "miembro" records on the server
 * change. The helpers read each grid by its cells' text, find a named group's cell by that text's
 * position, and look up membership by division id. The second test first adds a non-public
 * membership, so leaving it has to go through a confirmation dialog.
 */
package com.evnovio.android.free.view.fragments;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.StandInServer.obj;

/** Menu → Grupos: own and public groups, leaving and joining (issue 16, job 3). */
@RunWith(RobolectricTestRunner.class)
public class GruposTest {
    private final AppDriver app = new AppDriver();
    /**
     * Kept from setup so tests can read and alter the server's tables directly, not only through
     * the app.
     */
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    private void openGroups(String user, String password) {
        app.logIn(user, password);
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        // Tab 3 is the menu. idle() lets it render before the "Grupos" entry is searched for.
        app.idle();
        app.clickText("Grupos");
    }

    /** The groups a list shows (Robolectric shows both tab pages at once, so each is read by its id). */
    private List<String> groups(int gridId) {
        GridView grid = app.current.findViewById(gridId);
        List<String> names = new ArrayList<>();
        // Only the cells the grid has created as child views are read. The list holds the names in
        // cell order, which tap() relies on.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.grid_item_tv)).getText().toString());
        }
        return names;
    }

    private void tap(int gridId, String group, int buttonId) {
        GridView grid = app.current.findViewById(gridId);
        // The cell index comes from the group's position in groups(), so both must walk the same
        // children. A group that is not shown gives index -1, and getChildAt(-1) returns null.
        grid.getChildAt(groups(gridId).indexOf(group)).findViewById(buttonId).performClick();
        app.idle();
    }

    private boolean isMember(int user, int division) {
        // Reads the server's copy of the user, not the screen. The user is a member if any entry
        // in their "miembro" array has that division id.
        for (JsonElement m : server.find("users", user).getAsJsonArray("miembro")) {
            if (m.getAsJsonObject().get("division").getAsInt() == division) return true;
        }
        return false;
    }

    @Test
    public void leavingAndJoiningAGroupMovesItBetweenTheLists() {
        openGroups("30111222", "ana123");
        // The groups load asynchronously, so the check polls for up to 10000 ms. This user has no
        // public group to join, which is why the second grid shows its empty message.
        assertTrue(app.waitFor(() -> groups(R.id.gridview1).contains("Coro"), 10000));
        assertTrue(app.texts().contains("No hay grupos públicos para sumarte"));

        tap(R.id.gridview1, "Coro", R.id.floatingBtnExitGroup);
        assertTrue(app.waitFor(() -> groups(R.id.gridview2).contains("Coro"), 10000));
        assertEquals("Saliste del grupo", ShadowToast.getTextOfLatestToast());
        // The first grid is empty afterwards, so Coro was this user's only group. Membership (1,
        // 23) is the one that leaving removes on the server.
        assertEquals(Collections.emptyList(), groups(R.id.gridview1));
        assertTrue(!isMember(1, 23));

        tap(R.id.gridview2, "Coro", R.id.floatingBtnAddGroup);
        assertTrue(app.waitFor(() -> groups(R.id.gridview1).contains("Coro"), 10000));
        assertEquals("Ahora pertenecés al grupo: Coro", ShadowToast.getTextOfLatestToast());
        // Joining moves Coro back. The second grid empties again and membership (1, 23) returns.
        assertEquals(Collections.emptyList(), groups(R.id.gridview2));
        assertTrue(isMember(1, 23));
    }

    @Test
    public void leavingAPrivateGroupAsksFirst() {
        // Before login, user 3 is given a membership in division 24 with role 3, with "publica"
        // and "eventos" false. Logging in as 25111444 then shows Robótica, the group this test
        // leaves.
        server.find("users", 3).getAsJsonArray("miembro").add(obj("division", 24, "roles", new Gson().toJsonTree(new int[]{3}), "publica", false, "eventos", false));
        openGroups("25111444", "carlos123");
        assertTrue(app.waitFor(() -> groups(R.id.gridview1).contains("Robótica"), 10000));

        tap(R.id.gridview1, "Robótica", R.id.floatingBtnExitGroup);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aviso", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        // The negative button declines. The membership stays on the server and the group stays in
        // the first grid.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.idle();
        assertTrue(isMember(3, 24));
        assertTrue(groups(R.id.gridview1).contains("Robótica"));

        tap(R.id.gridview1, "Robótica", R.id.floatingBtnExitGroup);
        // The positive button confirms, and the removal is then awaited in the first grid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> !groups(R.id.gridview1).contains("Robótica"), 10000));
        assertTrue(!isMember(3, 24));
        // A group whose membership had "publica" false does not show up among the joinable groups
        // after leaving.
        assertTrue(!groups(R.id.gridview2).contains("Robótica"));
    }
}
