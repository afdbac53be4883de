package com.evnovio.android.free.view.activities;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.fragments.InboxFragment;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A message to one person: from the inbox's button, or from the person's profile. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
    private final AppDriver app = new AppDriver();
    /**
     * Set anew before each test, so each test reads only the tables its own server holds.
     */
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
        // Set in the same setup as the server, so every test starts with this inbox setting
        // already on before it logs in.
        InboxFragment.setLazyRefreshInbox(true);
    }

    /** The conversation of these two users, or null. */
    private JsonObject conversation(int a, int b) {
        // Matches the pair in either direction, so conversation(3, 2) also finds a row with
        // remitente 2 and destinatario 3; the first match wins, and null means the table has no
        // such pair.
        for (JsonElement e : server.table("conversaciones")) {
            JsonObject c = e.getAsJsonObject();
            int r = c.get("remitente").getAsInt();
            int d = c.get("destinatario").getAsInt();
            if ((r == a && d == b) || (r == b && d == a)) return c;
        }
        return null;
    }

    /** The inbox menu's own round button (its other child buttons are the menu's options). */
    static View menuButton(FloatingActionMenu menu) {
        // Returns the first `FloatingActionButton` child whose id is not `fab_difusion`, and fails
        // the test when there is none.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && child.getId() != R.id.fab_difusion) return child;
        }
        throw new AssertionError("no menu button");
    }

    /** Opens the toolbar's search, types, and opens the profile of the person found. */
    private void openProfile(String query, String person) {
        shadowOf(app.current).clickMenuItem(R.id.action_search);
        app.idle();
        ((SearchView) app.current.findViewById(R.id.action_search)).setQuery(query, false);
        // Advances the main looper's clock by 350 ms, so work posted with a delay of up to that
        // long after the query is typed gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertTrue(app.waitForText(person));
        app.clickText(person);
        assertTrue(app.follow() instanceof ProfileActivity);
        // The profile's send button may appear only after its data loads, so the test waits up to
        // 10 s for it to be shown rather than checking once.
        assertTrue(app.waitFor(() -> app.current.findViewById(R.id.send_message_ib).isShown(), 10000));
    }

    @Test
    public void carlosWritesToMartaForTheFirstTimeFromTheInboxButton() {
        app.logIn("25111444", "carlos123");
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(1).select();
        // Waiting for a known contact on the second tab makes sure the inbox has loaded before the
        // menu is used.
        assertTrue(app.waitForText("Ana Pérez"));
        FloatingActionMenu menu = app.current.findViewById(R.id.floatingMenu);
        // the first tap opens the menu, the second, on its "new message" button, opens the screen
        menuButton(menu).performClick();
        // Lets the menu's opening finish, so the second click reaches the button in its opened
        // state.
        app.idle();
        menuButton(menu).performClick();
        assertTrue(app.follow() instanceof SendMessageActivity);

        ((EditText) app.current.findViewById(R.id.send_message_et_search)).setText("mart");
        assertTrue(app.waitForText("Colegio Norte"));
        assertNull(conversation(3, 2));
        app.clickText("Colegio Norte");
        assertTrue(app.follow() instanceof ChatActivity);
        ChatActivity chat = (ChatActivity) app.current;
        // The chat's fragment is attached asynchronously; its title and empty-state text are only
        // checked once it exists.
        assertTrue(app.waitFor(() -> chat.chatFragment != null, 10000));
        app.idle();
        assertEquals("Colegio Norte", chat.getSupportActionBar().getTitle());
        assertTrue(app.texts().contains("Todavía no hay mensajes.\nEscribí el primero para empezar la conversación."));
        JsonObject created = conversation(3, 2);
        assertNotNull(created);

        chat.sendTv.setText("Hola, quisiera una reunión");
        chat.sendFab.performClick();
        // A cleared input field is taken as the sign that the send went through.
        assertTrue(app.waitFor(() -> chat.sendTv.getText().length() == 0, 10000));
        assertTrue(app.texts().contains("Hola, quisiera una reunión"));
        // Takes the last row of `mensajes`, which relies on the server appending new messages at
        // the end; its `conversacion` must be the id of the conversation created above.
        JsonObject sent = server.table("mensajes").get(server.table("mensajes").size() - 1).getAsJsonObject();
        assertEquals(created.get("id"), sent.get("conversacion"));
    }

    @Test
    public void anaWritesToCarlosFromHisProfileInTheirConversation() {
        app.logIn("30111222", "ana123");
        openProfile("carl", "Carlos Gómez");
        int conversations = server.table("conversaciones").size();

        app.current.findViewById(R.id.send_message_ib).performClick();
        assertTrue(app.follow() instanceof ChatActivity);
        assertTrue(app.waitForText("Hola Ana, ¿mañana hay clase de Matemática?"));
        assertEquals("Carlos Gómez", ((ChatActivity) app.current).getSupportActionBar().getTitle());
        assertEquals(conversations, server.table("conversaciones").size());
    }

    @Test
    public void carlosMayNotWriteToAnotherParent() {
        app.logIn("25111444", "carlos123");
        openProfile("laura", "Laura Díaz");

        app.current.findViewById(R.id.send_message_ib).performClick();
        app.follow();
        // The refusal shows only as a toast, so the test polls the latest toast's text for up to
        // 10 s.
        assertTrue(app.waitFor(() -> "No tenés permiso para chatear con este usuario".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Besides the toast, no conversation for this pair may have been created.
        assertNull(conversation(3, 6));
    }
}
