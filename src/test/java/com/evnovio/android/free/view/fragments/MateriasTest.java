/*
 * Tests the subject entry of the menu tab. An account with subjects sees each one with its
 * division and can open a subject's feed, which takes the subject name as its title. The 25111444
 * account gets no "Materias" entry at all. When the cached "materias" value is removed, tapping
 * the entry shows an error toast and the menu stays on screen.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Menu → Materias (issue 16, job 4). */
@RunWith(RobolectricTestRunner.class)
public class MateriasTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    private void openMenu() {
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        // Tab 3 is the menu. idle() lets it render before its entries are read or tapped.
        app.idle();
    }

    @Test
    public void showsTheSubjectsAndOneOpensItsFeed() {
        app.logIn("30111222", "ana123");
        openMenu();
        app.clickText("Materias");
        // The subject label holds a line break before the division, and it is matched with that
        // break.
        assertTrue(app.waitForText("Matemática 3er Año\n'A'"));
        assertTrue(app.texts().contains("Historia 3er Año\n'A'"));

        app.clickText("Matemática 3er Año\n'A'");
        assertTrue(app.waitForText("Tarea: ejercicios 1 a 10 de la página 32."));
        assertEquals("Matemática", ((AppCompatActivity) app.current).getSupportActionBar().getTitle());
    }

    @Test
    public void aParentHasNoSubjects() {
        app.logIn("25111444", "carlos123");
        openMenu();
        // The "Cursos" entry is checked first so the menu is known to be rendered. That is what
        // makes the missing "Materias" entry meaningful.
        assertTrue(app.texts().contains("Cursos"));
        assertFalse(app.texts().contains("Materias"));
    }

    @Test
    public void withNoSubjectsCachedShowsItsToastAndStaysOnTheMenu() {
        app.logIn("30111222", "ana123");
        SharedPreferences cache = app.current.getSharedPreferences(app.current.getString(R.string.cache_objects), Context.MODE_PRIVATE);
        // Waits until login has written "materias" to the cache before removing it. commit()
        // writes the removal synchronously.
        assertTrue(app.waitFor(() -> cache.contains("materias"), 10000));
        cache.edit().remove("materias").commit();
        openMenu();
        app.clickText("Materias");
        assertEquals("Error al obtener las materias", ShadowToast.getTextOfLatestToast());
        // All three menu entries are still shown, so tapping led nowhere.
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Cursos", "Grupos", "Materias")));
    }
}
