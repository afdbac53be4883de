package com.evnovio.android.free.view.fragments;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search from the toolbar (issue 16, job 1). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    /** Types into the expanded search box; the search runs 300 ms after the last keystroke. */
    private void type(String text) {
        SearchView box = searchBox(app.current.getWindow().getDecorView());
        box.setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    private static SearchView searchBox(View view) {
        if (view instanceof SearchView && view.isShown()) return (SearchView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchBox(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void findsACourseThatOpensItsFeedAndAPersonThatOpensTheProfile() {
        app.logIn("30111222", "ana123");
        shadowOf(app.current).clickMenuItem(R.id.action_search);
        app.idle();
        type("3er");
        assertTrue(app.waitForText("Colegio Norte"));
        assertTrue(app.texts().containsAll(Arrays.asList("Cursos", "3er Año", "Colegio Norte")));
        app.clickText("3er Año");
        assertTrue(app.waitForText("Mañana traer el libro de Matemática."));
        assertEquals("3er Año", ((AppCompatActivity) app.current).getSupportActionBar().getTitle());
        assertEquals(null, searchBox(app.current.getWindow().getDecorView()));

        app.current.onBackPressed(); // to the results
        app.current.onBackPressed(); // to the feed
        app.idle();
        shadowOf(app.current).clickMenuItem(R.id.action_search);
        app.idle();
        type("carl");
        assertTrue(app.waitForText("Carlos Gómez"));
        assertTrue(app.texts().contains("Personas"));
        app.clickText("Carlos Gómez");
        app.follow();
        assertTrue(app.waitForText("DNI 25111444"));
    }

    @Test
    public void showsTheNotFoundStateWhenNothingMatches() {
        app.logIn("30111222", "ana123");
        shadowOf(app.current).clickMenuItem(R.id.action_search);
        app.idle();
        type("zzz");
        assertTrue(app.waitForText("No se encontraron resultados"));
    }
}
