/*
 * Tests the difusión flow: Ana logs in, opens Difusión from the inbox's floating menu, searches
 * people and ticks them. She then writes one message that the app sends to each of them. The tests
 * check the conversations and messages that end up on the server, and the inbox afterwards. They
 * also cover a failed send that can be retried, the roles shown after scrolling the results, and
 * the limit of 10 people. The selected people live in the static
 * DifusionFragment.selectedUserList, which survives from one test to the next.
 */
package com.evnovio.android.free.view.activities;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.fragments.DifusionFragment;
import com.evnovio.android.free.view.fragments.InboxFragment;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** One message to several people (difusión), from the inbox's menu. */
@RunWith(RobolectricTestRunner.class)
public class DifusionTest {
    private final AppDriver app = new AppDriver();
    private StandInServer server;
    private Activity main;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
        InboxFragment.setLazyRefreshInbox(true);
        // The list is static and survives from one test to the next, so it must be emptied before
        // each test.
        DifusionFragment.selectedUserList.clear();
    }

    /** Ana opens the inbox's menu and its "Difusión" option, and searches people. */
    private void search(String query, String found) {
        // Ana is user 1 on the server, which is why conversationWith matches remitente 1.
        main = app.logIn("30111222", "ana123");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        assertTrue(app.waitForText("Carlos Gómez"));
        FloatingActionMenu menu = main.findViewById(R.id.floatingMenu);
        // Uses SendMessageTest's helper to find the button that opens the floating menu.
        SendMessageTest.menuButton(menu).performClick();
        app.idle();
        assertTrue(app.texts().contains("Difusión"));
        main.findViewById(R.id.fab_difusion).performClick();
        assertTrue(app.follow() instanceof DifusionActivity);
        assertTrue(app.texts().contains("Buscá personas para enviar un mensaje"));

        ((EditText) app.current.findViewById(R.id.et_search)).setText(query);
        // Search results arrive asynchronously, so this waits for an expected name.
        assertTrue(app.waitForText(found));
    }

    /** Ticks the person at this position of the results. */
    private void tick(int position) {
        RecyclerView results = app.current.findViewById(R.id.search_rv_personas);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled into view first.
        results.scrollToPosition(position);
        app.idle();
        ((CheckBox) results.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.selected_usr_chckb)).performClick();
        app.idle();
    }

    private JsonObject conversationWith(int other) {
        for (JsonElement e : server.table("conversaciones")) {
            JsonObject c = e.getAsJsonObject();
            // Ana's conversation with that user, or null if none exists yet.
            if (c.get("remitente").getAsInt() == 1 && c.get("destinatario").getAsInt() == other) return c;
        }
        return null;
    }

    @Test
    public void anaWritesToLauraAndTomasAtOnce() {
        // The search is lowercase, yet it finds both Díaz entries, Laura and Tomás, at positions 0
        // and 1.
        search("díaz", "Laura Díaz");
        assertTrue(app.texts().contains("Tomás Díaz"));
        tick(0);
        tick(1);
        assertTrue(app.texts().contains("2 Seleccionados"));

        // Opens the list of selected people to check it, then goes back to the search screen.
        app.clickText("2 Seleccionados");
        List<String> review = app.texts();
        assertTrue(review.contains("Laura Díaz") && review.contains("Tomás Díaz"));
        app.current.onBackPressed();
        app.idle();

        ((DifusionActivity) app.current).getOkTv().performClick();
        app.idle();
        // The header shows the first person's name plus the number of the others: 2 selected gives
        // "Laura +1".
        assertTrue(app.texts().contains("Laura +1"));
        ((EditText) app.current.findViewById(R.id.chat_et_nuevo_mensaje)).setText("Reunión de padres el lunes");
        app.current.findViewById(R.id.chat_btn_enviar_mensaje).performClick();
        // The activity finishing is the sign that every message went out.
        assertTrue(app.waitFor(() -> app.current.isFinishing(), 10000));

        // Users 6 and 7 are the two people ticked. Each must have a conversation started by Ana
        // that holds the message.
        for (int other : new int[]{6, 7}) {
            JsonObject conversation = conversationWith(other);
            assertNotNull(conversation);
            boolean received = false;
            for (JsonElement m : server.table("mensajes")) {
                received |= m.getAsJsonObject().get("conversacion").equals(conversation.get("id"))
                        && m.getAsJsonObject().get("mensaje").getAsString().equals("Reunión de padres el lunes");
            }
            assertTrue(received);
        }

        app.back(main);
        assertTrue(app.waitForText("Laura Díaz"));
        List<String> inbox = app.texts();
        assertTrue(inbox.contains("Tomás Díaz"));
        // In the inbox, the text right after a person's name is the last message of that
        // conversation.
        assertEquals("Reunión de padres el lunes", inbox.get(inbox.indexOf("Laura Díaz") + 1));
    }

    @Test
    public void aSendWhoseConversationsCouldNotBeMadeCanBeSentAgain() {
        search("díaz", "Laura Díaz");
        tick(0);
        ((DifusionActivity) app.current).getOkTv().performClick();
        app.idle();
        ((EditText) app.current.findViewById(R.id.chat_et_nuevo_mensaje)).setText("Reunión de padres el lunes");
        // Removing the route makes starting a conversation fail. It is put back in finally because
        // the same server serves every later test.
        StandInServer.Route newconversation = server.routes.remove("GET newconversation");
        try {
            app.current.findViewById(R.id.chat_btn_enviar_mensaje).performClick();
            assertTrue(app.waitFor(() -> "Error al enviar mensaje múltiple".equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            server.routes.put("GET newconversation", newconversation);
        }
        // After the error the screen stays open, so the same message can be sent again.
        assertFalse(app.current.isFinishing());

        // The route is back, so this second send succeeds and the conversation with user 6 is
        // created.
        app.current.findViewById(R.id.chat_btn_enviar_mensaje).performClick();
        assertTrue(app.waitFor(() -> app.current.isFinishing(), 10000));
        assertNotNull(conversationWith(6));
    }

    @Test
    public void eachPersonFoundKeepsTheirOwnRoleWhenTheListIsScrolledDownAndUp() {
        // Ten students named Vega make the results long enough to scroll.
        students("Vega", "Sofía", "Valentina", "Camila", "Martina", "Paula", "Julieta", "Florencia", "Agustina", "Micaela", "Rocío");
        java.util.Map<String, String> roles = new java.util.HashMap<>();
        roles.put("Laura Díaz", "Padre");
        roles.put("Tomás Díaz", "Alumno");
        roles.put("Lucía Fernández", "Preceptor");
        roles.put("Carlos Gómez", "Padre");
        roles.put("Juan Gómez", "Alumno");
        search("a", "Laura Díaz");
        app.settle();
        RecyclerView results = app.current.findViewById(R.id.search_rv_personas);
        // Scrolling far down and back up makes the list reuse its rows. Each reused row must then
        // show its own person's role again.
        results.scrollBy(0, 10000);
        results.scrollBy(0, -10000);
        app.settle();
        assertEquals(0, ((android.support.v7.widget.LinearLayoutManager) results.getLayoutManager()).findFirstVisibleItemPosition());
        for (int i = 0; i < results.getChildCount(); i++) {
            String name = ((android.widget.TextView) results.getChildAt(i).findViewById(R.id.adapter_search_name)).getText().toString();
            String role = ((android.widget.TextView) results.getChildAt(i).findViewById(R.id.adapter_search_user_data_label)).getText().toString();
            // The Vega students were added with role 1, and each is expected to show "Alumno".
            assertEquals(name, name.endsWith("Vega") ? "Alumno" : roles.get(name), role);
        }
    }

    @Test
    public void theEleventhPersonIsNotTicked() {
        // Five Acosta students make the search return enough rows to tick an eleventh.
        students("Acosta", "Sofía", "Valentina", "Camila", "Martina", "Paula");
        search("a", "Camila Acosta");
        for (int i = 0; i < 10; i++) tick(i);
        assertTrue(app.texts().contains("10 Seleccionados"));

        // Clears earlier toasts, so the toast read next is the one caused by the eleventh tick.
        ShadowToast.reset();
        tick(10);
        assertEquals("El límite de personas para difusión es de 10", ShadowToast.getTextOfLatestToast());
        RecyclerView results = app.current.findViewById(R.id.search_rv_personas);
        // The eleventh box stays unticked, and the count and the selection stay at 10.
        assertFalse(((CheckBox) results.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.selected_usr_chckb)).isChecked());
        assertTrue(app.texts().contains("10 Seleccionados"));
        assertEquals(10, DifusionFragment.selectedUserList.size());
    }

    /** Students of the division 21 on the server, with this surname. */
    private void students(String apellido, String... nombres) {
        // Each student is a member of division 21 with role 1 and empty contact fields. The
        // server's insert adds the row to the "users" table.
        for (String nombre : nombres) {
            JsonArray miembro = new JsonArray();
            miembro.add(StandInServer.obj("division", 21, "roles", StandInServer.array(java.util.Collections.singletonList(new com.google.gson.JsonPrimitive(1))),
                    "publica", false, "eventos", false));
            server.insert("users", StandInServer.obj("nombre", nombre, "apellido", apellido, "dni", "", "email", "", "password", "x",
                    "telefono", "", "direccion", "", "paisId", "1", "first", 0, "miembro", miembro));
        }
    }
}
