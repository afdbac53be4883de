/*
 * Checks that the menu tab's course list shows only the logged-in user's courses, and that tapping
 * one opens that course's feed with the course name as the action bar title. Before each test,
 * AppDriver.server() gives the app a freshly prepared server.
 */
package com.evnovio.android.free.view.fragments;

import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Menu → Cursos (issue 16, job 2). */
@RunWith(RobolectricTestRunner.class)
public class CursosTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void showsTheUsersCoursesAndOneOpensItsFeed() {
        app.logIn("30111222", "ana123");
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        // Tab 3 is the menu tab. idle() lets the menu render before the "Cursos" entry is looked
        // up.
        app.idle();
        app.clickText("Cursos");
        assertTrue(app.waitForText("3er Año 'B'"));
        assertTrue(app.texts().contains("3er Año 'A'"));
        // Coro is a group (see GruposTest), so no course entry may contain that name.
        assertFalse(app.texts().stream().anyMatch(t -> t.contains("Coro")));

        app.clickText("3er Año 'A'");
        assertTrue(app.waitForText("Mañana traer el libro de Matemática."));
        assertEquals("3er Año 'A'", ((AppCompatActivity) app.current).getSupportActionBar().getTitle());
    }
}
