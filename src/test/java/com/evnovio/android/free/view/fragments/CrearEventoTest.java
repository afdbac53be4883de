/*
 * Creates events from the feed and finds them in the calendar. `openComposer` logs in as Ana and
 * fills in a title and description, `pick` sets a start or end date and time through the date and
 * time pickers, and `publishAndOpenToday` publishes, returns to the feed and opens today's day in
 * the calendar. The server's new rows are read as all `eventos` rows past a count taken just
 * before publishing. A public event sent to two groups is stored as one row per group, and a
 * personal event is stored as one row with no division.
 */
package com.evnovio.android.free.view.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.MakeAPostActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Making an event from the feed, public for groups or personal, and finding it in the calendar. */
@RunWith(RobolectricTestRunner.class)
public class CrearEventoTest {
    private final AppDriver app = new AppDriver();
    private StandInServer server;
    /**
     * Both values are taken from the device clock when the test object is built; `today` uses the
     * dd-MM-yyyy form that the stored dates start with.
     */
    private final String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
    private final int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    /** Ana logs in and opens the event composer from the feed's menu. */
    private Activity openComposer() {
        Activity main = app.logIn("30111222", "ana123");
        FloatingActionMenu menu = main.findViewById(R.id.floatingMenu);
        // Clicks every `FloatingActionButton` child of the menu except `fab_publicar_evento`, then
        // relies on that option being shown as text "Publicar evento".
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && child.getId() != R.id.fab_publicar_evento) child.performClick();
        }
        app.idle();
        app.clickText("Publicar evento");
        assertTrue(app.follow() instanceof MakeAPostActivity);
        ((EditText) app.current.findViewById(R.id.make_a_post_et_titulo)).setText("Feria de ciencias");
        ((EditText) app.current.findViewById(R.id.make_a_post_et_descripcion)).setText("En el patio");
        return main;
    }

    /** Picks today at this time in the date-time picker of this field. */
    private void pick(int field, int hour, int minute) {
        // Focusing the field is what opens the date picker, which is taken as the latest dialog.
        app.current.findViewById(field).requestFocus();
        app.idle();
        Calendar now = Calendar.getInstance();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Always picks today, so the event lands on `day` and matches `today` in the checks.
        date.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // Confirming the date opens a time picker, which is now the latest dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** Publishes, goes back to the feed and opens today in the calendar. */
    private void publishAndOpenToday(Activity main) {
        app.clickText("Publicar");
        // The "Evento creado" toast is the sign that publishing finished, before the test returns
        // to `main`.
        assertTrue(app.waitFor(() -> "Evento creado".equals(ShadowToast.getTextOfLatestToast()), 10000));
        app.back(main);
        CalendarioTest.openCalendar(app);
        // The day is only opened once its mark shows, meaning the calendar has loaded the new
        // event.
        assertTrue(app.waitFor(() -> CalendarioTest.marked(app, day), 10000));
        CalendarioTest.openDay(app, day);
        assertTrue(app.waitForText("Feria de ciencias"));
    }

    private List<JsonObject> newEvents(int before) {
        List<JsonObject> events = new ArrayList<>();
        // Returns rows from index `before` to the end, which relies on new events being appended;
        // with `before` equal to the size, the list is empty.
        for (int i = before; i < server.table("eventos").size(); i++) events.add(server.table("eventos").get(i).getAsJsonObject());
        return events;
    }

    @Test
    public void anaMakesAnEventForTwoGroupsAndFindsItOnItsDay() {
        Activity main = openComposer();
        assertTrue(app.texts().contains("Evento Público"));
        app.current.findViewById(R.id.make_a_post_tv_divisiones).performClick();
        app.idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks the dialog's rows at positions 1 and 2; `button1` is the dialog's positive
        // button.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        app.idle();
        assertTrue(app.texts().contains("3er Año 'A', 3er Año 'B'"));
        pick(R.id.evento_et_fechainicio, 10, 0);
        pick(R.id.evento_et_fechafin, 11, 30);
        // The field shows the date and time without seconds, such as `today` + " 10:00".
        assertTrue(app.texts().contains(today + " 10:00"));

        int before = server.table("eventos").size();
        publishAndOpenToday(main);
        List<Integer> divisiones = new ArrayList<>();
        for (JsonObject ev : newEvents(before)) {
            divisiones.add(ev.get("division").getAsInt());
            assertEquals("Feria de ciencias", ev.get("titulo").getAsString());
            // The server stores the times with seconds, for example " 10:00:00" and " 11:30:00".
            assertEquals(today + " 10:00:00", ev.get("fecha").getAsString());
            assertEquals(today + " 11:30:00", ev.get("fechaFin").getAsString());
        }
        // One row per chosen group, in this order: divisions 21 and 22.
        assertEquals(Arrays.asList(21, 22), divisiones);
        assertEquals(Arrays.asList("Feria de ciencias", "En el patio", "10:00 - 11:30", "3er Año 'A' (+1)"), CalendarioTest.row(app, 0));
    }

    @Test
    public void anaMakesAPersonalEventThatOnlySheSeesOnItsDay() {
        Activity main = openComposer();
        // The switch turns the event private, which hides the group and post-as selectors checked
        // below.
        app.current.findViewById(R.id.event_type_sw).performClick();
        app.idle();
        assertTrue(app.texts().contains("Evento Privado"));
        assertEquals(View.GONE, app.current.findViewById(R.id.divisions_selector_rl).getVisibility());
        assertEquals(View.GONE, app.current.findViewById(R.id.post_as_rl).getVisibility());

        int before = server.table("eventos").size();
        publishAndOpenToday(main);
        List<JsonObject> events = newEvents(before);
        // A personal event is stored as exactly one row.
        assertEquals(1, events.size());
        assertFalse(events.get(0).has("division"));
        assertTrue(events.get(0).get("personal").getAsBoolean());
        // The row carries no division and belongs to user 1, the account logged in by
        // `openComposer`.
        assertEquals(1, events.get(0).get("user").getAsInt());
        assertEquals("Personal", CalendarioTest.row(app, 0).get(3));
    }
}
