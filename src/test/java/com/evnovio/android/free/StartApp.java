package com.evnovio.android.free;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): the stand-in server, the app pointed at it, its launcher activity under
 * Robolectric followed to the first screen, a screenshot of it and the texts shown.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is started before the app, so the app's first requests find it.
        System.out.println("Stand-in server: " + AppDriver.server().root());
        AppDriver app = new AppDriver();
        Activity first = app.launch();
        // The extra idle lets answers and images that arrive after launch be drawn in the
        // screenshot.
        app.idle();
        File screenshot = app.screenshot("start");
        System.out.println("First screen: " + first.getClass().getSimpleName());
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
        System.out.println("Texts shown:");
        app.texts().forEach(t -> System.out.println("  " + t));
    }
}
