/*
 * Checks that the receiver the manifest registers for network changes runs. The test launches the
 * app, makes the shadow ConnectivityManager report a connected Wi-Fi network, and sends the
 * connectivity broadcast. It then looks for "WIFI" among the messages logged under the tag
 * "NetworkChange".
 */
package com.evnovio.android.free.controller.service.push;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evnovio.android.free.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receiver the manifest registers for network changes. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionChangeTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        // Loads the server's seed data before each test, so the launched app has a server to call.
        AppDriver.server();
    }

    @Test
    public void runsWhenTheNetworkChanges() {
        app.launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.current.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name directly, so getTypeName() returns "WIFI", the text the assertion
        // looks for in the log.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);

        app.current.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so it must be run before the log is read.
        app.idle();
        assertTrue(ShadowLog.getLogsForTag("NetworkChange").stream().anyMatch(log -> "WIFI".equals(log.msg)));
    }
}
