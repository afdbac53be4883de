/*
 * Drives the first-login wizard end to end under Robolectric. Each test logs in from the launcher
 * with an account that has not finished setup, then works through the ViewPager pages by filling
 * fields and clicking buttons through AppDriver. Afterwards it checks toasts, the pager's current
 * page and the user record the server holds. Every helper looks views up in app.current, so they
 * only work once follow() has moved it to the wizard activity. In these tests page 1 is the DNI
 * entry page, page 3 the email page and page 4 the password page.
 */
package com.evnovio.android.free.view.activities;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A parent's first login: the wizard from the login screen to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstLoginTest {
    /**
     * Holds the activity the helpers search in, through its current field; follow() is what moves
     * that field to a newly started activity.
     */
    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void server() throws Exception {
        // Runs before each test, so the server is in place before app.launch() and its tables can
        // be read in the assertions.
        server = AppDriver.server();
    }

    @Test
    public void aParentLinksAChildSetsEmailAndPasswordAndReachesHome() {
        startWizard();
        dni(0).setText("47111888");
        app.current.findViewById(R.id.registrar_hijos_btn).performClick();
        // After the DNI lookup, the confirmation page lists the matching child by name; the test
        // waits for that text before it confirms.
        assertTrue(app.waitForText("Tomás Díaz"));
        app.current.findViewById(R.id.display_hijos_confirmar_btn).performClick();

        // Pages change some time after the click, so the test polls the pager index for up to 10
        // seconds rather than reading it once.
        assertTrue(app.waitFor(() -> page() == 3, 10000));
        // The email field starts filled with the address already stored for the account; the test
        // then replaces it and repeats the new value in the confirmation field.
        assertEquals("laura.diaz@correo.test", text(R.id.old_email_tv));
        text(R.id.old_email_tv, "laura@nuevo.test");
        text(R.id.email_confirm_tv, "laura@nuevo.test");
        app.current.findViewById(R.id.confirmar_mail_btn).performClick();

        assertTrue(app.waitFor(() -> page() == 4, 10000));
        text(R.id.actual_pass_et, "laura123");
        text(R.id.new_pass_et, "laura456");
        text(R.id.confirm_new_pass_et, "laura456");
        app.current.findViewById(R.id.change_password_btn).performClick();
        // follow() is called inside the poll, so each check sees whichever activity has most
        // recently started.
        assertTrue(app.waitFor(() -> app.follow() instanceof MainActivity, 20000));

        // When the wizard is done, user record 6 must have first set to 0, child id 7 as the first
        // entry of hijos, and the new email and password.
        JsonObject laura = server.find("users", 6);
        assertEquals(0, laura.get("first").getAsInt());
        assertEquals(7, laura.getAsJsonArray("hijos").get(0).getAsInt());
        assertEquals("laura@nuevo.test", laura.get("email").getAsString());
        assertEquals("laura456", laura.get("password").getAsString());
    }

    @Test
    public void noDniOrTheSameDniTwiceIsRefused() {
        startWizard();
        app.current.findViewById(R.id.registrar_hijos_btn).performClick();
        // With the only DNI field empty, the register button shows a toast and the wizard stays on
        // that page.
        assertEquals("Ingresá al menos un DNI", ShadowToast.getTextOfLatestToast());

        dni(0).setText("47111888");
        // The add button appends a second field to register_hijo_ll, which dni(1) then reaches.
        app.current.findViewById(R.id.register_new_hijo_btn).performClick();
        dni(1).setText("47111888");
        app.current.findViewById(R.id.registrar_hijos_btn).performClick();
        assertEquals("Ingresaste un DNI más de una vez", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownDniGoesBackOnePage() {
        startWizard();
        dni(0).setText("99999999");
        app.current.findViewById(R.id.registrar_hijos_btn).performClick();

        // The refusal toast appears only after the lookup answers, so it is polled; the pager is
        // then on page 1, the DNI page.
        assertTrue(app.waitFor(() -> "No se encontraron hijos con esos DNI".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, page());
    }

    @Test
    public void differentEmailsAreNotSaved() {
        startWizard();
        dni(0).setText("47111888");
        app.current.findViewById(R.id.registrar_hijos_btn).performClick();
        assertTrue(app.waitForText("Tomás Díaz"));
        app.current.findViewById(R.id.display_hijos_confirmar_btn).performClick();
        assertTrue(app.waitFor(() -> page() == 3, 10000));

        // Only the confirmation field changes, so the two addresses differ; the stored email must
        // still be the original one afterwards.
        text(R.id.email_confirm_tv, "otra@nuevo.test");
        app.current.findViewById(R.id.confirmar_mail_btn).performClick();
        assertEquals("Los emails no coinciden", ShadowToast.getTextOfLatestToast());
        assertEquals("laura.diaz@correo.test", server.find("users", 6).get("email").getAsString());
    }

    /** Laura logs in from the launcher and passes the welcome page. */
    private void startWizard() {
        app.launch();
        // The country label showing "Argentina" is the sign that the landing screen has loaded and
        // its fields can be filled.
        assertTrue(app.waitForText("Argentina"));
        text(R.id.login_et_username, "28111777");
        text(R.id.login_et_password, "laura123");
        app.current.findViewById(R.id.login_btn_login).performClick();
        assertTrue(app.waitFor(() -> app.follow() instanceof FirstLogin, 20000));
        assertTrue(app.texts().contains("¡Bienvenido!"));
        // Clicking "Comenzar" leaves the welcome page and moves the wizard to the DNI page.
        app.clickText("Comenzar");
    }

    private int page() {
        return ((ViewPager) app.current.findViewById(R.id.first_login_pager)).getCurrentItem();
    }

    private EditText dni(int index) {
        // The DNI fields are the children of register_hijo_ll in order, and each one is cast to
        // EditText.
        return (EditText) ((LinearLayout) app.current.findViewById(R.id.register_hijo_ll)).getChildAt(index);
    }

    private String text(int id) {
        // The one-argument overload reads a field's text and the two-argument one below writes it.
        return ((EditText) app.current.findViewById(id)).getText().toString();
    }

    private void text(int id, String value) {
        ((EditText) app.current.findViewById(id)).setText(value);
    }
}
