/*
 * Exercises the notifications tab end to end: listing, read and unread marking, opening what a
 * notification points to, pull-to-refresh after new data and after a failed request, and the empty
 * state. Tests seed or change server data directly, then drive the UI through AppDriver and
 * inspect rows with row and unread. unread compares a row's background against the super_soft_blue
 * colour, so it needs rows with a ColorDrawable background. row needs the holder at that position
 * to be laid out; otherwise findViewHolderForAdapterPosition returns null and reading itemView
 * throws.
 */
package com.evnovio.android.free.view.fragments;

import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The notifications tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void listsTheNotificationsAndATapOpensWhatItIsAboutAndMarksItRead() throws Exception {
        app.logIn("25111444", "carlos123");
        showNotificationsTab();
        assertTrue(app.waitForText("Ana Pérez publicó una publicación en 3er Año 'A'."));
        assertTrue(app.texts().contains("Ana Pérez publicó un nuevo evento."));
        // The time-ago label of the first row must be filled in, not left blank.
        assertFalse(((TextView) row(0).findViewById(R.id.notification_tv_detail_time_ago)).getText().toString().isEmpty());
        // Row 0 starts unread and row 1 read; unread tells them apart only by background colour.
        assertTrue(unread(row(0)));
        assertFalse(unread(row(1)));

        // Tapping the read row opens its target; the month header is the sign that it opened.
        row(1).performClick();
        assertTrue(app.waitForText("Marzo 2026"));
        app.current.onBackPressed();
        app.idle();

        // a weekly report of Juan comes in; pulling the list down shows it first, and the post
        // notification, not tapped yet, is still unread
        server.insert("notificaciones", StandInServer.obj("user", 3, "userOrigen", 4, "tipoNotificacion", "11",
                "leido", "0", "createdAt", StandInServer.now(), "updatedAt", StandInServer.now()));
        // The refresh puts the inserted notification first, which moves the still-unread post
        // notification down to row 1.
        app.pullToRefresh(R.id.notifications_ptr_layout);
        assertTrue(app.waitForText("Juan Gómez tiene nuevas calificaciones."));
        assertTrue(unread(row(0)));
        assertTrue(unread(row(1)));

        row(1).performClick();
        assertTrue(app.waitForText("Mañana traer el libro de Matemática."));
        app.current.onBackPressed();
        app.idle();
        // Back on the list, row 1 is now read, so the tap marks a notification read as well as
        // opening it.
        assertFalse(unread(row(1)));

        // Row 0 is the inserted type-11 notification; its detail must show the attendance and
        // grade text for origin user 4.
        row(0).performClick();
        assertTrue(app.waitForText("No justificadas"));
        assertTrue(app.texts().contains("Trimestre 1: 8 (jueves 5 de marzo)"));
    }

    @Test
    public void aPullThatFailsShowsWhatTheListHoldsAndTheNextPullRefillsIt() throws Exception {
        app.logIn("25111444", "carlos123");
        showNotificationsTab();
        assertTrue(app.waitForText("Ana Pérez publicó una publicación en 3er Año 'A'."));
        RecyclerView list = app.current.findViewById(R.id.notifications_rv_list);
        // Removing the GET notificaciones route makes the next refresh fail; the finally block
        // puts it back so a failed assertion cannot leave it missing.
        StandInServer.Route notificaciones = server.routes.remove("GET notificaciones");
        try {
            app.pullToRefresh(R.id.notifications_ptr_layout);
            assertTrue(app.waitFor(() -> "Error en la conexión".equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            server.routes.put("GET notificaciones", notificaciones);
        }
        // After the failure, the view still shows as many rows as the adapter holds, so the list
        // is neither blanked nor out of step.
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());

        app.pullToRefresh(R.id.notifications_ptr_layout);
        assertTrue(app.waitForText("Ana Pérez publicó una publicación en 3er Año 'A'."));
        // With the route restored, the second pull reloads exactly the two seeded notifications.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aWeeklyReportOfTheSecondChildOpensThatChildsDetail() {
        // Sol joins the choir, so Carlos's week in Colegio Norte has both children, Juan first
        server.find("users", 5).getAsJsonArray("miembro").add(StandInServer.obj("division", 23,
                "roles", StandInServer.array(java.util.Collections.singletonList(new com.google.gson.JsonPrimitive(1))), "publica", false, "eventos", false));
        // Inserted before login, so the first load already holds it in row 0; the checks then
        // require the detail for origin user 5, not for user 4.
        server.insert("notificaciones", StandInServer.obj("user", 3, "userOrigen", 5, "tipoNotificacion", "11",
                "leido", "0", "createdAt", StandInServer.now(), "updatedAt", StandInServer.now()));
        app.logIn("25111444", "carlos123");
        showNotificationsTab();
        assertTrue(app.waitForText("Sol Gómez tiene nuevas calificaciones."));

        row(0).performClick();
        assertTrue(app.waitForText("Trimestre 1: 10 (viernes 6 de marzo)"));
        assertFalse(app.texts().contains("Trimestre 1: 8 (jueves 5 de marzo)"));
    }

    @Test
    public void showsTheEmptyStateAndATapOnItReloads() throws Exception {
        app.logIn("20111333", "admin123");
        showNotificationsTab();
        // The empty-state view is looked up once and reused after the reload, so it must stay in
        // the layout.
        View empty = app.current.findViewById(R.id.empty_state_notificaciones_ll);
        assertTrue(app.waitFor(() -> empty.getVisibility() == View.VISIBLE, 10000));

        // Inserted while the empty state shows; tapping the empty view reloads, picks up this
        // notification and hides the empty view.
        server.insert("notificaciones", StandInServer.obj("user", 2, "userOrigen", 1, "tipoNotificacion", "3",
                "post", 101, "leido", "0", "createdAt", StandInServer.now(), "updatedAt", StandInServer.now()));
        empty.performClick();
        assertTrue(app.waitForText("Ana Pérez comentó tu publicación"));
        assertEquals(View.GONE, empty.getVisibility());
    }

    private void showNotificationsTab() {
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(2).select();
        app.idle();
    }

    private View row(int position) {
        RecyclerView list = app.current.findViewById(R.id.notifications_rv_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean unread(View row) {
        // Compares against the colour resource through the older single-argument getColor.
        return ((ColorDrawable) row.getBackground()).getColor() == app.current.getResources().getColor(R.color.super_soft_blue);
    }
}
