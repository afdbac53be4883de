/*
 * Runs one authorization from start to end for a logged-in parent. It shows among the feed posts
 * and appears in the list. Approving first requires a stored signature, drawn on the signature
 * screen. After approval the PDF downloads once storage permission is granted, and the approval
 * can then be withdrawn. Each step is checked in the UI and the toast, and most steps also against
 * the server's `firmas` and `autorizaciones` data or the downloaded file. The steps must run in
 * this order, since approving depends on the saved signature and withdrawing on the approval.
 * `main` is kept as the activity that receives the permission result and that `back` returns to.
 */
package com.evnovio.android.free.view.fragments;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.FirmaDigitalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Authorizations: list, feed cards, signing, approving, the PDF, withdrawing (issue 15, job 6). */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationsTest {
    /**
     * The authorization's full description; clicking it opens its detail from the list.
     */
    private static final String CAMPAMENTO = "Campamento de tres días en Sierra de la Ventana, con salida el 20 de septiembre.";

    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void carlosSignsApprovesDownloadsAndWithdrawsAnAuthorization() throws Exception {
        // Keeps the main activity: the permission request is made and answered on it, and
        // `app.back(main)` returns to it.
        Activity main = app.logIn("25111444", "carlos123");
        // the feed shows the authorizations among the posts
        RecyclerView feed = find(app.current.getWindow().getDecorView(), RecyclerView.class);
        // Scrolls the feed by 500 px at most 10 times until the authorization's title appears, so
        // it is found even when it sits below the first posts.
        for (int i = 0; i < 10 && !app.texts().contains("Campamento de primavera"); i++) {
            feed.scrollBy(0, 500);
            app.idle();
        }
        assertTrue(app.texts().contains("Campamento de primavera"));

        openList();
        // The list shows an expired authorization next to a pending one, each with its status
        // label.
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Salida al museo", "Vencida", "Campamento de primavera", "Pendiente")));
        app.clickText(CAMPAMENTO);
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Fecha límite", "domingo 15 de septiembre", "Autorizar", "Descargar")));

        // no signature stored yet: the signature screen opens; Carlos draws and saves his
        app.clickText("Autorizar");
        // With no signature stored, "Autorizar" leads to the signature screen; `follow()` is
        // polled because that screen opens asynchronously.
        assertTrue(app.waitFor(() -> app.follow() instanceof FirmaDigitalActivity, 10000));
        View pad = app.current.findViewById(R.id.firma_view);
        // The three events share one down time `t`, with event times 10 ms and 20 ms later, and
        // draw a stroke from (20,20) through (80,60) to (120,40), so the pad has something to
        // save.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 40, 0));
        app.clickText("Guardar firma");
        Activity firma = app.current;
        // The signature screen finishing is the sign that the save completed.
        assertTrue(app.waitFor(firma::isFinishing, 10000));
        assertEquals("Su firma ha sido registrada exitosamente!", ShadowToast.getTextOfLatestToast());
        // The saved signature is stored in `firmas` under the key "3".
        assertTrue(server.db.getAsJsonObject("firmas").has("3"));
        app.back(main);

        // now the approval goes through
        app.clickText("Autorizar");
        assertTrue(app.waitFor(() -> app.texts().contains("Desautorizar"), 10000));
        assertEquals("Autorizacion firmada", ShadowToast.getTextOfLatestToast());
        // Approval is recorded under the same key "3" in authorization 501's `aprobaciones`.
        assertTrue(server.find("autorizaciones", 501).getAsJsonObject("aprobaciones").has("3"));

        // the PDF, once the storage permission is given
        app.clickText("Descargar");
        // The download first asks for permission; the test waits until a request is recorded on
        // `main`.
        assertTrue(app.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null, 10000));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Grants the permissions in the shadow app, then delivers the result by hand; each 0 is
        // `PackageManager.PERMISSION_GRANTED`, one for each of the two entries given.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        assertTrue(app.waitFor(() -> "Autorizacion descargada exitosamente".equals(ShadowToast.getTextOfLatestToast()), 10000));
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Autorizacion Campamento de primavera.pdf");
        // ISO-8859-1 maps each byte to one character, so the file's first four bytes can be
        // compared to the PDF header as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // the list shows it approved, and its detail withdraws the approval
        app.current.onBackPressed();
        app.current.onBackPressed();
        app.idle();
        openList();
        assertTrue(app.texts().contains("Autorizada"));
        app.clickText(CAMPAMENTO);
        app.clickText("Desautorizar");
        assertTrue(app.waitFor(() -> "Autorizacion desautorizada".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(app.texts().contains("Autorizar"));
        // Withdrawing removes the key "3" from `aprobaciones` again.
        assertFalse(server.find("autorizaciones", 501).getAsJsonObject("aprobaciones").has("3"));
    }

    /** Menu → Autorizaciones. */
    private void openList() {
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        app.clickText("Autorizaciones");
        // Waiting for a known title ensures the list has loaded before callers read or click it.
        assertTrue(app.waitForText("Campamento de primavera"));
    }

    /**
     * Depth-first search that returns the view itself or the first matching descendant in child
     * order. Any view that is not VISIBLE (INVISIBLE or GONE) is skipped together with its whole
     * subtree, and null is returned when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
