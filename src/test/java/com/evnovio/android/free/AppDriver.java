package com.evnovio.android.free;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as its user does, under Robolectric, against the stand-in server: starts the
 * launcher, follows the activities it opens, waits for the asynchronous calls, reads the screen.
 */
public class AppDriver {
    /**
     * Static so that one server serves every test in the run.
     */
    private static StandInServer server;
    public Activity current;

    /** The stand-in server (one per run), with its seed data loaded anew. */
    public static StandInServer server() throws Exception {
        // Started only on the first call. Later calls reuse it and reload its seed data, so each
        // test starts from the same tables.
        if (server == null) server = StandInServer.start(0);
        server.load();
        return server;
    }

    /** Starts the manifest's launcher activity and follows it to the first screen. */
    public Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher activity is the entry point, so tests start wherever the app
        // does.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        try {
            // setup() takes the activity through create, start and resume to visible, as the
            // system would.
            current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // start and follow call each other, so a chain of activities started on launch is followed
        // to its end.
        return follow();
    }

    /** Opens each activity that the current one starts, until one starts no other. */
    public Activity follow() {
        // Lets pending work post its startActivity calls before the first check.
        idle();
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            Activity previous = current;
            start(next);
            // Stops if starting left the same activity current, so the loop cannot spin on it.
            if (current == previous) break;
        }
        return current;
    }

    /** Runs the main looper (and lets the server and the image threads answer) for a while. */
    public void idle() {
        // With a condition that never holds, this is a fixed 300 ms of looper runs.
        waitFor(() -> false, 300);
    }

    /** Runs the main looper until the condition holds or the timeout passes; returns the condition. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each pass runs all due main-thread tasks, so callbacks posted by other threads are
            // handled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // The timeout is checked after the condition, so the condition is always tried at
            // least once, even with 0 ms.
            if (System.currentTimeMillis() > end) return false;
            try {
                // Short sleeps give the server and image threads time to answer between looper
                // runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }

    public boolean waitForText(String text) {
        // This is a substring match, so a name inside a longer line also counts. It waits up to 10
        // s.
        return waitFor(() -> texts().stream().anyMatch(t -> t.contains(text)), 10000);
    }

    /** The texts shown on the current screen, in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Views that are not visible are skipped, along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty field shows its hint, so the hint counts as the shown text.
            if (text != null && text.length() > 0) texts.add(text.toString());
            else if (hint != null && hint.length() > 0) texts.add(hint.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** From the launcher, logs in on the login screen (country as shown) and waits for the home screen. */
    public Activity logIn(String user, String password) {
        launch();
        // The login screen is recognised by this country name being shown.
        if (!waitForText("Argentina")) throw new AssertionError("no login screen: " + texts());
        ((android.widget.EditText) current.findViewById(R.id.login_et_username)).setText(user);
        ((android.widget.EditText) current.findViewById(R.id.login_et_password)).setText(password);
        current.findViewById(R.id.login_btn_login).performClick();
        // Calling follow() inside the condition picks up the home activity once the login answer
        // starts it.
        if (!waitFor(() -> follow() instanceof com.evnovio.android.free.view.activities.MainActivity, 20000)) {
            throw new AssertionError("no home screen after logging in: " + texts());
        }
        settle();
        return current;
    }

    /** Waits until the app has made no request to the server for a while and its answers are shown. */
    public void settle() {
        // Quiet means no request is in flight and the last answer is over 500 ms old, so requests
        // triggered by earlier answers have had time to start.
        waitFor(() -> server.inFlight.get() == 0 && System.currentTimeMillis() - server.lastAnswer > 500, 15000);
    }

    /** Taps the shown text (or the nearest tappable view holding it), e.g. a menu row or a button. */
    public void clickText(String text) {
        View view = findText(current.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("\"" + text + "\" not shown: " + texts());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Taps the row of a list or grid (e.g. a calendar day or a picker row) that shows this text. */
    public void clickItem(String text) {
        View view = findText(current.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("\"" + text + "\" not shown: " + texts());
        while (!(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // This is an exact match, unlike waitForText. The first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Goes back from the current activity, which has finished, to the one the user left for it:
     * hands that one the result if it asked for one, and pauses and resumes it as the system does.
     */
    public Activity back(Activity previous) {
        org.robolectric.shadows.ShadowActivity finished = shadowOf(current);
        // A result is passed back only if the finished activity set one.
        if (finished.getResultIntent() != null) {
            shadowOf(previous).receiveResult(current.getIntent(), finished.getResultCode(), finished.getResultIntent());
        }
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pausing then resuming runs the code the previous activity has in those callbacks, as
        // when it returns to the front.
        instrumentation.callActivityOnPause(previous);
        instrumentation.callActivityOnResume(previous);
        current = previous;
        idle();
        return current;
    }

    /**
     * Pulls the list of this SwipeRefreshLayout id down, as a finger does. Robolectric steps the
     * spinner's animation but does not tell its view that it ended, and the refresh starts at that
     * end: so it is told.
     */
    public void pullToRefresh(int layoutId) throws ReflectiveOperationException {
        android.support.v4.widget.SwipeRefreshLayout layout = current.findViewById(layoutId);
        long t = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The drag starts at the top edge and moves down 10 px per event, to the layout's full
        // height.
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 0, 0));
        for (int y = 10; y <= layout.getHeight(); y += 10) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, layout.getHeight(), 0));
        // View.onAnimationEnd is protected, so it is reached through reflection.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The spinner view is matched by its simple class name, so no reference to its class
            // is needed.
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(layout.getChildAt(i));
        }
        idle();
    }

    /** The texts of the topmost dialog still showing (an alert, a picker, a confirmation); none: empty. */
    public List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        if (dialog() != null) collect(dialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static android.app.Dialog dialog() {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Searches from the last shown and skips dialogs that have since been dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Taps the shown text (or the nearest tappable view holding it) in the topmost dialog. */
    public void clickDialogText(String text) {
        View view = dialog() == null ? null : findText(dialog().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("\"" + text + "\" not in the dialog: " + dialogTexts());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Draws the current screen into a PNG file. */
    public File screenshot(String name) throws Exception {
        View root = current.getWindow().getDecorView();
        // Uses at least 1x1, because createBitmap rejects a zero width or height, as a root has
        // before its first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, for example target/start.png.
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The device's pictures, as the MediaStore lists them: the PNG files in the cache folder. */
    public static class DevicePictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the DATA column, the file path, is returned, whatever projection, selection or
            // order is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            File[] files = getContext().getCacheDir().listFiles((dir, name) -> name.endsWith(".png"));
            // Sorted by path, so every query lists the pictures in the same order.
            Arrays.sort(files);
            for (File file : files) cursor.addRow(new Object[]{file.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: insert, delete and update change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
