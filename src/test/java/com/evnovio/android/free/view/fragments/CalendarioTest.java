/*
 * Tests the events calendar through shared static helpers. `openCalendar` opens it from the menu,
 * `cell` and `marked` read the month grid, `openDay` opens a day's list, and `row` reads one row
 * of that list; `CrearEventoTest` reuses these helpers. The tests go back to May 2026 and check
 * the 25th. An event's detail dialog offers "Borrar" only to its creator. Deleting an event sent
 * to two groups removes both server copies and the day's mark, and after a personal event is
 * deleted the row that replaces it shows its own description.
 */
package com.evnovio.android.free.view.fragments;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The events calendar: the month with its marked days, a day's events, the detail and deleting. */
@RunWith(RobolectricTestRunner.class)
public class CalendarioTest {
    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    /** Menu → Calendario. */
    static void openCalendar(AppDriver app) {
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        app.clickText("Calendario");
        // The calendar counts as open once its day grid exists, checked for up to 10 s.
        assertTrue(app.waitFor(() -> app.current.findViewById(R.id.calendario_gv) != null, 10000));
    }

    /** The cell of this day of the shown month. */
    static TextView cell(AppDriver app, int day) {
        // Scans only the grid's current children and returns the first cell whose text equals the
        // day number; for example, day 25 matches the cell showing "25".
        GridView grid = app.current.findViewById(R.id.calendario_gv);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView tv = grid.getChildAt(i).findViewById(R.id.calendario_dia_tv);
            if (tv.getText().toString().equals(String.valueOf(day))) return tv;
        }
        throw new AssertionError("no day " + day);
    }

    /** Whether the day is marked as having events. */
    static boolean marked(AppDriver app, int day) {
        // A day counts as marked only when its background is a `GradientDrawable` whose color
        // equals `calendario_dia_con_eventos`; any other background, or null, means unmarked.
        Drawable mark = cell(app, day).getBackground();
        return mark instanceof GradientDrawable && ((GradientDrawable) mark).getColor().getDefaultColor()
                == ContextCompat.getColor(app.current, R.color.calendario_dia_con_eventos);
    }

    /** Opens the day's list of events. */
    static void openDay(AppDriver app, int day) {
        GridView grid = app.current.findViewById(R.id.calendario_gv);
        // The day's `TextView` sits inside the grid item, so the loop climbs parents until it
        // reaches the grid's direct child, which is the view `getPositionForView` and
        // `performItemClick` expect.
        View view = (View) cell(app, day).getParent();
        while (view.getParent() != grid) view = (View) view.getParent();
        int position = grid.getPositionForView(view);
        // The position is passed as the item id too.
        grid.performItemClick(view, position, position);
        app.idle();
    }

    /** Menu → Calendario, back to May 2026, and the 25th's events. */
    private void openTheActOfMay() {
        openCalendar(app);
        for (int i = 0; i < 24 && !app.texts().contains("Mayo 2026"); i++) app.clickText("<");
        assertTrue(app.waitFor(() -> marked(app, 25), 10000));
        openDay(app, 25);
        assertTrue(app.waitForText("Acto del 25 de mayo"));
    }

    /** The title, description, time and groups of the day list's row. */
    static java.util.List<String> row(AppDriver app, int position) {
        // `position` indexes the list's current child views, so row 0 is the top row on screen.
        View row = ((android.widget.ListView) app.current.findViewById(R.id.calendario_lv_eventos)).getChildAt(position);
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Reads four text views in a fixed order: title, description, time range and groups.
        for (int id : new int[]{R.id.titulo_evento_tv, R.id.descripcion_evento_tv, R.id.adapter_calendario_tv_hora, R.id.adapter_calendario_tv_division}) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String message(AlertDialog dialog) {
        // Reads the dialog's standard message view, which holds the detail text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theSchoolSeesItsEventOnItsDayAndDeletesItsCopiesInBothGroups() {
        app.logIn("20111333", "admin123");
        openTheActOfMay();
        // One event for two groups is listed once, with the first group and "(+1)" for the other.
        assertEquals(Arrays.asList("Acto", "Acto del 25 de mayo", "12:00 - 14:00", "3er Año 'A' (+1)"), row(app, 0));

        app.clickItem("Acto");
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(detail), message(detail).contains("Creado por: Colegio Norte"));
        assertTrue(message(detail), message(detail).contains("Para: 3er Año 'A', 3er Año 'B'"));
        assertEquals("Borrar", detail.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        detail.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertTrue(app.waitFor(() -> "Evento borrado correctamente".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Both copies, ids 60 and 61, are gone after one deletion.
        assertNull(server.find("eventos", 60));
        assertNull(server.find("eventos", 61));
        assertFalse(app.texts().contains("Acto del 25 de mayo"));
        // With its only event deleted, the 25th loses its mark.
        assertFalse(marked(app, 25));
    }

    @Test
    public void afterDeletingAPersonalEventWithoutDescriptionTheNextEventShowsItsOwn() {
        // An extra personal event on the same day with an empty description; the 09:00 start puts
        // it before the Acto in the list.
        server.insert("eventos", StandInServer.obj("grupo", "e9", "titulo", "Turno médico", "descripcion", "",
                "fecha", "25-05-2026 09:00:00", "fechaFin", "25-05-2026 10:00:00", "user", 2, "personal", true));
        app.logIn("20111333", "admin123");
        openTheActOfMay();
        // An empty description shows as empty text, and "Personal" takes the place of the groups.
        assertEquals(Arrays.asList("Turno médico", "", "09:00 - 10:00", "Personal"), row(app, 0));

        app.clickItem("Turno médico");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(app.waitFor(() -> "Evento borrado correctamente".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the deletion, row 0 is the Acto again and must show its own description, not the
        // deleted event's empty one.
        assertEquals(Arrays.asList("Acto", "Acto del 25 de mayo", "12:00 - 14:00", "3er Año 'A' (+1)"), row(app, 0));
        assertTrue(app.texts().contains("Acto del 25 de mayo"));
    }

    @Test
    public void anotherUsersEventOffersNoDeletionAndItsDetailCloses() {
        app.logIn("30111222", "ana123");
        openTheActOfMay();

        app.clickItem("Acto");
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(detail), message(detail).contains("Creado por: Colegio Norte"));
        // For an event created by another user, the "Borrar" button is hidden.
        assertEquals(View.GONE, detail.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();

        // The positive button only closes the dialog; the event stays on the server and in the
        // list.
        assertFalse(detail.isShowing());
        assertNotNull(server.find("eventos", 60));
        assertTrue(app.texts().contains("Acto del 25 de mayo"));
    }
}
