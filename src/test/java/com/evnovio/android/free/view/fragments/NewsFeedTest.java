/*
 * Tests the news feed from login onward. It covers paging and pull to refresh, feeds filtered by
 * course, group or subject, likes, bookmarks, comments, deleting posts, who liked and who saw a
 * post, and pictures and attachments. Tests change the server's tables or routes before or during
 * a run, then check both the screen and the server's records. The helpers at the end find views by
 * walking the visible view tree. feed() picks the innermost visible feed list, findCard() scrolls
 * it one position at a time until a card holds a text, and clickText() taps the nearest clickable
 * ancestor of a text. Native graphics mode lets views be drawn into bitmaps so the slider test can
 * read pixels.
 */
package com.evnovio.android.free.view.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.MainActivity;
import com.evnovio.android.free.view.activities.MakeAPostActivity;
import com.evnovio.android.free.view.activities.SliderActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.obj;

/** The news feed and what a user does with a post, from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsFeedTest {
    /**
     * Texts of posts and of a comment in the server's data, used to find cards and comment rows.
     */
    private static final String BIENVENIDA = "Bienvenidos al ciclo lectivo 2026. Les deseamos un gran año.";
    private static final String LIBRO = "Mañana traer el libro de Matemática.";
    private static final String TAREA = "Tarea: ejercicios 1 a 10 de la página 32.";
    private static final String GRACIAS = "¡Gracias! Buen comienzo para todos.";
    private final AppDriver app = new AppDriver();
    /**
     * Kept from setup so tests can insert rows, change routes and check records.
     */
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    // ---- 1. the news feed ----------------------------------------------------------------------

    @Test
    public void carlosReadsTheFeedNewestFirstInPagesAndPullsForANewPost() throws Exception {
        login("25111444", "carlos123");
        // the first page: five publications and the two authorizations of their days, newest first
        assertEquals(7, feed().getAdapter().getItemCount());
        List<String> shown = texts(feed());
        // texts(feed()) reads only the rows that are laid out, in view order. So this checks that
        // the fourth text is the homework post and the book post comes later.
        assertTrue(shown.toString(), shown.indexOf(TAREA) == 3 && shown.indexOf(LIBRO) > 3);

        View bienvenida = card(BIENVENIDA);
        List<String> card = texts(bienvenida);
        assertTrue(card.toString(), card.contains("Colegio Norte") && card.contains("3er Año 'A'")
                && card.contains("1 Me gusta") && card.contains(", 1 comentario"));
        // The elapsed-time label on the card must be filled.
        assertFalse(((TextView) bienvenida.findViewById(R.id.new_tv_post_user_data_time_ago)).getText().toString().isEmpty());
        // The post's two attachments give two child views in the card's attachment area.
        assertEquals(2, ((ViewGroup) bienvenida.findViewById(R.id.new_ll_attachments)).getChildCount());
        assertTrue(texts(card(LIBRO)).contains("Ana Pérez"));

        // the sixth publication comes on scrolling to the end
        assertNotNull(card("Comienzo de clases el 2 de marzo."));
        // the server keeps who has seen each post
        JsonArray vistos = server.find("posts", 103).getAsJsonArray("vistos");
        // Post 103 records exactly one viewer, user 3, the account logged in here.
        assertEquals(1, vistos.size());
        assertEquals(3, vistos.get(0).getAsJsonObject().get("user").getAsInt());

        // A post by user 1 in division 21 is added after the first load. The feed is scrolled to
        // the top before the pull so the pull gesture reaches the refresh layout.
        newPost(1, 21, "Hoy no hay clases por lluvia.");
        feed().scrollToPosition(0);
        app.idle();
        app.pullToRefresh(R.id.ptr_layout);
        // getChildCount() is checked first because getChildAt(0) returns null on an empty list.
        assertTrue(app.waitFor(() -> feed().getChildCount() > 0 && has(texts(feed().getChildAt(0)), "Hoy no hay clases por lluvia."), 10000));
    }

    @Test
    public void luciaScrollsToTheEndOfHerFeedAndItsNextPageComesWithoutARefresh() {
        // no authorizations join her first page, so her list grows only with the next page
        login("31222000", "lucia123");
        // card() scrolls position by position, so reaching this post requires the next page to
        // load.
        assertNotNull(card("Comienzo de clases el 2 de marzo."));
    }

    @Test
    public void whileHerNextPageLoadsTheFeedEndsInASpinner() throws Exception {
        login("31222000", "lucia123");
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        // The original route is kept so the wrapper below can delegate to it and the finally block
        // can restore it.
        StandInServer.Route newsfeed = server.routes.get("GET newsfeed");
        server.routes.put("GET newsfeed", req -> {
            // Only requests with offset above 0, the later pages, are held, for at most 10
            // seconds. The first page passes straight through.
            if (req.num("offset") > 0) answer.await(10, java.util.concurrent.TimeUnit.SECONDS);
            return newsfeed.handle(req);
        });
        try {
            feed().scrollToPosition(0);
            app.idle();
            app.pullToRefresh(R.id.ptr_layout);
            RecyclerView rv = feed();
            assertTrue(app.waitFor(() -> {
                // Each poll scrolls to the last item, because the spinner footer is the last row
                // while the next page is pending.
                rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
                return rv.findViewById(R.id.progress_bar_footer) != null;
            }, 10000));
        } finally {
            // The latch is released and the route restored in finally, so a failed assertion does
            // not leave a request hanging.
            answer.countDown();
            server.routes.put("GET newsfeed", newsfeed);
        }
        assertNotNull(card("Comienzo de clases el 2 de marzo."));
        // Once the held page arrives, its post is reachable and the footer is gone.
        assertNull(feed().findViewById(R.id.progress_bar_footer));
    }

    @Test
    public void theFeedPagesOnWhenItsAuthorizationsCannotBeHad() {
        // Without the authorizations route, the top spinner must end hidden and paging must still
        // reach the later post. The finally block puts the route back.
        StandInServer.Route autorizaciones = server.routes.remove("GET autorizaciones");
        try {
            login("25111444", "carlos123");
            assertEquals(View.GONE, view(R.id.newsfeed_pb_top).getVisibility());
            assertNotNull(card("Comienzo de clases el 2 de marzo."));
        } finally {
            server.routes.put("GET autorizaciones", autorizaciones);
        }
    }

    @Test
    public void luciaWhoMayPostOnlyEventsStillMakesOneAfterAPull() throws Exception {
        // Sets "publica" to false on every membership of user 9 before that user logs in. After
        // the pull, the floating menu is expected to offer event posting.
        for (JsonElement m : server.find("users", 9).getAsJsonArray("miembro")) m.getAsJsonObject().addProperty("publica", false);
        login("31222000", "lucia123");
        feed().scrollToPosition(0);
        app.idle();
        app.pullToRefresh(R.id.ptr_layout);
        app.settle();

        FloatingActionMenu menu = app.current.findViewById(R.id.floatingMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // Taps every floating-menu button except fab_publicar_evento. The event option is then
            // reached through its "Publicar evento" label.
            if (child instanceof FloatingActionButton && child.getId() != R.id.fab_publicar_evento) child.performClick();
        }
        app.idle();
        clickText("Publicar evento");
        // The event option opens MakeAPostActivity with its "Evento Público" text.
        assertTrue(app.follow() instanceof MakeAPostActivity);
        assertTrue(app.texts().contains("Evento Público"));
    }

    @Test
    public void aFeedWithNoPostsShowsItsEmptyStateAndATapOnItReloads() {
        JsonArray posts = server.table("posts");
        // Removes user 8's posts walking backwards, so removing one does not shift the indexes
        // still to be visited.
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (posts.get(i).getAsJsonObject().get("user").getAsInt() == 8) posts.remove(i);
        }
        login("46111666", "sol123");
        assertTrue(app.waitForText("No hay publicaciones"));

        // A post added after the empty state shows only once the user taps the empty-state text to
        // reload. The text then disappears.
        newPost(8, 25, "Feria de ciencias el viernes.");
        clickText("No hay publicaciones");
        assertTrue(app.waitFor(() -> findCard("Feria de ciencias el viernes.") != null, 10000));
        assertNull(textView("No hay publicaciones"));
    }

    // ---- 2. filtered feeds ---------------------------------------------------------------------

    @Test
    public void anaOpensACourseAGroupAndASubjectFromTheMenuAndSeesOnlyTheirPosts() {
        MainActivity main = login("30111222", "ana123");

        tab(3);
        clickText("Cursos");
        clickText("3er Año 'A'");
        assertTrue(app.waitFor(() -> findCard("Comienzo de clases el 2 de marzo.") != null, 10000));
        assertEquals("3er Año 'A'", main.getSupportActionBar().getTitle());
        // allFeedTexts() scrolls through every position because only laid-out rows have views. The
        // course feed holds the book post but not the choir or 3rd B posts.
        List<String> curso = allFeedTexts();
        assertTrue(curso.toString(), curso.contains(LIBRO));
        assertFalse(curso.toString(), curso.contains("Ensayo del coro el viernes a las 17."));
        assertFalse(curso.toString(), curso.contains("Los alumnos de 3ro B salen a las 12 el jueves."));

        // Two back presses leave the course feed and the course list, returning to the menu where
        // "Grupos" is listed.
        back();
        back();
        clickText("Grupos");
        clickText("Coro");
        assertTrue(app.waitFor(() -> findCard("Ensayo del coro el viernes a las 17.") != null, 10000));
        assertEquals("Coro", main.getSupportActionBar().getTitle());
        // The Coro feed holds exactly one item, its rehearsal post. The Matemática feed below
        // likewise holds only the homework post.
        assertEquals(1, feed().getAdapter().getItemCount());

        back();
        back();
        clickText("Materias");
        // clickText falls back to a prefix match, so "Matemática" finds the subject label that
        // also names the division.
        clickText("Matemática");
        assertTrue(app.waitFor(() -> findCard(TAREA) != null, 10000));
        assertEquals("Matemática", main.getSupportActionBar().getTitle());
        assertEquals(1, feed().getAdapter().getItemCount());
    }

    // ---- 3. like -------------------------------------------------------------------------------

    @Test
    public void carlosLikesAPostAndTakesTheLikeBack() {
        login("25111444", "carlos123");
        // The like is checked in two places: the post's likes array on the server and the count on
        // the card.
        JsonArray likes = server.find("posts", 103).getAsJsonArray("likes");

        card(LIBRO).findViewById(R.id.like_rl).performClick();
        // Liking adds one entry from user 3, the logged-in account, and the card shows "1 Me
        // gusta" with the filled icon.
        assertTrue(app.waitFor(() -> likes.size() == 1 && texts(card(LIBRO)).contains("1 Me gusta"), 10000));
        assertEquals(3, likes.get(0).getAsJsonObject().get("user").getAsInt());
        // drawableOf compares the resource id the icon was created from, not pixels.
        assertEquals(R.drawable.ic_like_filled, drawableOf(card(LIBRO), R.id.like_btn));

        card(LIBRO).findViewById(R.id.like_rl).performClick();
        // Tapping again removes the entry. The count text goes and the empty icon returns.
        assertTrue(app.waitFor(() -> likes.size() == 0 && !texts(card(LIBRO)).contains("1 Me gusta"), 10000));
        assertEquals(R.drawable.ic_like_empty, drawableOf(card(LIBRO), R.id.like_btn));
    }

    // ---- 4. bookmark ---------------------------------------------------------------------------

    @Test
    public void carlosBookmarksAPostFindsItInFavoritosAndTakesItBack() {
        login("25111444", "carlos123");

        card(BIENVENIDA).findViewById(R.id.bookmark_rl).performClick();
        // Post 101, the welcome post, must appear in user 3's "favoritos" on the server.
        assertTrue(app.waitFor(() -> StandInServer.ints(server.find("users", 3), "favoritos").contains(101), 10000));

        tab(3);
        clickText("Favoritos");
        assertTrue(app.waitFor(() -> findCard(BIENVENIDA) != null, 10000));
        // Favoritos already holds the book post besides the newly added one.
        assertTrue(allFeedTexts().contains(LIBRO));
        assertEquals(R.drawable.ic_favourite_filled, drawableOf(card(BIENVENIDA), R.id.bookmark_btn));

        card(BIENVENIDA).findViewById(R.id.bookmark_rl).performClick();
        assertTrue(app.waitFor(() -> !StandInServer.ints(server.find("users", 3), "favoritos").contains(101), 10000));
        // After removing the bookmark, going back and opening Favoritos again reloads the list
        // without the welcome post.
        back();
        clickText("Favoritos");
        assertTrue(app.waitFor(() -> findCard(LIBRO) != null, 10000));
        assertFalse(allFeedTexts().contains(BIENVENIDA));
    }

    // ---- 5. comments ---------------------------------------------------------------------------

    @Test
    public void carlosReadsOlderCommentsSendsOneLikesItAndDeletesTwo() {
        // Adds six comments to post 101: the sixth by user 3, the others by user 1. Each createdAt
        // is built by putting "1" before i, so a larger i gives a later day and "Comentario 6" is
        // the newest.
        for (int i = 1; i <= 6; i++) {
            server.insert("comentarios", obj("post", 101, "user", i == 6 ? 3 : 1, "texto", "Comentario " + i,
                    "createdAt", "1" + i + "-03-2026 10:00:00", "likes", new JsonArray()));
        }
        login("25111444", "carlos123");
        card(BIENVENIDA).findViewById(R.id.comment_rl).performClick();
        // With the one comment the post already had, there are seven. The screen first shows the
        // five newest, "Comentario 2" to "Comentario 6", leaving the earlier two behind the link.
        assertTrue(app.waitFor(() -> comments() != null && comments().getChildCount() == 5, 10000));
        List<String> header = texts(view(R.id.header_post_item_rv));
        assertTrue(header.toString(), header.contains(BIENVENIDA) && header.contains("Colegio Norte"));
        assertTrue(texts(comments()).contains("Comentario 6"));
        assertFalse(texts(comments()).contains(GRACIAS));

        // a failed request gives the link back to ask again
        StandInServer.Route comentarios = server.routes.remove("GET comments");
        // With the comments route removed, the request for older comments fails and the link must
        // come back. finally restores the route.
        try {
            clickText("Ver comentarios anteriores");
            assertTrue(app.waitFor(() -> textView("Ver comentarios anteriores") != null, 10000));
        } finally {
            server.routes.put("GET comments", comentarios);
        }
        // the two older ones come above, once each
        clickText("Ver comentarios anteriores");
        // The reload brings the two earlier comments above the rest: seven rows in total, with the
        // oldest one at the top.
        assertTrue(app.waitFor(() -> texts(comments()).contains(GRACIAS), 10000));
        assertEquals(7, comments().getChildCount());
        assertTrue(texts(comments().getChildAt(0)).contains(GRACIAS));

        ((EditText) view(R.id.comments_et_send)).setText("Nos vemos el lunes");
        // Sending adds a row and a server comment whose user is 3.
        view(R.id.comments_btn_send).performClick();
        assertTrue(app.waitFor(() -> texts(comments()).contains("Nos vemos el lunes"), 10000));
        JsonObject mine = comentario("Nos vemos el lunes");
        assertEquals(3, mine.get("user").getAsInt());

        View row = row("Nos vemos el lunes");
        // Liking one's own comment adds one like on the server, and the label turns into the undo
        // text with the count.
        row.findViewById(R.id.comment_tv_like).performClick();
        assertTrue(app.waitFor(() -> mine.getAsJsonArray("likes").size() == 1, 10000));
        assertEquals("Ya no me gusta (1)", ((TextView) row.findViewById(R.id.comment_tv_like)).getText().toString());

        // his older comment goes first, then the newer one: each leaves the screen with the server
        row("Comentario 6").findViewById(R.id.comment_iv_user_data_remove).performClick();
        // dialog_btn_right confirms the removal. The comment must leave both the server table and
        // the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertTrue(app.waitFor(() -> comentario("Comentario 6") == null && !texts(comments()).contains("Comentario 6"), 10000));
        // row still refers to the view of the comment sent earlier, which is deleted next.
        row.findViewById(R.id.comment_iv_user_data_remove).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("¿Eliminar comentario?"));
        confirm.findViewById(R.id.dialog_btn_right).performClick();
        assertTrue(app.waitFor(() -> comentario("Nos vemos el lunes") == null
                && !texts(comments()).contains("Nos vemos el lunes"), 10000));
    }

    @Test
    public void aBlankCommentIsNotSentAndNoKeepsTheComment() {
        login("25111444", "carlos123");
        card(BIENVENIDA).findViewById(R.id.comment_rl).performClick();
        assertTrue(app.waitFor(() -> comments() != null && texts(comments()).contains(GRACIAS), 10000));

        ((EditText) view(R.id.comments_et_send)).setText("   ");
        // The text is only spaces, so nothing must be sent.
        view(R.id.comments_btn_send).performClick();
        // waitFor with a condition that is never true just waits the full 1500 ms, so a request
        // would have reached the server by then. The table still holds its one comment.
        app.waitFor(() -> false, 1500);
        assertEquals(1, server.table("comentarios").size());

        row(GRACIAS).findViewById(R.id.comment_iv_user_data_remove).performClick();
        // dialog_btn_left declines the removal, and the comment stays on the server and on screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        app.waitFor(() -> false, 1000);
        assertEquals(1, server.table("comentarios").size());
        assertTrue(texts(comments()).contains(GRACIAS));
    }

    // ---- 6. delete a post ----------------------------------------------------------------------

    @Test
    public void martaDeletesAPostInOneGroupThenInAllItsGroups() {
        login("20111333", "admin123");
        // The welcome post exists twice, as post 101 for 3er Año 'A' and post 102 for 3er Año 'B',
        // and the card first shows 'A'.
        assertTrue(texts(card(BIENVENIDA)).contains("3er Año 'A'"));

        // Option 0 deletes only post 101. The card then shows 'B' and post 102 remains. Option 1
        // then deletes the remaining one and the card disappears.
        deletePost(BIENVENIDA, 0);
        assertTrue(app.waitFor(() -> server.find("posts", 101) == null
                && texts(card(BIENVENIDA)).contains("3er Año 'B'"), 10000));
        assertNotNull(server.find("posts", 102));

        deletePost(BIENVENIDA, 1);
        assertTrue(app.waitFor(() -> server.find("posts", 102) == null && findCard(BIENVENIDA) == null, 10000));
    }

    @Test
    public void anaCancelsDeletingHerPostAndItStays() {
        login("30111222", "ana123");
        card(LIBRO).findViewById(R.id.new_iv_post_user_data_remove).performClick();
        // Picks the first option of the delete list, then declines at the confirmation. After a
        // 1000 ms wait, post 103 and its card are still there.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        app.waitFor(() -> false, 1000);
        assertNotNull(server.find("posts", 103));
        assertNotNull(card(LIBRO));
    }

    // ---- 7. who liked, who saw -----------------------------------------------------------------

    @Test
    public void martaSeesWhoLikedAndWhoSawHerPost() {
        login("20111333", "admin123");
        // This account sees the viewer count on its post, while the 25111444 account does not (see
        // whoSawIsNotShownToAParent).
        assertTrue(texts(card(BIENVENIDA)).contains("Visto por 1"));

        clickText("1 Me gusta");
        assertTrue(app.waitForText("Les gusta a"));
        assertTrue(app.texts().contains("Carlos Gómez"));
        back();
        clickText("Visto por 1");
        assertTrue(app.waitForText("Carlos Gómez"));
        assertTrue(app.texts().contains("Visto por"));
    }

    @Test
    public void everyoneWhoLikedAPostShowsTheirOwnRoleAndOpensTheirOwnProfileWhileScrolling() {
        JsonArray likes = server.find("posts", 101).getAsJsonArray("likes");
        // The post already has one like. Four existing users are added, and twelve new students
        // follow, giving 1 + 4 + 12 = 17 likes.
        for (int user : new int[]{1, 2, 9, 6}) likes.add(obj("user", user, "createdAt", StandInServer.now()));
        java.util.Map<String, String> ids = new java.util.HashMap<>();
        for (String nombre : new String[]{"Sofía", "Valentina", "Camila", "Martina", "Paula", "Julieta", "Florencia", "Agustina", "Micaela", "Rocío", "Lucas", "Mateo"}) {
            JsonArray miembro = new JsonArray();
            // Each new student has role 1 in division 21 and no picture. ids maps "name Acosta" to
            // the id the server assigns.
            miembro.add(obj("division", 21, "roles", StandInServer.array(java.util.Collections.singletonList(new com.google.gson.JsonPrimitive(1))), "publica", false, "eventos", false));
            JsonObject alumno = server.insert("users", obj("nombre", nombre, "apellido", "Acosta", "dni", "", "email", "", "password", "x",
                    "telefono", "", "direccion", "", "paisId", "1", "first", 0, "miembro", miembro));
            ids.put(nombre + " Acosta", alumno.get("id").getAsString());
            likes.add(obj("user", alumno.get("id"), "createdAt", StandInServer.now()));
        }
        login("25111444", "carlos123");
        assertTrue(texts(card(BIENVENIDA)).toString(), texts(card(BIENVENIDA)).contains("17 Me gusta"));
        clickText("17 Me gusta");
        assertTrue(app.waitForText("Les gusta a"));
        app.settle();

        // a student without picture, in a row that showed someone with one, opens the student's profile or none
        RecyclerView list = (RecyclerView) view(R.id.users_rv);
        // Scrolls 40 px per step, for at most 100 steps, until the list cannot move down. At each
        // step the profile of every visible student row is tapped.
        for (int step = 0; step < 100 && list.canScrollVertically(1); step++) {
            list.scrollBy(0, 40);
            for (int i = 0; i < list.getChildCount(); i++) {
                String name = ((TextView) list.getChildAt(i).findViewById(R.id.adapter_user_name)).getText().toString();
                if (!ids.containsKey(name)) continue;
                list.getChildAt(i).findViewById(R.id.adapter_user_profile).performClick();
                // getNextStartedActivity consumes the intent. If a profile opened, its userId must
                // be that student's id.
                Intent profile = shadowOf(app.current).getNextStartedActivity();
                if (profile != null) assertEquals(name, ids.get(name), profile.getStringExtra("userId"));
            }
        }
        // back at the top, the roles asked for the students below stay in the students' rows
        list.scrollBy(0, -100000);
        app.settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.adapter_user_name)).getText().toString();
            String role = ((TextView) list.getChildAt(i).findViewById(R.id.adapter_user_role)).getText().toString();
            assertEquals(name + ": " + role, ids.containsKey(name), role.equals("Alumno"));
        }
    }

    @Test
    public void aShortPostShownWhereALongOneWasOpensNoOtherPostsComments() {
        // Builds a text of at least 700 characters by repeating a sentence after the heading.
        StringBuilder acta = new StringBuilder("Acta de la reunión de padres:");
        while (acta.length() < 700) acta.append(" se acordó el calendario de actos y salidas del año.");
        newPost(1, 21, acta.toString());
        login("25111444", "carlos123");
        RecyclerView feed = feed();
        for (int step = 0; step < 400; step++) {
            // When the list cannot scroll further, it settles once so a pending next page can
            // extend it before stopping.
            if (!feed.canScrollVertically(1)) {
                app.settle();
                if (!feed.canScrollVertically(1)) break;
            }
            feed.scrollBy(0, 60);
            for (int i = 0; i < feed.getChildCount(); i++) {
                TextView text = feed.getChildAt(i).findViewById(R.id.new_tv_post_text);
                if (text != null && text.getVisibility() == View.VISIBLE && !text.getText().toString().startsWith("Acta")) {
                    // performClick returns true only when a listener ran. So no post text other
                    // than the long one may respond to a tap.
                    assertFalse(text.getText().toString(), text.performClick());
                }
            }
        }
    }

    @Test
    public void whoSawIsNotShownToAParent() {
        login("25111444", "carlos123");
        List<String> card = texts(card(BIENVENIDA));
        assertTrue(card.contains("1 Me gusta"));
        // The 25111444 account sees the like count but no viewer count.
        assertFalse(card.toString(), has(card, "Visto por"));
    }

    // ---- 8. pictures, album, attachments -------------------------------------------------------

    @Test
    public void carlosOpensThePicturesTheAlbumAndAnAttachedFile() {
        JsonArray adjuntos = new JsonArray();
        // Five pictures and one PDF. The PDF's bytes are registered under its name so the server
        // can serve it.
        for (String name : new String[]{"aula.png", "patio.png", "cursos.png", "coro.png", "u4.png", "programa.pdf"}) adjuntos.add(name);
        server.uploads.put("programa.pdf", "%PDF-1.4".getBytes());
        newPost(1, 21, "Fotos de la jornada y el programa.").add("adjuntos", adjuntos);

        MainActivity main = login("25111444", "carlos123");
        ViewGroup pictures = card("Fotos de la jornada y el programa.").findViewById(R.id.new_ll_attachments);
        assertEquals(5, pictures.getChildCount()); // four pictures and the "more" tile

        // a picture opens the full-screen slider on it
        pictures.getChildAt(1).findViewById(R.id.drawee_item).performClick();
        // Tile 1 opens SliderActivity. Its pager holds the five pictures and starts at item 1.
        app.follow();
        assertTrue(app.current instanceof SliderActivity);
        ViewPager pager = app.current.findViewById(R.id.slider_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // the picture fits the screen; two fingers spreading enlarge it over the bands above and below
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
        }
        View picture = page.findViewById(R.id.drawee_item);
        // band is 5 px above where a square picture as wide as the view, centred vertically, would
        // start. For a 480 by 800 view: x = 240, middle = 400, band = 400 - 240 - 5 = 155.
        int x = picture.getWidth() / 2, middle = picture.getHeight() / 2, band = middle - picture.getWidth() / 2 - 5;
        assertTrue(app.waitFor(() -> pixel(picture, x, middle) == 0xff4caf50, 5000)); // patio.png
        // 0 is a fully transparent pixel, so the band above the fitted picture is empty until the
        // pinch enlarges the picture over it.
        assertEquals(0, pixel(picture, x, band));
        pinch(picture, 1.5f);
        assertEquals(0xff4caf50, pixel(picture, x, band));
        // The slider is finished and MainActivity made current again so later lookups run on the
        // feed screen.
        app.current.finish();
        app.current = main;

        // the "more" tile opens the album of all the pictures
        pictures.getChildAt(4).performClick();
        // Tile 4 is the "more" tile. It opens the album, which lists all five pictures.
        assertTrue(app.waitFor(() -> app.current.findViewById(R.id.album_lv) != null, 5000));
        ListView album = app.current.findViewById(R.id.album_lv);
        assertEquals(5, album.getAdapter().getCount());
        back();

        // the attachment list opens the file
        card("Fotos de la jornada y el programa.").findViewById(R.id.show_attachments_tv).performClick();
        // Opens the card's attachment list and waits for the file's name.
        assertTrue(app.texts().toString(), app.waitForText("programa.pdf"));
        ListView files = app.current.findViewById(R.id.adjuntos_lv_items);
        // Finds the list row that shows the PDF, whose icon must be the PDF type drawable.
        int row = 0;
        while (!texts(files.getChildAt(row)).contains("programa.pdf")) row++;
        assertEquals(R.drawable.type_pdf, shadowOf(((ImageView) files.getChildAt(row).findViewById(R.id.attach_icon)).getDrawable()).getCreatedFromResId());
        // Clicking the row with its own position and id must start an ACTION_VIEW intent on the
        // server's URL for the file.
        files.performItemClick(files.getChildAt(row), row, row);
        Intent open = shadowOf(app.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.fileUrl("programa.pdf"), open.getDataString());
    }

    // ---- steps ---------------------------------------------------------------------------------

    /** Logs in from the launcher and waits for the first page of the feed. */
    private MainActivity login(String dni, String password) {
        app.logIn(dni, password);
        // Waits until the feed has at least one item or shows its empty-state text, then settles.
        assertTrue(app.texts().toString(), app.waitFor(() -> feed().getAdapter().getItemCount() > 0
                || textView("No hay publicaciones") != null, 10000));
        app.settle();
        return (MainActivity) app.current;
    }

    /** A post by the author in the division, made now on the server. */
    private JsonObject newPost(int author, int division, String texto) {
        // The "grupo" value is "t" plus the current row count, so each call gets a different one:
        // a table of 6 posts gives "t6". The created record is returned so callers can add fields.
        return server.insert("posts", obj("grupo", "t" + server.table("posts").size(), "user", author,
                "division", division, "texto", texto, "respuesta", true, "createdAt", StandInServer.now(),
                "adjuntos", new JsonArray(), "likes", new JsonArray(), "vistos", new JsonArray(), "roles", new JsonArray()));
    }

    private JsonObject comentario(String texto) {
        for (JsonElement e : server.table("comentarios")) {
            // Matches the exact text and returns the first such comment, or null when none
            // remains.
            if (e.getAsJsonObject().get("texto").getAsString().equals(texto)) return e.getAsJsonObject();
        }
        return null;
    }

    private void tab(int index) {
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(index).select();
        app.idle();
    }

    private void back() {
        app.current.onBackPressed();
        app.idle();
    }

    /** Two fingers spread apart across the middle of the view, by the factor. */
    private void pinch(View view, float factor) {
        // The two fingers start 100 px left and right of the centre and end 100 times factor away.
        // A factor of 1.5 ends at 150 px.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, from = 100, to = 100 * factor;
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 goes into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, cx - from, cy));
        view.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, cx - from, cy, cx + from, cy));
        for (int i = 1; i <= 10; i++) {
            // Ten even moves from the start distance to the end distance. With factor 1.5, i = 5
            // gives d = 125.
            float d = from + (to - from) * i / 10;
            view.dispatchTouchEvent(touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy));
        }
        // Event times run from t: first finger down, second at t + 10, moves from t + 30 to t +
        // 210, second finger up at t + 240, first up at t + 250.
        view.dispatchTouchEvent(touch(t, t + 240, MotionEvent.ACTION_POINTER_UP | second, cx - to, cy, cx + to, cy));
        view.dispatchTouchEvent(touch(t, t + 250, MotionEvent.ACTION_UP, cx - to, cy));
    }

    private static MotionEvent touch(long down, long time, int action, float... xy) {
        // xy holds x, y pairs, one pair per pointer. Pointer ids are the pair indexes 0 and 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event has no meta or button state, precision 1, device 0, no edge flags, and comes
        // from the touchscreen.
        return MotionEvent.obtain(down, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static int pixel(View view, int x, int y) {
        // Draws the whole view into an ARGB bitmap. The returned value packs alpha, red, green and
        // blue into one int.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static int drawableOf(View card, int id) {
        // Robolectric's shadow reports the resource id the drawable was loaded from.
        return shadowOf(((ImageView) card.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The shown feed list (the innermost one when a feed is opened inside another screen). */
    private RecyclerView feed() {
        List<RecyclerView> lists = new ArrayList<>();
        collect(app.current.getWindow().getDecorView(), v -> v.getId() == R.id.newsfeed_lv_newslist_list, lists);
        // collect visits a parent before its children, so the last match is the most nested
        // visible list. With no visible list, get(-1) throws.
        return lists.get(lists.size() - 1);
    }

    /** The texts of every card of the shown feed, scrolling through it. */
    private List<String> allFeedTexts() {
        RecyclerView rv = feed();
        List<String> all = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and idled so its holder is laid out. Holders still
            // missing are skipped.
            rv.scrollToPosition(i);
            app.idle();
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            if (holder != null) all.addAll(texts(holder.itemView));
        }
        return all;
    }

    /** The card of the shown feed that holds the text, scrolled into view. */
    private View card(String text) {
        View card = findCard(text);
        assertNotNull("no card with " + text + " in " + texts(feed()), card);
        return card;
    }

    private View findCard(String text) {
        RecyclerView rv = feed();
        View[] found = new View[1];
        // Stops at the first match. Each position waits up to 3000 ms for its holder, and cards
        // match on a substring of any of their texts. Returns null if no card matches.
        for (int i = 0; i < rv.getAdapter().getItemCount() && found[0] == null; i++) {
            rv.scrollToPosition(i);
            int position = i;
            app.waitFor(() -> {
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
                if (holder != null && has(texts(holder.itemView), text)) found[0] = holder.itemView;
                return holder != null;
            }, 3000);
        }
        return found[0];
    }

    private LinearLayout comments() {
        return app.current.findViewById(R.id.comments_ll);
    }

    private View row(String text) {
        LinearLayout comments = comments();
        for (int i = 0; i < comments.getChildCount(); i++) {
            if (texts(comments.getChildAt(i)).contains(text)) return comments.getChildAt(i);
        }
        // A missing comment fails the test with its text instead of returning null.
        throw new AssertionError("no comment " + text);
    }

    private View view(int id) {
        return app.current.findViewById(id);
    }

    /** Taps the shown text (the view itself, or the nearest one around it that listens). */
    private void clickText(String text) {
        assertTrue(app.texts().toString(), app.waitFor(() -> textView(text) != null, 10000));
        // Climbs to the nearest ancestor with a click listener. If none has one, the climb stops
        // at the root view.
        View v = textView(text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        app.idle();
    }

    /** The shown text view with the text (or, if none, one that starts with it), the innermost one. */
    private TextView textView(String text) {
        List<TextView> found = new ArrayList<>();
        // Line breaks count as spaces in an exact match, so "Matemática 3er Año\n'A'" matches
        // "Matemática 3er Año 'A'".
        collect(app.current.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().replace('\n', ' ').equals(text), found);
        if (found.isEmpty()) {
            // The prefix pass runs only when nothing matches exactly, which lets "Matemática"
            // reach the subject label. The last match found is the innermost one.
            collect(app.current.getWindow().getDecorView(), v -> v instanceof TextView
                    && ((TextView) v).getText().toString().replace('\n', ' ').startsWith(text), found);
        }
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Taps the card's delete icon, the option (0 this group, 1 all groups) and OK. */
    private void deletePost(String text, int option) {
        card(text).findViewById(R.id.new_iv_post_user_data_remove).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        app.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /**
     * Depth-first walk in child order. A view that is not VISIBLE is skipped together with its
     * whole subtree.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View view, Predicate<View> test, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (test.test(view)) found.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), test, found);
        }
    }

    private static boolean has(List<String> texts, String text) {
        // Matches when any text contains the given one, not only when they are equal.
        return texts.stream().anyMatch(t -> t.contains(text));
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        // Empty text views are left out, so the lists hold only shown words.
        collect(root, v -> v instanceof TextView && ((TextView) v).getText().length() > 0, views);
        List<String> texts = new ArrayList<>();
        for (TextView v : views) texts.add(v.getText().toString());
        return texts;
    }
}
