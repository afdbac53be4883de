/*
 * Tests the profile screens: one's own profile opened from the menu tab, a child's profile and the
 * way back, another user's profile from a post or a search, an institution's page, the editor with
 * a picture upload, and adding children. Screens opened inside a profile are counted on the child
 * back stack of the fragment in profile_container, which editorClosed() reads, and the test
 * expects back to leave them one level at a time. The view-tree helpers at the end search depth
 * first over visible views only. rows() and tapRow() use the last visible ListView as the profile
 * on top, and field() finds editor inputs by their TextInputLayout hint.
 */
package com.evnovio.android.free.view.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.view.widgets.MenuItem;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles: viewing them, editing one's own, adding children (issue 15, jobs 1 to 3). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void carlosSeesHisProfileHisChildsAndHisOwnAgainAnotherUsersAndAnInstitutions() {
        Activity main = app.logIn("25111444", "carlos123");
        openMyProfile();
        assertTrue(app.waitForText("DNI 25111444"));
        assertTrue(app.texts().containsAll(Arrays.asList("Carlos Gómez", "Padre", "Teléfono 011-5555-0003", "Dirección Belgrano 450")));
        // A parent's list opens with the "Hijos" header, then the children, then the "Agregar
        // hijos" action row.
        assertEquals(Arrays.asList("Hijos", "Juan Gómez", "Sol Gómez", "Agregar hijos"), rows());

        tapRow("Juan Gómez");
        assertTrue(app.waitForText("DNI 45111555"));
        assertTrue(app.texts().contains("Alumno"));
        assertEquals(Arrays.asList("Padres", "Carlos Gómez"), rows());
        tapRow("Carlos Gómez");
        // Opening the parent from the child's profile shows a second profile with the same DNI
        // above the first, so two matching texts are expected.
        assertTrue(app.waitFor(() -> app.texts().stream().filter("DNI 25111444"::equals).count() == 2, 10000));
        // Back goes up one level at a time: Juan's profile, then Carlos's own
        app.current.onBackPressed();
        // Each back press removes one level. After the second, the own profile with its children
        // is back and the activity is not finishing.
        assertTrue(app.waitFor(() -> app.texts().stream().filter("DNI 25111444"::equals).count() == 1, 10000));
        assertEquals(Arrays.asList("Padres", "Carlos Gómez"), rows());
        app.current.onBackPressed();
        assertTrue(app.waitFor(() -> !app.texts().contains("DNI 45111555"), 10000));
        assertFalse(app.current.isFinishing());
        assertEquals(Arrays.asList("Hijos", "Juan Gómez", "Sol Gómez", "Agregar hijos"), rows());

        // another user's profile from a post: a parent sees the teacher's name and role, not her private fields
        app.current.finish();
        app.back(main);
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(0).select();
        assertTrue(app.waitFor(() -> find(app.current.getWindow().getDecorView(), RecyclerView.class) != null, 10000));
        RecyclerView feed = find(app.current.getWindow().getDecorView(), RecyclerView.class);
        String post = "Mañana traer el libro de Matemática.";
        // The post may sit below the visible rows, so the feed is scrolled 500 pixels at a time,
        // at most 10 times, until its text appears.
        for (int i = 0; i < 10 && !app.texts().contains(post); i++) {
            feed.scrollBy(0, 500);
            app.idle();
        }
        View card = null;
        for (int i = 0; i < feed.getChildCount(); i++) {
            // The matching row is kept, and its author's name is clicked to open that user's
            // profile.
            if (withText(feed.getChildAt(i), post) != null) card = feed.getChildAt(i);
        }
        withText(card, "Ana Pérez").performClick();
        app.follow();
        assertTrue(app.waitForText("Docente"));
        assertTrue(app.texts().contains("Ana Pérez"));
        // For this viewer no text starts with DNI or contains the author's email, so private
        // fields are not shown.
        assertTrue(app.texts().stream().noneMatch(t -> t.startsWith("DNI") || t.contains("ana.perez@")));

        // an institution from the menu
        app.current.finish();
        app.back(main);
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        app.clickText("Escuela del Sur");
        app.follow();
        assertTrue(app.waitForText("Institución"));
        assertTrue(app.texts().containsAll(Arrays.asList("Escuela del Sur", "Dirección: Calle Sur 200", "Teléfono: 011-4000-2000")));
    }

    @Test
    public void anInstitutionThatCannotBeLoadedClosesItsLoadingDialogWithTheConnectionError() {
        app.logIn("25111444", "carlos123");
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        // Removing the route makes the institution request fail. The finally block puts it back
        // even when an assertion fails.
        StandInServer.Route institucion = server.routes.remove("GET institucion");
        try {
            app.clickText("Escuela del Sur");
            app.follow();
            assertTrue(app.waitFor(() -> "Error en la conexión".equals(ShadowToast.getTextOfLatestToast()), 10000));
            // After the error toast, the loading dialog must no longer be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.routes.put("GET institucion", institucion);
        }
    }

    @Test
    public void aProfileNotAllowedGivesItsToastAndGoesBack() {
        // a teacher finds a parent by search; his daughter is in another institution
        app.logIn("30111222", "ana123");
        shadowOf(app.current).clickMenuItem(R.id.action_search);
        app.idle();
        // Submits the query at once (second argument true), so the search results appear without a
        // further action.
        find(app.current.getWindow().getDecorView(), SearchView.class).setQuery("Carlos", true);
        assertTrue(app.waitForText("Carlos Gómez"));
        app.clickText("Carlos Gómez");
        app.follow();
        assertTrue(app.waitForText("DNI 25111444"));
        // When the teacher views this parent, the list has no "Agregar hijos" row.
        assertEquals(Arrays.asList("Hijos", "Juan Gómez", "Sol Gómez"), rows());

        tapRow("Sol Gómez");
        assertTrue(app.waitFor(() -> "No tenés acceso a este perfil".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Going back counts either as the activity finishing or as the pushed fragment being
        // popped.
        assertTrue(app.current.isFinishing() || editorClosed());
    }

    @Test
    public void carlosEditsHisDataAndPictureAndHisProfileShowsThem() throws Exception {
        Activity main = app.logIn("25111444", "carlos123");
        Activity profile = openEditor();
        View screen = app.current.getWindow().getDecorView();
        // Fields are found by their hint labels, not by ids.
        field(screen, "Nombre").setText("Carlos Alberto");
        field(screen, "Telefono").setText("011-5555-9999");
        field(screen, "Direccion").setText("Belgrano 460");
        field(screen, "Email").setText("carlos.gomez@correo.com.ar");

        // the picture: the picker lists the device's pictures, Carlos picks one
        File picture = new File(app.current.getCacheDir(), "retrato.png");
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1565C0);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The provider is registered here, after the picture file exists, and before the picker
        // opens.
        Robolectric.setupContentProvider(AppDriver.DevicePictures.class, MediaStore.AUTHORITY);
        app.current.findViewById(R.id.edit_photo_profile_ri).performClick();
        app.follow();
        GridView pictures = find(app.current.getWindow().getDecorView(), GridView.class);
        // Picks the grid's first picture by position; no child view is passed.
        pictures.performItemClick(null, 0, 0);
        app.clickText("Listo");
        app.back(profile);

        app.current.findViewById(R.id.save_btn).performClick();
        // both answers in, the saving dialog closes and the editor with it
        assertTrue(app.waitFor(() -> ShadowToast.showedToast("Datos registrados satisfactoriamente")
                && ShadowToast.showedToast("Foto de perfil registrada") && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(profile.isFinishing() || editorClosed());
        JsonObject carlos = server.find("users", 3);
        assertEquals("Carlos Alberto", carlos.get("nombre").getAsString());
        assertEquals("011-5555-9999", carlos.get("telefono").getAsString());
        assertEquals("Belgrano 460", carlos.get("direccion").getAsString());
        assertEquals("carlos.gomez@correo.com.ar", carlos.get("email").getAsString());
        // The user's foto holds an adjuntos id; its fileName is matched below against the end of
        // the current user's picture URL.
        String stored = server.find("adjuntos", carlos.get("foto").getAsInt()).get("fileName").getAsString();

        // If saving only popped the editor fragment, one back press closes the profile activity so
        // the main screen is on top.
        if (!profile.isFinishing()) app.current.onBackPressed();
        assertTrue(profile.isFinishing());
        app.back(main);
        // The menu banner shows the new first name joined with the surname.
        assertTrue(app.texts().contains("Carlos Alberto Gómez"));
        app.clickText("Carlos Alberto Gómez");
        app.follow();
        assertTrue(app.waitForText("Teléfono 011-5555-9999"));
        assertTrue(app.texts().containsAll(Arrays.asList("Dirección Belgrano 460", "Email: carlos.gomez@correo.com.ar")));
        assertTrue(BlendedApplication.getCurrentUser().getProfilePicture().getFileUrl().endsWith("/" + stored));
    }

    @Test
    public void anInvalidEmailAndEmptyNamesGiveTheirToasts() {
        app.logIn("25111444", "carlos123");
        openEditor();
        View screen = app.current.getWindow().getDecorView();
        field(screen, "Email").setText("carlos@correo");
        app.current.findViewById(R.id.save_btn).performClick();
        // This address is refused as invalid before anything is saved.
        assertEquals("Ingrese una dirección de email válida.", ShadowToast.getTextOfLatestToast());

        field(screen, "Email").setText("carlos.gomez@correo.com.ar");
        field(screen, "Apellido").setText("");
        app.current.findViewById(R.id.save_btn).performClick();
        assertEquals("Los campos Nombre y Apellido no pueden quedar vacíos.", ShadowToast.getTextOfLatestToast());
        // The idle step lets any pending work run, so the checks below would see a save that
        // reached the server; both stored fields keep their old values.
        app.idle();
        assertEquals("carlos.gomez@correo.test", server.find("users", 3).get("email").getAsString());
        assertEquals("Gómez", server.find("users", 3).get("apellido").getAsString());
    }

    @Test
    public void carlosAddsAChildFromHisProfile() {
        app.logIn("25111444", "carlos123");
        Activity profile = openMyProfile();
        assertTrue(app.waitForText("DNI 25111444"));
        tapRow("Agregar hijos");
        // Fills the first visible EditText inside register_hijo_ll, the first DNI field.
        find(app.current.findViewById(R.id.register_hijo_ll), EditText.class).setText("47111888");
        app.clickText("Continuar");
        assertTrue(app.waitForText("Tomás Díaz"));
        app.clickText("Confirmar");

        // Confirming finishes the profile activity and opens a new ProfileActivity whose list
        // includes the new child. On the server, hijos becomes 4, 5, 7.
        assertTrue(app.waitFor(() -> profile.isFinishing(), 10000));
        assertEquals("Hijos asociados correctamente", ShadowToast.getTextOfLatestToast());
        app.follow();
        assertTrue(app.current != profile && app.current instanceof ProfileActivity);
        assertTrue(app.waitFor(() -> rows().contains("Tomás Díaz"), 10000));
        assertEquals(Arrays.asList("Hijos", "Juan Gómez", "Sol Gómez", "Tomás Díaz", "Agregar hijos"), rows());
        assertEquals(Arrays.asList(4, 5, 7), StandInServer.ints(server.find("users", 3), "hijos"));
    }

    /** Whether the screen opened inside the profile (editor, relative's profile) was closed. */
    private boolean editorClosed() {
        // A count of 0 means nothing is pushed on top of the profile fragment.
        return ((FragmentActivity) app.current).getSupportFragmentManager().findFragmentById(R.id.profile_container)
                .getChildFragmentManager().getBackStackEntryCount() == 0;
    }

    /** Menu tab → the banner with the user's name. */
    private Activity openMyProfile() {
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        app.clickText("Carlos Gómez");
        return app.follow();
    }

    /** Own profile → the edit button; returns the profile activity. */
    private Activity openEditor() {
        Activity profile = openMyProfile();
        assertTrue(app.waitForText("DNI 25111444"));
        app.current.findViewById(R.id.edit_profile_ib).performClick();
        assertTrue(app.waitFor(() -> field(app.current.getWindow().getDecorView(), "Nombre") != null, 10000));
        return profile;
    }

    /** The rows of the relatives list of the profile on top (the last one shown). */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        ListView list = topList();
        // With no visible ListView the result is an empty list, not null.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private void tapRow(String title) {
        ListView list = topList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                // Clicks the first row whose title matches; if none matches, the error lists every
                // row.
                list.performItemClick(null, i, i);
                app.idle();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows());
    }

    private ListView topList() {
        List<ListView> lists = new ArrayList<>();
        collect(app.current.getWindow().getDecorView(), ListView.class, lists);
        // Depth-first order puts the most recently added visible list last, and that one is taken
        // as the profile on top.
        return lists.isEmpty() ? null : lists.get(lists.size() - 1);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static View withText(View view, String text) {
        List<android.widget.TextView> texts = new ArrayList<>();
        collect(view, android.widget.TextView.class, texts);
        // Needs an exact whole-text match and returns the first one in depth-first order, or null.
        for (android.widget.TextView t : texts) if (text.equals(t.getText().toString())) return t;
        return null;
    }

    /** The editor's field labelled with the hint. */
    private static EditText field(View screen, String hint) {
        List<TextInputLayout> layouts = new ArrayList<>();
        collect(screen, TextInputLayout.class, layouts);
        for (TextInputLayout layout : layouts) {
            // String.valueOf turns a missing hint into the text "null", so a layout without a hint
            // never matches and causes no exception.
            if (hint.equals(String.valueOf(layout.getHint()))) return layout.getEditText();
        }
        return null;
    }
}
