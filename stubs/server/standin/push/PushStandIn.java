package standin.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.onesignal.GcmBroadcastReceiver;
import com.onesignal.NotificationOpenedReceiver;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the push service, which cannot be reached here (OneSignal's servers and the Google
 * delivery that hands a push to the device). It hands a push to the real OneSignal library the way
 * the device does, so that OneSignal calls the app's own handlers:
 * <ul>
 * <li>{@link #deliver}: the GCM broadcast that OneSignal's GcmBroadcastReceiver reads (extra
 * "custom" with the notification id "i" and the additional data "a", plus "title", "alert" and a
 * high priority "pri"), then, as the system would, the start of the service OneSignal asks for: the
 * app's NotificationExtenderService (BlendedNotificationSilentHandler). OneSignal shows the
 * notification unless that service suppresses it, and calls the app's NotificationReceivedHandler.
 * <li>{@link #tap}: as the system does for a tap on a shown notification, the notification is
 * removed (it is auto-cancel) and the intent of its content PendingIntent goes to OneSignal's open
 * processing (NotificationOpenedReceiver). The test
 * application withholds OneSignal's privacy consent (it keeps OneSignal off the network), and
 * OneSignal.handleNotificationOpen stops at that check; the stand-in then does what that method does
 * next, with OneSignal's own methods: it builds the OSNotificationOpenResult and fires the app's
 * NotificationOpenedHandler.
 * </ul>
 */
public final class PushStandIn {
    private PushStandIn() {
    }

    /**
     * Delivers a push with this title, text and additional data and waits until the app's service
     * has handled it; returns the notification shown in the tray, or null if the app suppressed it.
     */
    public static Notification deliver(String title, String text, JSONObject data) {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        try {
            Bundle extras = new Bundle();
            // Each call makes up a fresh random UUID for the notification id, unlike a real push,
            // whose id comes from OneSignal's servers.
            extras.putString("custom", new JSONObject().put("i", UUID.randomUUID().toString()).put("a", data).toString());
            extras.putString("title", title);
            extras.putString("alert", text);
            // Every push is sent at high priority here, whereas a real OneSignal push carries the
            // priority chosen when it was sent.
            extras.putString("pri", "10");
            new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

        Intent start = shadowOf(app).getNextStartedService();
        if (start == null) throw new IllegalStateException("OneSignal started no service for the push");
        ServiceController<? extends Service> service;
        try {
            service = Robolectric.buildService(Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the push was not handled");
            idle(20);
        }
        idle(100);
        service.destroy();

        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            if (!before.contains(shown)) return shown;
        }
        return null;
    }

    /** Taps a notification shown in the tray. */
    public static void tap(Notification notification) {
        Application app = RuntimeEnvironment.getApplication();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app.getSystemService(NotificationManager.class).cancel(opened.getIntExtra("androidNotificationId", 0));
        }
        new NotificationOpenedReceiver().onReceive(app, opened);
        if (OneSignal.requiresUserPrivacyConsent()) {
            try {
                JSONArray data = new JSONArray().put(new JSONObject(opened.getStringExtra("onesignalData")));
                Method result = OneSignal.class.getDeclaredMethod("generateOsNotificationOpenResult", JSONArray.class, boolean.class, boolean.class);
                result.setAccessible(true);
                Object openResult = result.invoke(null, data, true, false);
                Method fire = OneSignal.class.getDeclaredMethod("fireNotificationOpenedHandler", openResult.getClass());
                fire.setAccessible(true);
                fire.invoke(null, openResult);
            } catch (ReflectiveOperationException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        idle(100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
