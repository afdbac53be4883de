package com.evnovio.android.free.view.fragments;

import android.support.design.widget.TabLayout;
import android.widget.EditText;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void explore() {
        app.launch();
        assertTrue(app.waitForText("Argentina"));
        ((EditText) app.current.findViewById(R.id.login_et_username)).setText("25111444");
        ((EditText) app.current.findViewById(R.id.login_et_password)).setText("carlos123");
        app.current.findViewById(R.id.login_btn_login).performClick();
        assertTrue(app.waitFor(() -> app.follow() instanceof MainActivity, 20000));
        TabLayout tabs = app.current.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        app.waitForText("Lucía");
        System.out.println("TEXTS " + app.texts());
    }
}
