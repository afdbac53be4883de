/*
 * Tests logging out from the menu tab's "Cerrar sesión" entry, which first asks for confirmation.
 * Answering "Sí" removes the cached user and moves to LandingActivity. Answering "No" leaves
 * MainActivity running with no dialog open. Each test then relaunches the app and checks which
 * activity a fresh start opens.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Context;
import android.support.design.widget.TabLayout;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.LandingActivity;
import com.evnovio.android.free.view.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging out from the menu tab. */
@RunWith(RobolectricTestRunner.class)
public class MenuLogoutTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void yesClearsTheCacheAndShowsTheLoginScreen() {
        askToLogOut();
        app.clickDialogText("Sí");

        // After "Sí", the activity the app moves to must be LandingActivity, showing its
        // "Argentina" text.
        assertTrue(app.follow() instanceof LandingActivity);
        assertTrue(app.waitForText("Argentina"));
        // The "user" key in the cache_objects preferences is gone after logging out.
        assertFalse(app.current.getSharedPreferences(app.current.getString(R.string.cache_objects), Context.MODE_PRIVATE).contains("user"));
        // A fresh launch after logging out also opens LandingActivity.
        assertTrue(app.launch() instanceof LandingActivity);
    }

    @Test
    public void noKeepsTheUserIn() {
        askToLogOut();
        app.clickDialogText("No");

        assertTrue(app.follow() instanceof MainActivity);
        // After "No", MainActivity is not finishing, the dialog has closed, and a fresh launch
        // still opens MainActivity.
        assertFalse(app.current.isFinishing());
        assertTrue(app.dialogTexts().isEmpty());
        assertTrue(app.launch() instanceof MainActivity);
    }

    private void askToLogOut() {
        // Logs in and goes to tab 3, the menu, where "Cerrar sesión" is listed.
        app.logIn("25111444", "carlos123");
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        app.clickText("Cerrar sesión");
        // The confirmation question is the first text in the open dialog.
        assertEquals("¿Seguro que querés cerrar sesión?", app.dialogTexts().get(0));
    }
}
