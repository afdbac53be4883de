package com.evnovio.android.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as its user does, under Robolectric, against the stand-in server: starts the
 * launcher, follows the activities it opens, waits for the asynchronous calls, reads the screen.
 */
public class AppDriver {
    private static StandInServer server;
    public Activity current;

    /** The stand-in server (one per run), with its seed data loaded anew. */
    public static StandInServer server() throws Exception {
        if (server == null) server = StandInServer.start(0);
        server.load();
        return server;
    }

    /** Starts the manifest's launcher activity and follows it to the first screen. */
    public Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        try {
            current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return follow();
    }

    /** Opens each activity that the current one starts, until one starts no other. */
    public Activity follow() {
        idle();
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            Activity previous = current;
            start(next);
            if (current == previous) break;
        }
        return current;
    }

    /** Runs the main looper (and lets the server and the image threads answer) for a while. */
    public void idle() {
        waitFor(() -> false, 300);
    }

    /** Runs the main looper until the condition holds or the timeout passes; returns the condition. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public boolean waitForText(String text) {
        return waitFor(() -> texts().stream().anyMatch(t -> t.contains(text)), 10000);
    }

    /** The texts shown on the current screen, in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
            else if (hint != null && hint.length() > 0) texts.add(hint.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the current screen into a PNG file. */
    public File screenshot(String name) throws Exception {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
