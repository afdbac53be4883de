package com.evnovio.android.free.controller.service.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.BadgeManager;
import com.evnovio.android.free.view.activities.MainActivity;
import com.evnovio.android.free.view.fragments.CalendarioFragment;
import com.evnovio.android.free.view.fragments.InboxFragment;
import com.evnovio.android.free.view.fragments.NewsFeedFragment;
import com.evnovio.android.free.view.fragments.NotificationsFragment;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reacts to notifications arriving while the app is visible by refreshing lists and badges instead
 * of opening screens.
 */
class BlendedNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

    private final BlendedApplication blendedApplication;
    private SharedPreferences sharedPref;

    public BlendedNotificationReceivedHandler(BlendedApplication blendedApplication) {
        this.blendedApplication = blendedApplication;
    }

    // Only handles notifications received while the app is in the foreground.
    @Override
    public void notificationReceived(OSNotification notification) {

        // Background arrivals are ignored here; they are handled when the user taps.
        if (!BlendedApplication.isAppInForeground()) {
            return;
        }

        JSONObject additionalData = notification.payload.additionalData;
        sharedPref = blendedApplication.getSharedPreferences(
                blendedApplication.getString(R.string.cache_objects), Context.MODE_PRIVATE);

        if(additionalData != null){
            if(additionalData.has("tipo")){
                int actionId = -1;
                try {
                    actionId = additionalData.optInt("tipo", -1);
                    String objectId;
                    // Reads "objeto" the same way as the opened handler, falling back to
                    // "data.objeto"; if neither is present the notification is dropped.
                    if(!additionalData.has("objeto")){
                        objectId = Integer.toString(additionalData.getJSONObject("data").getInt("objeto"));
                    }else{
                        objectId = Integer.toString(additionalData.getInt("objeto"));
                    }
                    showActionNotification(objectId, actionId);
                } catch (JSONException e) {
                    Log.e("BLD", e.getMessage(), e);
                }
            }else if(additionalData.has("mensaje")){
                handleMensajeNotificacion(additionalData);
            }
        }
    }

    /**
     * The fragments and badges are UI state, so the work is posted to the main thread.
     */
    private void showActionNotification(final String objectId, final int actionId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(actionId)
                {
                    case 0: // Admin Inst
                    case 1: //Admin Curso
                    case 2: // Docente Curso
                    case 3: // Docente Materia
                    case 14: // Familia
                        handleNewPostNotification();
                        break;
                    case 20: // Pide que se actialice el calendario
                        // A calendar refresh request (20) does nothing in the foreground, unlike
                        // 4, 25 and 26.
                        break;
                    case 5: // Admin al recibir respuesta
                    case 6: // Docente al recibir respuesta
                        break;
                    case 7: // Actualiza una convesacion al recibir mensaje
                        handleUpdateConversation(objectId);
                        break;
                    case 23: // Trae el resumen semanal del alumno con mejor promedio
                    case 24: // Trae el resumen semanal del alumno con peor promedio
                    case 10: // Trae el resumen semanal del alumno con mejor promedio
                    case 11: // Trae el resumen semanal del alumno con peor promedio
                        // Resumen Semanal
                        refreshWeeklyResume();
                        break;
                    case 4: // recibe un nuevo evento y tiene la app abierta
                    case 25: // Recordatorios de feriado
                    case 26: // New Instalacion event
                        // Nuevo evento y con la app abierta
                        CalendarioFragment.lazyRefreshEventos();
                        addNotificationBadge();
                        break;
                    case 29: // Authorization required
                    case 31: // Authorization on time reminder
                    case 30: // Nueva autorizacion creada
                        // Authorization types reuse the newsfeed badge path.
                        handleNewPostNotification();
                        break;
                }
            }
        });
    }

    private void handleNewsfeedNotification() {
        NewsFeedFragment.lazyRefreshNewsFeed();

        addNotificationBadge();
    }

    private void refreshWeeklyResume() {
        NotificationsFragment.setLazyRefreshNotificaciones(true);
        // Tab index 2 is the notifications tab, matching addNotificationBadge.
        BadgeManager.incrementTabBadge(BadgeManager.TAB_NOTIFICATIONS);
    }

    private void handleNewPostNotification() {
        BadgeManager.showNewsFeedBadge();
        handleNewsfeedNotification();
    }


    /**
     * Posts to the main looper even when already on it, so the runnable always runs later, never
     * inline.
     */
    private void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }


    private void addNotificationBadge() {

        Activity mainActivity = BlendedApplication.get().getCurrentActivity();

        // Appends directly only when MainActivity itself is in front; otherwise the append is
        // deferred and the tab badge counted.
        if(BlendedApplication.isAppInForeground() && (mainActivity != null) && (mainActivity.getClass().equals(MainActivity.class)))
        {
            // vemos si updateamos el fragment o setiamos el lazyrefresh
            ((MainActivity)mainActivity).getFragmentTabNotifications().appendNewNotifications();
        }
        else{
            NotificationsFragment.setLazyAppendNotificaciones(true);
            BadgeManager.incrementTabBadge(BadgeManager.TAB_NOTIFICATIONS);
        }
    }

    // La app se encuentra abierta en MainActivity y actualiza la conversacion
    private void handleUpdateConversation(String objectId) {

        Activity mainActivity = BlendedApplication.get().getCurrentActivity();

        if(BlendedApplication.isAppInForeground() && (mainActivity != null) && (mainActivity.getClass().equals(MainActivity.class))){
            String currentUserId = null;
            try {
                // Reads the cached user; on a parse failure currentUserId stays null and the
                // conversation update is skipped.
                JSONObject currentUserJson = new JSONObject(sharedPref.getString("user", ""));
                User currentUser = new User(currentUserJson);
                currentUserId = currentUser.getId();
            } catch (JSONException e) {
                Log.e("BLD", e.getMessage(), e);
            }

            if(currentUserId != null)
                ((MainActivity)mainActivity).getInboxTabFragment().updateConversacion(Integer.parseInt(objectId), Integer.parseInt(currentUserId));

            mainActivity.invalidateOptionsMenu();
        }
    }

    // El usuario recibe un nuevo mensaje y esta en la app
    private void handleMensajeNotificacion(JSONObject additionalData) {
        try {
            int conversationId = additionalData.getInt("conversacion");
            int  mensajeId = additionalData.getInt("mensaje");

            Activity mainActivity = BlendedApplication.get().getCurrentActivity();

            // Only acts when MainActivity is the current activity; from any other screen nothing
            // is counted.
            if(mainActivity == null || !mainActivity.getClass().equals(MainActivity.class)) return;

            String tab = ((MainActivity)mainActivity).getCurrentFragment();

            // With the inbox open, no badge is added, since the user is already looking at the
            // conversations.
            if(tab.equals("InboxFragment")) {
                return;
            }

            // The tab badge and the per-conversation count ("badge_<id>") were already raised by
            // BlendedNotificationSilentHandler, which sees every push before this handler.

            JSONObject currentUserJson = new JSONObject(sharedPref.getString("user", ""));
            User currentUser = new User(currentUserJson);
            String currentUserId = currentUser.getId();

            ((MainActivity)mainActivity).getInboxTabFragment().updateConversacion(conversationId, mensajeId, currentUserId);
            mainActivity.invalidateOptionsMenu();

            InboxFragment.setLazyRefreshInbox(true);

            // Si el inbox esta visible, lo refresca
            if(((MainActivity)mainActivity).getInboxTabFragment().isVisible()){
                ((MainActivity)mainActivity).getInboxTabFragment().onResume();
            }

        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }

    }

}
