/*
 * Checks that the notification settings screen shows each switch as the server's stored flags say,
 * and that toggling one is written to the server and survives reopening the screen. The test logs
 * in, opens the screen through openSettings, reads switch states with switchOn and reads the
 * stored flags with flags. Every view lookup goes through app.current, so it acts on whichever
 * activity the driver holds at that moment.
 */
package com.evnovio.android.free.view.fragments;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Menu → Configuración: the notification switches, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void server() throws Exception {
        // Runs before each test, so server refers to the instance the driver returns for that
        // test.
        server = AppDriver.server();
    }

    @Test
    public void showsTheSwitchesAsTheServerKeepsThemAndStoresEachChange() {
        app.logIn("25111444", "carlos123");
        openSettings();
        // Carlos has turned event notifications off
        assertTrue(app.waitFor(() -> switchOn(R.id.switch1), 10000));
        assertTrue(switchOn(R.id.switch2) && switchOn(R.id.switch3) && switchOn(R.id.switch4));
        assertFalse(switchOn(R.id.switch5));

        app.current.findViewById(R.id.switch2).performClick();
        // Switch 2 drives the "like" flag; the next checks confirm the click changed only that
        // flag, with event still off and post and message still on.
        assertTrue(app.waitFor(() -> !flags().get("like").getAsBoolean(), 5000));
        assertFalse(flags().get("event").getAsBoolean());
        assertTrue(flags().get("post").getAsBoolean() && flags().get("message").getAsBoolean());

        // Leaving and reopening rebuilds the screen from the server, so switch 2 staying off shows
        // the change was stored rather than only kept in the view.
        app.current.onBackPressed();
        app.idle();
        openSettings();
        assertTrue(app.waitFor(() -> switchOn(R.id.switch1), 10000));
        assertFalse(switchOn(R.id.switch2));
        assertFalse(switchOn(R.id.switch5));
        assertTrue(switchOn(R.id.switch3) && switchOn(R.id.switch4));
    }

    private void openSettings() {
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        assertTrue(app.waitForText("Configuración"));
        ViewGroup rows = app.current.findViewById(R.id.help_fragment_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.text_item_tv);
            if (text.getText().toString().equals("Configuración")) rows.getChildAt(i).performClick();
        }
        assertTrue(app.waitForText("Nuevas publicaciones"));
    }

    private boolean switchOn(int id) {
        return ((SwitchCompat) app.current.findViewById(id)).isChecked();
    }

    private JsonObject flags() {
        // Reads user record 3 from the server on each call, so each check sees the latest write.
        return server.find("users", 3).getAsJsonObject("notificaciones");
    }
}
