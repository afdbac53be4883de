package com.evnovio.android.free.view.activities;

import android.support.design.widget.TabLayout;
import android.widget.EditText;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starting the app and logging in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void startsAtTheLoginScreenAndLogsInToTheHomeScreen() {
        app.launch();
        assertTrue(app.current instanceof LandingActivity);
        assertTrue(app.waitForText("Argentina"));

        ((EditText) app.current.findViewById(R.id.login_et_username)).setText("25111444");
        ((EditText) app.current.findViewById(R.id.login_et_password)).setText("carlos123");
        app.current.findViewById(R.id.login_btn_login).performClick();
        assertTrue(app.waitFor(() -> app.follow() instanceof MainActivity, 20000));

        TabLayout tabs = app.current.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertTrue(app.waitForText("Colegio Norte"));
    }
}
