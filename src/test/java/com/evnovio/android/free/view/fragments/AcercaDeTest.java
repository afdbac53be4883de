/*
 * Follows the fourth tab's "Ayuda" entry and checks the help screen. It shows the app version, its
 * help link starts a view intent for a URL, its problem-report link starts a chooser around a mail
 * intent, and its terms link loads the terms URL into a `WebView`. Each click is checked through
 * Robolectric's record of the last started activity or loaded URL, in the order the screen lists
 * them.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menu → Ayuda (issue 16, job 5). */
@RunWith(RobolectricTestRunner.class)
public class AcercaDeTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        // Sets up the server before each test; this test never reads it directly.
        AppDriver.server();
    }

    @Test
    public void showsTheVersionTheLinksAndTheTerms() {
        app.logIn("30111222", "ana123");
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        // Lets the tab switch finish, so that "Ayuda" is on screen before it is clicked.
        app.idle();
        app.clickText("Ayuda");
        assertTrue(app.waitForText("Versión 1.88.149(149)"));

        app.current.findViewById(R.id.ayuda_link_tv).performClick();
        // Pops the next started intent from the shadow's queue, so each link's intent is checked
        // separately.
        Intent help = shadowOf(app.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://support.example", help.getDataString());

        app.current.findViewById(R.id.reportar_problema_tv).performClick();
        Intent chooser = shadowOf(app.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in `EXTRA_INTENT`; only the subject's fixed prefix is
        // checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Error en "));

        app.current.findViewById(R.id.terminos_de_servicio_tv).performClick();
        app.idle();
        WebView terms = app.current.findViewById(R.id.terms_wv);
        // Compares with the `terms_url` string resource rather than a literal, so the check
        // follows that resource.
        assertEquals(app.current.getString(R.string.terms_url), shadowOf(terms).getLastLoadedUrl());
    }
}
