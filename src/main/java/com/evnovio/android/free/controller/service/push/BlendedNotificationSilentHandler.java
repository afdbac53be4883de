/*
 * Sees each incoming OneSignal push before it is displayed and returns true to hide it or false to
 * let it show. Chat pushes (those with "mensaje") update an open ChatActivity, the inbox tab, or
 * the tab and per-conversation badge counts in the cache preferences. Command pushes (with
 * "action") refresh the calendar or read receipts and are hidden unless their object id cannot be
 * read. Pushes without either key are shown. The fields jsonResponse and currentActivity are set
 * at the start of each call, and the helper predicates read them, so the helpers only make sense
 * during onNotificationProcessing.
 */
package com.evnovio.android.free.controller.service.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Notificacion;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.BadgeManager;
import com.evnovio.android.free.view.activities.ChatActivity;
import com.evnovio.android.free.view.activities.MainActivity;
import com.evnovio.android.free.view.fragments.CalendarioFragment;
import com.evnovio.android.free.view.fragments.InboxFragment;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONException;
import org.json.JSONObject;

public class BlendedNotificationSilentHandler extends NotificationExtenderService {

    private JSONObject jsonResponse;
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        try {

            this.jsonResponse = receivedResult.payload.additionalData;
            // A push with no additional data is neither a message nor a command: it shows.
            if (this.jsonResponse == null) return false;

            SharedPreferences sharedPref = BlendedApplication.getAppContext().
                    getSharedPreferences(getString(R.string.cache_objects), Context.MODE_PRIVATE);

            // May be null when no activity is current; every check below guards against that.
            this.currentActivity = BlendedApplication.get().getCurrentActivity();

            // Si es una conversacion
            if(isConversation()){
                // The matching conversation is open: the message is appended and shown in the
                // chat. The push is hidden only while the app is in the foreground.
                if(isConversationAndIsOpened()){
                    // Actualizo el mensaje de la conversacion
                    BlendedApplication.appendMessageToConversation(this.jsonResponse.getInt("conversacion"), this.jsonResponse.getInt("mensaje"));
                    // Add new messge to conversation ChatActivity
                    ((ChatActivity)this.currentActivity).chatFragment.update(this.jsonResponse.getInt("mensaje"));
                    // Omitir Notificacion
                    return BlendedApplication.isAppInForeground();
                }else{
                    // Every chat push not shown in its open conversation raises the inbox tab
                    // badge, even when it is later hidden.
                    BadgeManager.incrementTabBadge(BadgeManager.TAB_INBOX);
                    // Per-conversation counts live under "badge_<id>". For example, conversation
                    // 42 with a stored 2 becomes 3.
                    int badges = sharedPref.getInt("badge_"+this.jsonResponse.getInt("conversacion"), 0);
                    badges += 1;
                    sharedPref.edit().putInt("badge_"+this.jsonResponse.getInt("conversacion"), badges).apply();

                    JSONObject currentUserJson = new JSONObject(sharedPref.getString("user", ""));
                    User currentUser = new User(currentUserJson);
                    String currentUserId = currentUser.getId();

                    // The inbox tab is on screen, so the conversation row is updated in place
                    // rather than flagged for a reload.
                    if(isInInbox()){
                        ((MainActivity)this.currentActivity).getInboxTabFragment().updateConversacion(this.jsonResponse.getInt("conversacion"), this.jsonResponse.getInt("mensaje"), currentUserId);
                        this.currentActivity.invalidateOptionsMenu();
                        return BlendedApplication.isAppInForeground();
                    }else{
                        // In every other case the message is cached and the inbox is marked for
                        // reloading. The push is hidden only when a different chat is open and the
                        // app is in the foreground; otherwise it falls through and shows.
                        BlendedApplication.appendMessageToConversation(this.jsonResponse.getInt("conversacion"), this.jsonResponse.getInt("mensaje"));
                        InboxFragment.setLazyRefreshInbox(true);
                        if(isOtherConversacion()){
                            return BlendedApplication.isAppInForeground();
                        }
                    }
                }
            }else{
                if(this.jsonResponse.has("action")) {

                    int actionId;
                    try {
                        // Commands read "action", not "tipo" as the tap handler does. A
                        // non-numeric value becomes -1, which processSilentNotification ignores.
                        actionId = this.jsonResponse.optInt("action", -1);
                        int objectId;
                        if(!this.jsonResponse.has("objeto")){
                            objectId = this.jsonResponse.getJSONObject("data").getInt("objeto");
                        }else{
                            // An explicit JSON null id becomes 0, which both read-receipt handlers
                            // treat as nothing to do.
                            objectId = this.jsonResponse.isNull("objeto") ? 0 : this.jsonResponse.getInt("objeto");
                        }

                        processSilentNotification(actionId, objectId);

                    } catch (JSONException e) {
                        Log.e("BLD", e.getMessage(), e);
                        return false;
                    }

                    // Command pushes carry no content for the user, so they are never displayed.
                    return  true;
                }
            }

        } catch (JSONException e) {
            Log.e("BLD", "Push notification received with error: " + e.getMessage());
        }

