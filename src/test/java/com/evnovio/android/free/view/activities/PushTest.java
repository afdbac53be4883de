package com.evnovio.android.free.view.activities;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;
import standin.push.PushStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes handed through OneSignal to the app's handlers (stubs/server/standin/push/PushStandIn),
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A fresh driver per test; each test logs in again on its own.
     */
    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void whatArrivesWhileTheAppRunsIsCountedOnTheTabsUntilSeen() throws Exception {
        app.logIn("25111444", "carlos123");

        // deliver returns the notification it posted, or null when none was posted, as with the
        // open chat below.
        assertNotNull(PushStandIn.deliver("Blended", "La semana de Juan", new JSONObject().put("tipo", 10).put("objeto", 4)));
        // Two pushes for the same objeto still count separately on tab 2, which reads 2 below.
        PushStandIn.deliver("Blended", "La semana de Juan", new JSONObject().put("tipo", 11).put("objeto", 4));
        // The message must exist on the server before its push, since the push carries its id and
        // the chat later loads it from there.
        JsonObject mensaje = send(1, 77, "¿Juan trajo el libro?");
        PushStandIn.deliver("Ana Pérez", "¿Juan trajo el libro?", new JSONObject()
                .put("mensaje", mensaje.get("id").getAsInt()).put("conversacion", 77));
        // Lets the push handlers' UI updates run before the badges are read.
        app.idle();
        assertEquals("2", badge(2));
        assertEquals("1", badge(1));

        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(2).select();
        // Opening tab 2 marks what it shows as seen, which hides its badge.
        assertTrue(app.waitForText("Ana Pérez publicó una publicación"));
        assertNull(badge(2));

        // what was seen stays cleared when the app is opened again, and a message read clears its count
        app.launch();
        assertTrue(app.current instanceof MainActivity);
        assertTrue(app.waitForText("Mañana traer el libro de Matemática."));
        assertNull(badge(2));
        assertEquals("1", badge(1));

        // Kept so the test can return here after the chat, because badge reads from app.current.
        Activity main = app.current;
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(1).select();
        assertTrue(app.waitForText("Ana Pérez"));
        app.clickText("Ana Pérez");
        assertTrue(app.waitFor(() -> app.follow() instanceof ChatActivity, 10000));
        assertTrue(app.waitForText("¿Juan trajo el libro?"));
        app.current.onBackPressed();
        // The badge is read on main's tabs, so main must be current again.
        app.back(main);
        assertNull(badge(1));
    }

    @Test
    public void aTappedNotificationOpensWhatItIsAbout() throws Exception {
        app.logIn("25111444", "carlos123");

        Notification post = PushStandIn.deliver("Ana Pérez", "Nueva publicación", new JSONObject().put("tipo", 2).put("objeto", 103));
        PushStandIn.tap(post);
        assertTrue(app.waitFor(() -> app.follow() instanceof PushNotificationActivity, 10000));
        assertTrue(app.waitForText("Mañana traer el libro de Matemática."));

        Notification evento = PushStandIn.deliver("Ana Pérez", "Nuevo evento", new JSONObject().put("tipo", 4).put("objeto", 62));
        PushStandIn.tap(evento);
        // Both taps open PushNotificationActivity, so "Calendario" is what tells the second screen
        // from the first.
        assertTrue(app.waitFor(() -> app.follow() instanceof PushNotificationActivity && app.texts().contains("Calendario"), 10000));
        assertTrue(app.waitForText("Marzo 2026"));
    }

    @Test
    public void aTappedAttendanceSheetOpensItsDocument() throws Exception {
        app.logIn("25111444", "carlos123");

        PushStandIn.tap(PushStandIn.deliver("Colegio Norte", "Planilla de asistencia", new JSONObject().put("tipo", 32).put("objeto", 57)));
        // The intent is started from the application, so it is read from the application's shadow,
        // not from an activity's.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/57-planilla-boletin-inasistencias.pdf"));
        // started from the application, not an activity: a device refuses it without a new task
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aMessageForTheOpenChatIsAddedWithoutANotification() throws Exception {
        app.logIn("25111444", "carlos123");
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(1).select();
        assertTrue(app.waitForText("Ana Pérez"));
        app.clickText("Ana Pérez");
        assertTrue(app.waitFor(() -> app.follow() instanceof ChatActivity, 10000));
        assertTrue(app.waitForText("Sí, en el horario de siempre."));

        JsonObject mensaje = send(1, 77, "¿Juan trajo el libro?");
        // With this conversation open, no notification is posted and deliver gives null.
        assertNull(PushStandIn.deliver("Ana Pérez", "¿Juan trajo el libro?", new JSONObject()
                .put("mensaje", mensaje.get("id").getAsInt()).put("conversacion", 77)));
        assertTrue(app.waitForText("¿Juan trajo el libro?"));
        // Waits up to 5000 ms for the open chat to record the new message as read by user 3.
        assertTrue(app.waitFor(() -> readBy(mensaje.get("id").getAsInt(), 3), 5000));
    }

    /** The tab's badge count, or null when it shows none. */
    private String badge(int tab) {
        // Tabs carry a custom view holding the badge; a tab without one throws here.
        TextView badge = ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(tab).getCustomView().findViewById(R.id.badge);
        // A cleared badge is hidden and may keep its old text, so visibility decides, not the
        // text.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /** Another user writes in a conversation, on the server, as that user's app does. */
    private JsonObject send(int userId, int conversacion, String texto) throws Exception {
        // root() is used with the path appended directly, so it must end in a slash.
        HttpURLConnection post = (HttpURLConnection) new URL(server.root() + "api/v4/message").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            // Only the text is encoded; it holds non-ASCII characters such as ¿ and é.
            out.write(("user_id=" + userId + "&conversation_id=" + conversacion + "&has_attach=0&message="
                    + URLEncoder.encode(texto, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response sends the request; an error status throws here and fails the test.
        try (InputStream in = post.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            // The reply's "mensaje" object holds the id that the pushes carry.
            return server.gson.fromJson(body.toString("UTF-8"), JsonObject.class).getAsJsonObject("mensaje");
        }
    }

    private boolean readBy(int mensajeId, int userId) {
        for (JsonElement leido : server.find("mensajes", mensajeId).getAsJsonArray("leidos")) {
            if (leido.getAsJsonObject().get("user").getAsInt() == userId) return true;
        }
        return false;
    }
}
