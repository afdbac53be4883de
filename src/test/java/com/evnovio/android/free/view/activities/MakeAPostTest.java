/*
 * Tests the post composer reached from the feed's floating menu. A logged-in teacher types text,
 * picks divisions and user types in multi-choice dialogs, sets "post as" and the reply switch,
 * attaches pictures through ImageSelectorActivity and publishes. The checks read the server's
 * posts, adjuntos and uploads: there must be one post per chosen division with the same fields and
 * the same attachment bytes, and the feed's first card must show the post. Before each test, setup
 * registers AppDriver.DevicePictures under the MediaStore authority, and picture() writes the PNG
 * files the picker test chooses by name.
 */
package com.evnovio.android.free.view.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yongchun.library.view.ImageSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Making a post from the feed: groups, who may see it, "post as", replies and pictures. */
@RunWith(RobolectricTestRunner.class)
public class MakeAPostTest {
    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
        Robolectric.setupContentProvider(AppDriver.DevicePictures.class, MediaStore.AUTHORITY);
    }

    /** Ana logs in and opens the composer from the feed's + button. */
    private Activity openComposer(Activity main) {
        // Clicks every FloatingActionButton in the menu except the event button; children of other
        // types are skipped.
        FloatingActionMenu menu = main.findViewById(R.id.floatingMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && child.getId() != R.id.fab_publicar_evento) child.performClick();
        }
        // Idles before clicking by text, so the menu's "Publicar noticia" entry can be found by
        // its label.
        app.idle();
        app.clickText("Publicar noticia");
        assertTrue(app.follow() instanceof MakeAPostActivity);
        return app.current;
    }

    private static AlertDialog dialog() {
        // Casts the latest dialog to the support AlertDialog, so it only suits the choice dialogs
        // opened by choose() and the cancel loop.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens a choice dialog by its label, ticks these rows and closes it with this button. */
    private void choose(int label, String button, String... rows) {
        app.current.findViewById(label).performClick();
        app.idle();
        ListView list = dialog().getListView();
        List<String> shown = new ArrayList<>();
        // The labels of all rows are collected first, so each requested row is found by text and a
        // missing row fails with the full list.
        for (int i = 0; i < list.getCount(); i++) shown.add(list.getItemAtPosition(i).toString());
        for (String row : rows) {
            int i = shown.indexOf(row);
            assertTrue(row + " not in " + shown, i >= 0);
            // performItemClick toggles the row's check. It passes getChildAt(i), the i-th child on
            // screen, which is the row at position i while every row is visible.
            list.performItemClick(list.getChildAt(i), i, i);
        }
        // Only the label "OK" maps to the positive button; any other, such as "CANCELAR", presses
        // the negative one.
        dialog().getButton(button.equals("OK") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        app.idle();
    }

    private File picture(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Each picture is a 30 by 20 bitmap filled with one colour; giving the two files different
        // colours makes their PNG bytes differ, so each attachment can be matched to its file.
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void anaPostsWithPicturesAsTheSchoolAndThePostHeadsTheFeed() throws Exception {
        File pizarron = picture("pizarron.png", 0xFF2E7D32);
        File patio = picture("patio.png", 0xFF1565C0);
        Activity main = app.logIn("30111222", "ana123");
        Activity composer = openComposer(main);

        ((EditText) composer.findViewById(R.id.make_a_post_et_text)).setText("Mañana salida al museo");
        choose(R.id.make_a_post_tv_divisiones, "OK", "3er Año 'A'", "3er Año 'B'");
        // After OK, the label shows the chosen rows joined with ", ".
        assertTrue(app.texts().contains("3er Año 'A', 3er Año 'B'"));
        choose(R.id.make_a_post_tv_tipo_usuario, "OK", "Padres", "Docentes");
        assertTrue(app.texts().contains("Padres, Docentes"));
        ((Spinner) composer.findViewById(R.id.make_a_post_spin_post_as)).setSelection(1);
        ((SwitchCompat) composer.findViewById(R.id.make_a_post_sw_enable)).performClick();
        app.idle();

        composer.findViewById(R.id.make_a_post_ib_photo).performClick();
        assertTrue(app.follow() instanceof ImageSelectorActivity);
        app.clickItem("patio.png");
        app.clickItem("pizarron.png");
        app.clickText("Listo");
        // Returning to the composer shows a toast with the number of attached pictures, here 2.
        app.back(composer);
        assertEquals("2 imágenes adjuntas", ShadowToast.getTextOfLatestToast());

        // The count is taken before publishing, so only the rows added by this post are inspected.
        int before = server.table("posts").size();
        app.clickText("Publicar");
        assertTrue(app.waitFor(() -> "Publicación enviada".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // One post is stored per selected division: two divisions give before + 2 rows, whose
        // division ids are checked below as 21 and 22 in that order.
        assertEquals(before + 2, server.table("posts").size());
        List<Integer> divisiones = new ArrayList<>();
        for (int i = before; i < before + 2; i++) {
            JsonObject post = server.table("posts").get(i).getAsJsonObject();
            divisiones.add(post.get("division").getAsInt());
            assertEquals("Mañana salida al museo", post.get("texto").getAsString());
            assertEquals(2, post.get("user").getAsInt());
            assertEquals(1, post.get("posteadoPor").getAsInt());
            // The two chosen user types arrive together in each post as the roles array [3,6].
            assertEquals("[3,6]", post.get("roles").toString());
            assertTrue(post.get("respuesta").getAsBoolean());
            List<byte[]> stored = new ArrayList<>();
            // Each attachment id leads to an adjuntos row, then to its fileName, then to the bytes
            // uploaded under that name.
            for (JsonElement id : post.getAsJsonArray("adjuntos")) {
                stored.add(server.uploads.get(server.find("adjuntos", id.getAsInt()).get("fileName").getAsString()));
            }
            assertEquals(2, stored.size());
            assertTrue(stored.stream().anyMatch(b -> Arrays.equals(b, bytes(patio))));
            // Both pictures must be among each post's two uploads, in either order, compared byte
            // for byte with the files written above.
            assertTrue(stored.stream().anyMatch(b -> Arrays.equals(b, bytes(pizarron))));
        }
        assertEquals(Arrays.asList(21, 22), divisiones);

        app.back(main);
        RecyclerView feed = main.findViewById(R.id.newsfeed_lv_newslist_list);
        // The feed may fill after the return, so the test polls until its first child shows the
        // new post's text.
        assertTrue(app.waitFor(() -> feed.getChildCount() > 0 && "Mañana salida al museo".equals(
                ((TextView) feed.getChildAt(0).findViewById(R.id.new_tv_post_text)).getText().toString()), 10000));
        View card = feed.getChildAt(0);
        assertEquals("Colegio Norte", ((TextView) card.findViewById(R.id.result_name_tv)).getText().toString());
        // The card shows one attachment view per picture, so two.
        assertEquals(2, ((ViewGroup) card.findViewById(R.id.new_ll_attachments)).getChildCount());
    }

    private static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            // Wraps the checked IOException, so bytes() can be called inside the stream lambdas
            // above.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theComposerDialogsCancelCleanlyAndNothingIsSentWithoutGroups() {
        Activity composer = openComposer(app.logIn("30111222", "ana123"));
        ((EditText) composer.findViewById(R.id.make_a_post_et_text)).setText("Un aviso");
        // Rows are ticked but the dialogs are cancelled, so the choices must be dropped.
        choose(R.id.make_a_post_tv_divisiones, "CANCELAR", "Colegio Norte");
        choose(R.id.make_a_post_tv_tipo_usuario, "CANCELAR", "Padres");

        for (int label : new int[]{R.id.make_a_post_tv_divisiones, R.id.make_a_post_tv_tipo_usuario}) {
            composer.findViewById(label).performClick();
            app.idle();
            ListView list = dialog().getListView();
            // Reopening each dialog must show no row checked, proving that cancelling kept
            // nothing.
            for (int i = 0; i < list.getCount(); i++) assertFalse(list.isItemChecked(i));
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            app.idle();
        }

        int before = server.table("posts").size();
        app.clickText("Publicar");
        // Publishing with no division shows a toast, adds no post and leaves the composer open.
        assertEquals("Seleccioná al menos una división", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.table("posts").size());
        assertFalse(composer.isFinishing());
    }
}
