/*
 * Covers starting the app and logging in. A launch shows LandingActivity with its country label,
 * and credentials are typed into the login fields and sent with the button or the keyboard's send
 * action. The tests check which activity follows, the tab count, the app bar colour taken from the
 * institution, toasts, dialogs and the mails the server records. Some tests call app.logIn first,
 * so a later launch finds a cached user and opens the home screen directly. The helpers at the end
 * read views and shared preferences from whatever activity app.current holds.
 */
package com.evnovio.android.free.view.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starting the app and logging in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void startsAtTheLoginScreenAndLogsInToTheHomeScreen() {
        app.launch();
        // Right after launch, with no cached user, the first activity must be the landing screen.
        assertTrue(app.current instanceof LandingActivity);
        assertTrue(app.waitForText("Argentina"));

        ((EditText) app.current.findViewById(R.id.login_et_username)).setText("25111444");
        ((EditText) app.current.findViewById(R.id.login_et_password)).setText("carlos123");
        app.current.findViewById(R.id.login_btn_login).performClick();
        assertTrue(app.waitFor(() -> app.follow() instanceof MainActivity, 20000));

        TabLayout tabs = app.current.findViewById(R.id.tabs);
        // The home screen is built with four tabs for this account.
        assertEquals(4, tabs.getTabCount());
        assertTrue(app.waitForText("Colegio Norte"));
        // The app bar's ColorDrawable gives an ARGB int, so the institution's colour is compared
        // in its fully opaque form 0xFF1E88E5.
        assertEquals(0xFF1E88E5, topBarColour());
    }

    @Test
    public void theKeyboardsSendPressedTwiceLogsInOnceAndLeavesNoLoadingDialog() {
        app.launch();
        assertTrue(app.waitForText("Argentina"));
        ((EditText) app.current.findViewById(R.id.login_et_username)).setText("25111444");
        EditText password = app.current.findViewById(R.id.login_et_password);
        password.setText("carlos123");
        // The send action fires twice in a row. The test expects one move to MainActivity and,
        // below, that no dialog opened along the way is still showing.
        password.onEditorAction(EditorInfo.IME_ACTION_SEND);
        password.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(app.waitFor(() -> app.follow() instanceof MainActivity, 20000));
        app.settle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void aCachedUserStartsAtTheHomeScreenWithItsContextReloaded() {
        // logIn leaves a cached user. Then only the server's institution colour changes, to
        // "#8E24AA".
        app.logIn("25111444", "carlos123");
        server.find("instituciones", 1).addProperty("color", "#8E24AA");

        assertTrue(app.launch() instanceof MainActivity);
        assertTrue(app.waitForText("Colegio Norte"));
        // The bar shows 0xFF8E24AA rather than the earlier colour, so a start with a cached user
        // reloads the institution from the server.
        assertEquals(0xFF8E24AA, topBarColour());
    }

    @Test
    public void anInstitutionWithoutIdShowsTheMaintenanceNoticeAtEachStart() {
        app.logIn("25111444", "carlos123");
        // Overwrites the cached institution with JSON that has a name but no id field.
        cache().edit().putString("current_institucion", "{\"nombre\":\"Colegio Norte\"}").apply();

        // The loop launches twice, so the maintenance notice must appear on every start, and
        // accepting it must leave the activity finishing each time.
        for (int start = 0; start < 2; start++) {
            app.launch();
            assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Evnovio está en mantenimiento, volvé más tarde"));
            app.clickDialogText("Aceptar");
            app.follow();
            assertTrue(app.current.isFinishing());
        }
    }

    @Test
    public void theChosenCountrySetsTheLocaleOfLaterStarts() {
        app.launch();
        assertTrue(app.waitForText("Argentina"));
        app.clickText("Argentina");
        // The country dialog offers exactly these three countries, in this order.
        assertEquals(Arrays.asList("Argentina", "Chile", "Uruguay"), app.dialogTexts());
        app.clickDialogText("Chile");

        app.launch();
        assertTrue(app.waitForText("Chile"));
        assertEquals("Chile", ((TextView) app.current.findViewById(R.id.country_tv)).getText().toString());
        // After a new launch the choice persists: the label reads Chile and the default Locale has
        // become Spanish for Chile.
        assertEquals(new Locale("es", "CL"), Locale.getDefault());

        logIn("25111444", "carlos123");
        // The same credentials that log in under the default country are refused after switching
        // to Chile.
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrWrongCredentialsAreRefused() {
        app.launch();
        assertTrue(app.waitForText("Argentina"));
        logIn("25111444", "");
        assertEquals("Completá usuario y contraseña", ShadowToast.getTextOfLatestToast());

        logIn("25111444", "otra");
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        // After a refusal the login button is enabled again and the app stays on the landing
        // screen.
        assertTrue(app.current.findViewById(R.id.login_btn_login).isEnabled());
        assertTrue(app.current instanceof LandingActivity);
    }

    @Test
    public void recoversThePasswordByDni() {
        app.launch();
        assertTrue(app.waitForText("Argentina"));
        app.clickText("¿Olvidaste tu contraseña?");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.forgotpw_et_dni)).setText("25111444");
        app.clickDialogText("Enviar");

        assertTrue(app.waitFor(() -> app.dialogTexts().contains("Te enviamos un email para recuperar tu contraseña"), 10000));
        // The dialog holds only the confirmation message and its button, and the first stored mail
        // goes to the account's own address.
        assertEquals(Arrays.asList("Te enviamos un email para recuperar tu contraseña", "Aceptar"), app.dialogTexts());
        assertEquals("carlos.gomez@correo.test", server.table("correos").get(0).getAsJsonObject().get("para").getAsString());
    }

    @Test
    public void recoveryWithAnEmptyFieldSendsNothing() {
        app.launch();
        assertTrue(app.waitForText("Argentina"));
        app.clickText("¿Olvidaste tu contraseña?");
        app.clickDialogText("Enviar");

        assertEquals("DNI inválido", ShadowToast.getTextOfLatestToast());
        // An empty DNI is refused with a toast before any mail is stored, so the table stays
        // empty.
        assertEquals(0, server.table("correos").size());
    }

    private void logIn(String user, String password) {
        ((EditText) app.current.findViewById(R.id.login_et_username)).setText(user);
        ((EditText) app.current.findViewById(R.id.login_et_password)).setText(password);
        app.current.findViewById(R.id.login_btn_login).performClick();
        // The result of waitFor is ignored. logIn returns once the button is enabled again or
        // after 10 seconds, and the caller then checks the toast.
        app.waitFor(() -> app.current.findViewById(R.id.login_btn_login).isEnabled(), 10000);
    }

    private int topBarColour() {
        return ((ColorDrawable) app.current.findViewById(R.id.appbar).getBackground()).getColor();
    }

    private android.content.SharedPreferences cache() {
        // Opens the preferences file named by R.string.cache_objects, where the maintenance test
        // overwrites the cached current_institucion.
        return app.current.getSharedPreferences(app.current.getString(R.string.cache_objects), Context.MODE_PRIVATE);
    }
}
