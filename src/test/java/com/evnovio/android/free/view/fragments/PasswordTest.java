/*
 * Covers changing the password from the settings dialog: a successful change after which only the
 * new password logs in, and each validation refusal. openDialog walks the menu to the dialog and
 * returns the latest shown dialog. submit fills its three fields and presses the positive button,
 * so the same dialog object can be submitted again and again while it stays open.
 */
package com.evnovio.android.free.view.fragments;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.LandingActivity;
import com.evnovio.android.free.view.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Changing the password in Configuración (issue 15, job 4). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void anaChangesHerPasswordAndOnlyTheNewOneLogsIn() {
        app.logIn("30111222", "ana123");
        AlertDialog dialog = openDialog();
        submit(dialog, "ana123", "nueva456", "nueva456");
        // The dialog closing is the sign the change was accepted; the toast then confirms it.
        assertTrue(app.waitFor(() -> !dialog.isShowing(), 10000));
        assertEquals("La contraseña fue cambiada", ShadowToast.getTextOfLatestToast());

        // next login: the old password is refused, the new one enters
        app.current.onBackPressed();
        // Back then idle returns to the menu that holds the logout row.
        app.idle();
        app.clickText("Cerrar sesión");
        // Confirms logout through the right button; follow must then land on the landing screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertTrue(app.follow() instanceof LandingActivity);
        // Relaunching and waiting for a known label ensures the login form is shown before the
        // fields are typed into.
        app.launch();
        assertTrue(app.waitForText("Argentina"));
        ((TextView) app.current.findViewById(R.id.login_et_username)).setText("30111222");
        ((TextView) app.current.findViewById(R.id.login_et_password)).setText("ana123");
        app.current.findViewById(R.id.login_btn_login).performClick();
        // The old password must be refused with the error toast, leaving the app on the landing
        // screen, before the new one is tried.
        assertTrue(app.waitFor(() -> "Usuario o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(app.follow() instanceof LandingActivity);
        assertTrue(app.logIn("30111222", "nueva456") instanceof MainActivity);
    }

    @Test
    public void theDialogsFourChecksGiveTheirToastsAndKeepItOpen() {
        app.logIn("30111222", "ana123");
        AlertDialog dialog = openDialog();
        // The order is empty fields, new equal to current, mismatched repeat, then wrong current
        // password; the first three toasts are read right after idle, only the last needs waitFor.
        submit(dialog, "ana123", "", "");
        assertEquals("Debés completar todos los campos", ShadowToast.getTextOfLatestToast());
        submit(dialog, "ana123", "ana123", "ana123");
        assertEquals("La nueva contraseña debe ser distinta de la actual", ShadowToast.getTextOfLatestToast());
        submit(dialog, "ana123", "nueva456", "nueva457");
        assertEquals("La contraseña repetida no coincide", ShadowToast.getTextOfLatestToast());
        submit(dialog, "ana999", "nueva456", "nueva456");
        assertTrue(app.waitFor(() -> "La contraseña actual ingresada es incorrecta".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The dialog stays open after every refusal and user record 1 still stores the old
        // password.
        assertTrue(dialog.isShowing());
        assertEquals("ana123", server.find("users", 1).get("password").getAsString());
    }

    /** Menu → Configuración → "Cambiar contraseña". */
    private AlertDialog openDialog() {
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        app.clickText("Configuración");
        app.clickText("Cambiar contraseña");
        // The cast relies on the latest dialog being the one opened by the last click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void submit(AlertDialog dialog, String actual, String nueva, String repetida) {
        ((TextView) dialog.findViewById(R.id.actual_pass_et)).setText(actual);
        ((TextView) dialog.findViewById(R.id.new_pass_et)).setText(nueva);
        ((TextView) dialog.findViewById(R.id.confirm_new_pass_et)).setText(repetida);
        // idle lets the click's checks and toasts finish before the caller reads them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
    }
}
