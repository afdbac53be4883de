/*
 * Starts the statistics screen directly with an explicit intent, since nothing in the app starts
 * it, and checks that the screen puts a `StatisticsFragment` in its frame.
 */
package com.evnovio.android.free.view.activities;

import android.content.Intent;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.fragments.StatisticsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** StatisticsActivity, which nothing starts (issue 16). */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @Test
    public void opensWhenStarted() throws Exception {
        // The server must be set up before the activity starts, even though its return value is
        // unused here.
        AppDriver.server();
        AppDriver app = new AppDriver();
        app.start(new Intent(RuntimeEnvironment.getApplication(), StatisticsActivity.class));
        // The fragment is looked up by its container id, `frame_newsfeed`, so this also checks
        // which frame the screen places it in.
        assertTrue(((StatisticsActivity) app.current).getSupportFragmentManager().findFragmentById(R.id.frame_newsfeed) instanceof StatisticsFragment);
    }
}
