/*
 * Tests the inbox tab (tab 1). Conversation rows are ordered newest first and show an age, an
 * unread count and the last message. The list is refreshed by pulling and again when the activity
 * resumes. A long press opens a menu that deletes, blocks or unblocks a conversation. Setup turns
 * on InboxFragment.setLazyRefreshInbox before each test, and openInbox waits for a known
 * conversation name before any reading. Actions go through choose(), which clears the toast and
 * waits for a new one, so server records and row colours can be checked straight after it.
 */
package com.evnovio.android.free.view.fragments;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;
import standin.push.PushStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inbox: the user's conversations, refreshed by pulling, deleted or blocked on a long press. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private final AppDriver app = new AppDriver();
    /**
     * Kept from setup so tests can insert messages, remove routes and read conversation records.
     */
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
        // Set in setup, before any screen of the test is opened.
        InboxFragment.setLazyRefreshInbox(true);
    }

    private void openInbox(String user, String password, String shown) {
        app.logIn(user, password);
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(1).select();
        // Waits for a name that belongs to this user's conversations, then settles so the later
        // reads see a loaded list.
        assertTrue(app.waitForText(shown));
        app.settle();
    }

    private RecyclerView list() {
        return app.current.findViewById(R.id.inbox_rv_list);
    }

    /** Long-presses the row at this position and returns the options offered. */
    private AlertDialog longPress(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows on screen can be pressed. Position 0 is the top, newest row.
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long press opens a dialog, and the most recent dialog is taken as the options list.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> options(AlertDialog dialog) {
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> options = new ArrayList<>();
        // Labels are read from the dialog's list adapter in order, so an index given to choose()
        // is a position in this list.
        for (int i = 0; i < items.getCount(); i++) options.add(items.getItem(i).toString());
        return options;
    }

    private void choose(AlertDialog dialog, int option) {
        // Clearing the last toast first means the wait below ends only on the toast that this
        // choice shows.
        ShadowToast.reset();
        shadowOf(dialog).clickOnItem(option);
        // The wait's result is not asserted here. The tests check the toast text themselves
        // afterwards.
        app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        app.idle();
    }

    private int rowColor() {
        // Reads the top row's container background, which must be a ColorDrawable for the cast to
        // work.
        View row = list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inbox_item_rl_container);
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void carlosSeesHisConversationsNewestFirstAndPullsForANewMessage() throws Exception {
        openInbox("25111444", "carlos123", "Lucía Fernández");
        List<String> texts = app.texts();
        int lucia = texts.indexOf("Lucía Fernández");
        int ana = texts.indexOf("Ana Pérez");
        // The row's age label comes before the name, so the first name's index is above 0. Its
        // index below the second name's means that conversation sorts first.
        assertTrue(0 < lucia && lucia < ana);
        // After a name come the unread count and the last message. Here each of the two
        // conversations has "1" unread.
        assertEquals(Arrays.asList("1", "Buen día Carlos, Juan llegó tarde hoy."), texts.subList(lucia + 1, lucia + 3));
        assertEquals(Arrays.asList("1", "Sí, en el horario de siempre."), texts.subList(ana + 1, ana + 3));
        // The text just before the name is the conversation's age label.
        assertEquals("9m", texts.get(lucia - 1));

        // Inserts a new message from user 1 into conversation 77. After the pull, that
        // conversation moves to the top and its count goes from "1" to "2", which shows that 77 is
        // the other row's conversation.
        server.insert("mensajes", StandInServer.obj("conversacion", 77, "remitente", 1, "mensaje", "Traer el cuaderno",
                "createdAt", StandInServer.now(), "adjuntos", new JsonArray(), "leidos", new JsonArray()));
        app.pullToRefresh(R.id.inbox_ptr_layout);
        assertTrue(app.waitForText("Traer el cuaderno"));
        texts = app.texts();
        ana = texts.indexOf("Ana Pérez");
        assertTrue(ana < texts.indexOf("Lucía Fernández"));
        assertEquals(Arrays.asList("2", "Traer el cuaderno"), texts.subList(ana + 1, ana + 3));
    }

    @Test
    public void aMessageWhoseFetchFailedIsFetchedAgainWhenTheInboxResumes() throws Exception {
        openInbox("25111444", "carlos123", "Ana Pérez");
        // The conversation route is taken out so the app's fetch after the push fails. The finally
        // block puts it back even if delivery throws.
        StandInServer.Route conversacion = server.routes.remove("GET conversacion");
        try {
            JsonObject mensaje = server.insert("mensajes", StandInServer.obj("conversacion", 77, "remitente", 1,
                    "mensaje", "¿Juan trajo el libro?", "createdAt", StandInServer.now(), "adjuntos", new JsonArray(), "leidos", new JsonArray()));
            // The push carries the new message's id and its conversation id 77.
            PushStandIn.deliver("Ana Pérez", "¿Juan trajo el libro?", new JSONObject()
                    .put("mensaje", mensaje.get("id").getAsInt()).put("conversacion", 77));
            app.settle();
        } finally {
            server.routes.put("GET conversacion", conversacion);
        }
        // The failed fetch leaves the message off the screen until the activity resumes.
        assertFalse(app.texts().contains("¿Juan trajo el libro?"));

        // the user leaves the app and comes back to the inbox
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming the same activity triggers the inbox to fetch again, now with
        // the route back in place.
        instrumentation.callActivityOnPause(app.current);
        instrumentation.callActivityOnResume(app.current);
        assertTrue(app.waitForText("¿Juan trajo el libro?"));
    }

    @Test
    public void carlosDeletesAConversationWithALongPress() {
        openInbox("25111444", "carlos123", "Lucía Fernández");

        AlertDialog dialog = longPress(0);
        // This user is offered only one option, while the other user in the next test also gets a
        // block option.
        assertEquals(Arrays.asList("Eliminar conversación"), options(dialog));
        choose(dialog, 0);

        assertEquals("La conversación con Lucía ha sido eliminada", ShadowToast.getTextOfLatestToast());
        // Deleting marks conversation 78 with "borradoDestinatario" on the server, and the record
        // itself can still be found. The row leaves the list while the other conversation stays.
        assertTrue(server.find("conversaciones", 78).get("borradoDestinatario").getAsBoolean());
        assertFalse(app.texts().contains("Lucía Fernández"));
        assertTrue(app.texts().contains("Ana Pérez"));
    }

    @Test
    public void anaBlocksAConversationAndUnblocksIt() {
        openInbox("30111222", "ana123", "Carlos Gómez");

        AlertDialog dialog = longPress(0);
        assertEquals(Arrays.asList("Eliminar conversación", "Bloquear conversación"), options(dialog));
        choose(dialog, 1);
        assertEquals("La conversación con Carlos ha sido bloqueada", ShadowToast.getTextOfLatestToast());
        // Blocking sets "bloqueadoRemitente" on conversation 77. The row's background then turns
        // softpink.
        assertTrue(server.find("conversaciones", 77).get("bloqueadoRemitente").getAsBoolean());
        assertEquals(app.current.getResources().getColor(R.color.softpink), rowColor());
        // the app's saved copy of the conversations keeps the block
        assertTrue(app.current.getSharedPreferences(app.current.getString(R.string.cache_objects), 0)
                .getString("user_conversaciones", "").contains("\"bloqueadoRemitente\":true"));

        dialog = longPress(0);
        // Once blocked, the option at index 1 reads as unblock. Choosing it clears the flag and
        // turns the row white again.
        assertEquals(Arrays.asList("Eliminar conversación", "Desbloquear conversación"), options(dialog));
        choose(dialog, 1);
        assertEquals("La conversación con Carlos ha sido desbloqueada", ShadowToast.getTextOfLatestToast());
        assertFalse(server.find("conversaciones", 77).get("bloqueadoRemitente").getAsBoolean());
        assertEquals(app.current.getResources().getColor(R.color.white), rowColor());
    }
}