        return false;
    }

    /**
     * True only when the foreground activity is MainActivity with its inbox tab selected.
     */
    private boolean isInInbox(){
        return BlendedApplication.isAppInForeground() &&
                this.currentActivity != null &&
                this.currentActivity.getClass().equals(MainActivity.class) &&
                ((MainActivity)this.currentActivity).getCurrentFragment().equals("InboxFragment");
    }

    /**
     * True when a ChatActivity is current but shows a conversation other than this push's. It does
     * not check whether the app is in the foreground.
     */
    private boolean isOtherConversacion() throws JSONException {
        return this.currentActivity != null &&
                this.currentActivity.getClass().equals(ChatActivity.class) &&
                ((ChatActivity)this.currentActivity).chatFragment.getConversacion().getId() != this.jsonResponse.getInt("conversacion");
    }

    /**
     * An open chat for this conversation marks it as seen. In all non-zero cases the inbox is
     * flagged to reload.
     */
    private void handleUpdateConversationSeen(int conversationId, int notificationType){

        if(conversationId == 0) return;

        Activity mainActivity = BlendedApplication.get().getCurrentActivity();

        if(mainActivity != null && mainActivity.getClass().equals(ChatActivity.class))
        {
            if((((ChatActivity)mainActivity).chatFragment.getConversacion().getId() == conversationId)){
                // La conversacion esta abierta: actualizo el visto
                ((ChatActivity)mainActivity).chatFragment.updateConversationSeen(conversationId);
                InboxFragment.setLazyRefreshInbox(true);
            }else{
                InboxFragment.setLazyRefreshInbox(true);
            }
        }else{
            InboxFragment.setLazyRefreshInbox(true);
        }
    }

    /**
     * Updates the message's seen state only when a ChatActivity is current. Otherwise the receipt
     * is dropped.
     */
    private void handleUpdateMessageSeen(int messageId, int notificationType){

        if(messageId == 0) return;

        Activity mainActivity = BlendedApplication.get().getCurrentActivity();

        if(mainActivity != null && mainActivity.getClass().equals(ChatActivity.class))
        {
            ((ChatActivity)mainActivity).chatFragment.updateMessage(messageId);
        }

    }

    /**
     * Unlisted action numbers do nothing, yet the push is still hidden by the caller.
     */
    private void processSilentNotification(int actionType, int objectId){
        switch (actionType){
            case 3: // Le avisa a un docente que hubo actualiazcion en el calendario
                CalendarioFragment.lazyRefreshEventos();
                break;
            case Notificacion.BC_NOTIFICATION_ACTION_CONVREAD: // El docente o admin de institucion recibe broadcast de leido de un usuarion
                handleUpdateConversationSeen(objectId, actionType);
            break;
            case Notificacion.BC_NOTIFICATION_ACTION_MESSAGEREAD: // A los docentes/admins les aparece el visto del batch de notificaciones y se envia un broadcast
                handleUpdateMessageSeen(objectId, actionType);
            break;
        }
    }

    /**
     * True when the current activity is a ChatActivity showing the conversation named by the push.
     */
    private boolean isConversationAndIsOpened() throws JSONException {
        return this.jsonResponse.has("mensaje")
                && this.currentActivity != null
                && this.currentActivity.getClass().equals(ChatActivity.class)
                && ((ChatActivity)this.currentActivity)
                .chatFragment.getConversacion()
                .getId() == this.jsonResponse.getInt("conversacion");
    }

    private boolean isConversation() {
        return this.jsonResponse.has("mensaje");
    }

}
