/*
 * Tests one conversation (id 77, between Carlos and Ana) through the real ChatActivity. Each test
 * logs in with openChat, which goes through the inbox tab to the conversation. It reads or changes
 * the server's "mensajes" and "conversaciones" rows directly, before or after acting on the
 * screen. bubble and mark find a message's row and its status icon among the rows the ListView has
 * laid out. main keeps the home activity so that back() can return to it, and reopen can then open
 * the chat again.
 */
package com.evnovio.android.free.view.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Mensaje;
import com.evnovio.android.free.view.fragments.InboxFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.yongchun.library.view.ImageSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A conversation: reading it, older messages, sending text and pictures, the sent and seen marks. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final AppDriver app = new AppDriver();
    /**
     * The single shared server returned by AppDriver.server(), reloaded with its seed data before
     * each test.
     */
    private StandInServer server;
    private Activity main;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
        InboxFragment.setLazyRefreshInbox(true);
    }

    /** Logs in, opens the inbox and the conversation with this person. */
    private ChatActivity openChat(String user, String password, String person) {
        // Keeps the home activity, because the back-navigation in the first test needs it.
        main = app.logIn(user, password);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The inbox loads asynchronously, so the person's row may not exist until this wait
        // succeeds.
        assertTrue(app.waitForText(person));
        return reopen(person);
    }

    private ChatActivity reopen(String person) {
        app.clickText(person);
        assertTrue(app.follow() instanceof ChatActivity);
        // The chat fragment and its messages arrive asynchronously. The wait ends only once the
        // list has at least one row, so callers can read rows straight away.
        assertTrue(app.waitFor(() -> ((ChatActivity) app.current).chatFragment != null && list() != null && list().getCount() > 0, 10000));
        app.idle();
        return (ChatActivity) app.current;
    }

    private ListView list() {
        return app.current.findViewById(R.id.chat_lv_mensajes);
    }

    private void send(String text) {
        ChatActivity chat = (ChatActivity) app.current;
        // sendTv and sendFab are the activity's text field and send button. Sending goes through a
        // click, as a user would.
        chat.sendTv.setText(text);
        chat.sendFab.performClick();
        // a message that went out clears the field; an empty one has nothing to wait for
        app.waitFor(() -> chat.sendTv.getText().length() == 0, 10000);
        app.idle();
    }

    /** The bubble shown for this text, or null. */
    private View bubble(String text) {
        // Only rows currently laid out are searched, so a message scrolled out of view yields
        // null.
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.chat_adapter_tv_text);
            if (tv != null && tv.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The sent or seen mark drawn beside the bubble's date, 0 for none. */
    private int mark(String text) {
        // getCompoundDrawables() returns left, top, right, bottom, so index 2 is the right-hand
        // drawable. Its source resource id is compared with R.drawable.sent_chat or
        // R.drawable.seen_chat.
        Drawable drawable = ((TextView) bubble(text).findViewById(R.id.chat_adapter_tv_datetime)).getCompoundDrawables()[2];
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private JsonObject lastMessage() {
        JsonArray mensajes = server.table("mensajes");
        // The last row of the table is the most recently inserted message. This throws if the
        // table is empty.
        return mensajes.get(mensajes.size() - 1).getAsJsonObject();
    }

    private static JsonObject mensaje(int conversacion, int remitente, String texto, String fecha) {
        // "adjuntos" and "leidos" start as empty arrays so tests can add an attachment or a read
        // mark afterwards.
        return StandInServer.obj("conversacion", conversacion, "remitente", remitente, "mensaje", texto,
                "createdAt", fecha, "adjuntos", new JsonArray(), "leidos", new JsonArray());
    }

    @Test
    public void carlosReadsHisConversationWithAnaAndSendsAMessageSheLaterReads() {
        ChatActivity chat = openChat("25111444", "carlos123", "Ana Pérez");
        assertEquals("Ana Pérez", chat.getSupportActionBar().getTitle());
        assertTrue(app.texts().contains("Hola Ana, ¿mañana hay clase de Matemática?"));
        assertTrue(app.texts().contains("Sí, en el horario de siempre."));
        // Carlos's own message already carries the seen mark, while Ana's answer shows no mark
        // (0).
        assertEquals(R.drawable.seen_chat, mark("Hola Ana, ¿mañana hay clase de Matemática?"));
        assertEquals(0, mark("Sí, en el horario de siempre."));
        // opening it read Ana's answer
        assertEquals(3, server.find("mensajes", 301).getAsJsonArray("leidos").get(0).getAsJsonObject().get("user").getAsInt());

        send("Gracias Ana");
        assertEquals("Gracias Ana", lastMessage().get("mensaje").getAsString());
        // The new message goes into the conversation that was opened, id 77.
        assertEquals(77, lastMessage().get("conversacion").getAsInt());
        assertEquals("", chat.sendTv.getText().toString());
        assertEquals(R.drawable.sent_chat, mark("Gracias Ana"));

        // Ana reads it; the next time Carlos opens the conversation it shows as seen
        lastMessage().getAsJsonArray("leidos").add(StandInServer.obj("user", 1, "createdAt", StandInServer.now()));
        // Leaving and reopening makes the chat load again, picking up the read mark added on the
        // server.
        chat.onBackPressed();
        app.back(main);
        reopen("Ana Pérez");
        assertEquals(R.drawable.seen_chat, mark("Gracias Ana"));
    }

    @Test
    public void olderMessagesLoadOnScrollingUp() {
        // 30 and the 2 of the seed: pages of 15, 15 and 2
        for (int i = 1; i <= 30; i++) {
            // Even i is sent by user 1 and odd i by user 3, one minute apart. For example, i = 4
            // gives sender 1 and time "11-03-2026 19:04:00".
            server.insert("mensajes", mensaje(77, i % 2 == 0 ? 1 : 3, "Mensaje " + i, String.format("11-03-2026 19:%02d:00", i)));
        }
        openChat("25111444", "carlos123", "Ana Pérez");
        assertTrue(app.texts().contains("Mensaje 30"));
        // Only the newest page is loaded at first, so the oldest seed message is not there yet.
        assertFalse(app.texts().contains("Hola Ana, ¿mañana hay clase de Matemática?"));

        // Up to three tries at the top of the list, each with a second for the next older page to
        // arrive. The loop stops early once the oldest message shows.
        for (int i = 0; i < 3 && !app.texts().contains("Hola Ana, ¿mañana hay clase de Matemática?"); i++) {
            list().setSelection(0);
            app.waitFor(() -> false, 1000);
        }
        assertTrue(app.texts().contains("Hola Ana, ¿mañana hay clase de Matemática?"));
        // 30 inserted plus 2 seed messages: every page has been loaded.
        assertEquals(32, list().getCount());
        // each row shows the message at its place in the list
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView text = list().getChildAt(i).findViewById(R.id.chat_adapter_tv_text);
            // Each laid-out row must show the text of the item at its adapter position. Rows that
            // are reused would show another message's text if they were filled wrongly.
            assertEquals(((Mensaje) list().getItemAtPosition(list().getFirstVisiblePosition() + i)).getMensaje(), text.getText().toString());
        }
    }

    @Test
    public void aPictureSentWithoutTextShowsNoOtherMessagesTextOnScrollingUp() {
        for (int i = 1; i <= 12; i++) {
            // Message 3 has no text and one picture attachment. All the others are plain text.
            JsonObject m = server.insert("mensajes", mensaje(77, i % 2 == 0 ? 1 : 3, i == 3 ? null : "Mensaje " + i, String.format("11-03-2026 19:%02d:00", i)));
            if (i == 3) m.getAsJsonArray("adjuntos").add("patio.png");
        }
        openChat("25111444", "carlos123", "Ana Pérez");
        ListView list = list();
        // The conversation opens at its newest messages, so position 4, the row the test takes as
        // the picture message, starts off screen.
        assertTrue(list.getFirstVisiblePosition() > 4);
        // Scrolls up 20 pixels at a time, at most 200 times, until position 4 is laid out.
        for (int i = 0; i < 200 && list.getFirstVisiblePosition() > 4; i++) list.scrollListBy(-20);
        app.idle();
        // Child indexes count from the first visible position: for example, if position 2 is first
        // visible, position 4 is child 2.
        View picture = list.getChildAt(4 - list.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, picture.findViewById(R.id.chat_adapter_rl_adjuntos).getVisibility());
        // The text must be empty, not text left over from another message in a reused row.
        assertEquals("", ((TextView) picture.findViewById(R.id.chat_adapter_tv_text)).getText().toString());
    }

    @Test
    public void carlosSendsAPicture() throws Exception {
        ChatActivity chat = openChat("25111444", "carlos123", "Ana Pérez");
        // A 40×30 PNG in the app's cache folder, passed below as the picture the picker returns.
        File picture = new File(chat.getCacheDir(), "pizarron.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        chat.findViewById(R.id.chat_ib_enviar_foto).performClick();
        // Tapping the photo button first asks for storage permission rather than opening the
        // picker.
        ShadowActivity.PermissionsRequest request = shadowOf(chat).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Grants the permission and delivers the answer by hand. 0 is
        // PackageManager.PERMISSION_GRANTED.
        chat.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getPath());
        // Answers the picker as if the user had chosen that one file, which the chat then attaches
        // to the next message.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(ImageSelectorActivity.REQUEST_OUTPUT, picked));

        // The text is sent together with the attached picture.
        send("La tarea");
        JsonObject sent = lastMessage();
        assertEquals("La tarea", sent.get("mensaje").getAsString());
        assertEquals(1, sent.getAsJsonArray("adjuntos").size());
        View bubble = bubble("La tarea");
        assertNotNull(bubble);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.chat_adapter_rl_adjuntos).getVisibility());
        // One attachment sent, so one thumbnail is shown in the bubble.
        assertEquals(1, ((ViewGroup) bubble.findViewById(R.id.chat_adapter_ll_adjuntos)).getChildCount());
    }

    @Test
    public void anEmptyTextIsNotSent() {
        openChat("25111444", "carlos123", "Ana Pérez");
        int before = server.table("mensajes").size();
        send("");
        // The empty text never reaches the server, and the list still holds only the 2 seed
        // messages.
        assertEquals(before, server.table("mensajes").size());
        assertEquals(2, list().getCount());
    }

    @Test
    public void aBlockedConversationCannotBeWrittenTo() {
        // Blocked before the chat opens, so the field and button start disabled.
        server.find("conversaciones", 77).addProperty("bloqueadoRemitente", true);
        ChatActivity chat = openChat("25111444", "carlos123", "Ana Pérez");
        assertFalse(chat.sendTv.isEnabled());
        assertFalse(chat.sendFab.isEnabled());
        assertEquals("No podés enviar mensajes en esta conversación", chat.sendTv.getHint().toString());
    }

    @Test
    public void aMessageRefusedBecauseAnaBlockedTheConversationMeanwhileIsNotSent() {
        ChatActivity chat = openChat("25111444", "carlos123", "Ana Pérez");
        assertTrue(chat.sendTv.isEnabled());
        // Blocked only after the chat opened, so the screen still allows writing until the server
        // refuses the send.
        server.find("conversaciones", 77).addProperty("bloqueadoRemitente", true);
        int before = server.table("mensajes").size();

        send("¿Sigue en pie?");
        assertEquals(before, server.table("mensajes").size());
        // After the refusal the screen disables writing, and the refused message is not added to
        // the list.
        assertFalse(chat.sendTv.isEnabled());
        assertFalse(chat.sendFab.isEnabled());
        assertEquals(2, list().getCount());
    }
}
