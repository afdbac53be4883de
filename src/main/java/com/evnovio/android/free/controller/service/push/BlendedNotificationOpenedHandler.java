/*
 * Opens the screen that matches a push notification the user has tapped. The payload carries
 * either a numeric "tipo" with an "objeto" id (at the top level or nested under "data"), or a chat
 * "mensaje" with a "conversacion" id. Some types launch an activity at once with extras such as
 * "notification" and "notification_type". Others first fetch the post, authorization or event from
 * the REST client and launch once the JSON has been parsed on the main thread. Every screen except
 * the browser link is started from the Application context with NEW_TASK | CLEAR_TASK. The
 * shared-preferences handle is set on each open and later read by the event branch.
 */
package com.evnovio.android.free.controller.service.push;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.SimpleDisposable;
import com.evnovio.android.free.model.entities.Communication;
import com.evnovio.android.free.model.entities.Evento;
import com.evnovio.android.free.model.entities.Post;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.BadgeManager;
import com.evnovio.android.free.view.activities.MainActivity;
import com.evnovio.android.free.view.activities.PushNotificationActivity;
import com.evnovio.android.free.view.fragments.InboxFragment;
import com.evnovio.android.free.view.fragments.NewsFeedFragment;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the application object so activities can be started from outside any activity.
 */
class BlendedNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    private final BlendedApplication blendedApplication;
    /**
     * Assigned on every notificationOpened call and read by handleNewEventNotification for the
     * cached "user" JSON, so it stays null until the first notification is opened.
     */
    private SharedPreferences sharedPref;

    public BlendedNotificationOpenedHandler(BlendedApplication blendedApplication) {
        this.blendedApplication = blendedApplication;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

        // The cache file name comes from a string resource, so these are the same preferences the
        // received and silent handlers read.
        sharedPref = blendedApplication.getSharedPreferences(
                blendedApplication.getString(R.string.cache_objects), Context.MODE_PRIVATE);

        if(actionType == OSNotificationAction.ActionType.Opened){
            if(data != null){
                // "tipo" is checked first, so a payload that has both "tipo" and "mensaje" takes
                // the action route and never reaches the chat handler.
                if(data.has("tipo")) {

                    int actionId = -1;
                    try {
                        // A missing or non-numeric "tipo" gives -1, which matches no case in
                        // showActionNotification, so nothing opens.
                        actionId = data.optInt("tipo", -1);
                        String objectId;
                        // For example, {"tipo":4,"data":{"objeto":12}} yields "12". If "objeto" is
                        // in neither place, getJSONObject throws and the catch below drops the
                        // notification.
                        if(!data.has("objeto")){
                            objectId = Integer.toString(data.getJSONObject("data").getInt("objeto"));
                        }else{
                            objectId = Integer.toString(data.getInt("objeto"));
                        }

                        showActionNotification(objectId, actionId);
                    } catch (JSONException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                }else if(data.has("mensaje")){
                    handleMensajeNotificacion(data);
                }
            }
        }
    }

    /**
     * Chooses the handler from the numeric type. Types not listed here (for example 8 or 9) are
     * ignored, and objectId is only used by the post, event, authorization and planilla branches.
     */
    private void showActionNotification(String objectId, int actionId) {

        switch(actionId)
        {
            case 0: // Admin Inst
            case 1: // Admin Curso
            case 2: // Docente Curso
            case 3: // Docente Materia
            case 14: // Familia
                this.handleNewPostNotification(objectId, actionId);
                break;
            case 4: // Nuevo evento
                handleNewEventNotification(objectId);
                break;
            // Conversation types 5 and 6 open nothing when tapped.
            case 5: // Admin conversacion
            case 6: // Docente conversacion
                break;
            case 7: // Familia conversacion
                handleUpdateConversation();
                break;
            // The weekly-report types pass only their type number, so PushNotificationActivity
            // must decide which summary to show.
            case 10: // Trae el resumen semanal del alumno con mejor promedio
            case 11: // Trae el resumen semanal del alumno con peor promedio
            case 23: // Trae el resumen semanal del alumno con mejor promedio
            case 24: // Trae el resumen semanal del alumno con peor promedio
                handleWeeklyReport(actionId);
                break;
            // Types 20, 25 and 26 share the event path with type 4. Each one reaches
            // PushNotificationActivity as type 4.
            case 20: // Pide que se actialice el calendario
                handleNewEventNotification(objectId);
                break;
            case 25:
            case 26:
                handleNewEventNotification(objectId);
                break;
            // Reminder types open MainActivity straight away, without any network fetch.
            case 29: // Authorization required
            case 31: // Authorization on time reminder
                handleAuthReminderNotification(actionId);
                break;
            case 30: // Nueva autorizacion creada
                handleNewAuthorizationNotification(objectId, actionId);
                break;
            case 32: // Nueva Planilla de asistencia cerrada
                // The PDF address is built by joining a fixed prefix, the object id and a fixed
                // file suffix, then handed to the browser.
                String url = "https://storage.example/uploads/prod/" +
                        objectId + "-planilla-boletin-inasistencias.pdf";
                this.handleLinkNotification(url);
                break;
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. If no such app exists, the
     * ActivityNotFoundException is swallowed and the tap does nothing.
     */
    private void handleLinkNotification(String url) {

        if(blendedApplication != null) {
            try {
                // Started from the Application context, which is outside any activity task, so
                // it needs NEW_TASK.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                blendedApplication.startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                // no app available to handle this request
            }
        }
    }

    /**
     * Passes the reminder type to MainActivity as "notification_type" so it can choose the screen
     * itself.
     */
    private void handleAuthReminderNotification(int notification_type){
        if(blendedApplication != null){
            Intent mainActivityIntent = new Intent(blendedApplication, MainActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainActivityIntent.putExtra("notification", true);
            mainActivityIntent.putExtra("notification_type", notification_type);
            blendedApplication.startActivity(mainActivityIntent);
        }
    }

    /**
     * Fetches the authorization for the current user and opens MainActivity with its JSON. Both
     * the current user id and objectId must be numeric strings for the parseInt calls.
     */
    private Disposable handleNewAuthorizationNotification(String objectId, final int notification_type){

        int idUserRemitente = Integer.parseInt(BlendedApplication.getCurrentUser().getId());
        final int idAutorizacion = Integer.parseInt(objectId);

        // The request's result is delivered on the main thread, so startActivity and the badge
        // update below run there.
        return BlendedApiClient.getClient().getAutorizacion(idUserRemitente, idAutorizacion)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseBody>() {
                               @Override
                               public void accept(ResponseBody responseBody) {
                                   try {

                                       String jsonString = responseBody.string();
                                       JSONObject jsonObject = new JSONObject(jsonString);
                                       // If the response has no "autorizacion" object,
                                       // getJSONObject throws. The catch below logs it and no
                                       // screen opens.
                                       JSONObject autorizaciones = jsonObject.getJSONObject("autorizacion");

                                       if(autorizaciones != null && blendedApplication != null){
                                           Intent mainActivityIntent = new Intent(blendedApplication, MainActivity.class);
                                           mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                           // The authorization travels as a JSON string extra, and
                                           // MainActivity has to parse it again.
                                           mainActivityIntent.putExtra("autorizacion", autorizaciones.toString());
                                           mainActivityIntent.putExtra("notification", true);
                                           mainActivityIntent.putExtra("notification_type", notification_type);
                                           blendedApplication.startActivity(mainActivityIntent);
                                       }

                                       // The news-feed badge flag is set after any successful
                                       // parse, even when no activity was started.
                                       BadgeManager.setNewsFeedBadgeRegister(true);

                                   } catch (JSONException | IOException e) {
                                       Log.e("BLD", e.getMessage(), e);
                                       Log.e("BLD", e.getMessage(), e);
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) {
                                   // Network or server errors only get logged; the user sees
                                   // nothing.
                                   Log.e("BLD", throwable.getMessage(), throwable);
                               }
                           }
                );
    }

    /**
     * Opens PushNotificationActivity with only the flag and the type, without fetching anything.
     */
    private void handleWeeklyReport(int notification_type) {

        if(blendedApplication != null){

            Intent pushActivityIntent = new Intent(blendedApplication, PushNotificationActivity.class);
            pushActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pushActivityIntent.putExtra("notification_type", notification_type);
            pushActivityIntent.putExtra("notification", true);

            blendedApplication.startActivity(pushActivityIntent);
        }
    }



    /**
     * Schedules a news-feed refresh first, whatever happens next. It then fetches the post and
     * opens it. When the current user id is empty, no request is made and a placeholder Disposable
     * is returned.
     */
    private Disposable handleNewPostNotification(String objectId, final int notification_type) {

        NewsFeedFragment.lazyRefreshNewsFeed();

        String currentUserId = BlendedApplication.getCurrentUser().getId();

        if(!currentUserId.isEmpty()) {

            int idPost = Integer.parseInt(objectId);
            int currentUserIdInt = Integer.parseInt(currentUserId);

            // The post id comes first and the user id second. The authorization call above orders
            // its arguments differently.
            return BlendedApiClient.getClient().getPost(idPost, currentUserIdInt)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResponseBody>() {
                                   @Override
                                   public void accept(ResponseBody responseBody) {
                                       try {

                                           String jsonString = responseBody.string();
                                           JSONObject jsonObject = new JSONObject(jsonString);
                                           JSONObject postjson = jsonObject.getJSONObject("post");

                                           if (postjson != null) {

                                               // Communication is built from the "post" JSON and
                                               // exposes the division or materia used to find the
                                               // institution.
                                               Post post = new Communication(postjson);
                                               String currentInstitucionId;
                                               String postInstitucionId;

                                               // si es asunto de un curso, obtengo la institucion del curso
                                               if (post.getDivision() != null) {
                                                   postInstitucionId = post.getDivision().getCurso().getInstitucion().getId();

                                               }
                                               // si es asunto con una materia, obtengo la institucion desde la materia
                                               else if (post.getMateria() != null) {
                                                   postInstitucionId = post.getMateria().getDivision().getCurso().getInstitucion().getId();
                                               } else {
                                                   // A post with neither a division nor a materia gets
                                                   // an empty institution id and is judged by the
                                                   // comparison below.
                                                   postInstitucionId = "";
                                               }

                                               currentInstitucionId = BlendedApplication.getCurrentInstitucion().getId();

                                               // The badge and the extra refresh apply only to
                                               // posts of the institution currently selected. For
                                               // example, post institution "7" with current "7"
                                               // raises the badge; with current "9" only the screen
                                               // opens.
                                               if (postInstitucionId.equals(currentInstitucionId)) {
                                                   BadgeManager.setNewsFeedBadgeRegister(true);
                                                   NewsFeedFragment.lazyRefreshNewsFeed();
                                               }

                                               // The post screen opens whether or not the
                                               // institution matched.
                                               if(blendedApplication != null) {
                                                   Intent pushActivityIntent = new Intent(blendedApplication, PushNotificationActivity.class);
                                                   pushActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                   // The raw post JSON is passed as a string, so
                                                   // PushNotificationActivity rebuilds the post from
                                                   // it.
                                                   pushActivityIntent.putExtra("post", postjson.toString());
                                                   pushActivityIntent.putExtra("notification", true);
                                                   pushActivityIntent.putExtra("notification_type", notification_type);

                                                   blendedApplication.startActivity(pushActivityIntent);
                                               }
                                           }

                                       } catch (JSONException | IOException e) {
                                           Log.e("BLD", "Failed to open push: "+ e.getMessage(), e);
                                       }
                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) {
                                       Log.e("BLD", "Failed to open push: "+ throwable.getMessage(), throwable);
                                   }
                               }
                    );
        }else{
            // A placeholder keeps the return value non-null on both paths.
            return new SimpleDisposable();
        }
    }

    /**
     * Fetches an event by id and opens PushNotificationActivity on its date. A null, empty or
     * non-positive id skips the fetch and opens the same screen without a date. Only JSONException
     * is caught here.
     */
    private Disposable handleNewEventNotification(String objectId) {

        // This is returned unchanged whenever no request is made.
        Disposable disposable = new SimpleDisposable();
        int idEvento;

        try {

            // For example, "15" gives 15 and triggers a fetch, while null or "" gives 0 and takes
            // the no-date branch.
            if(objectId != null && objectId.length()>0){
                idEvento = Integer.parseInt(objectId);
            }else{
                idEvento = 0;
            }

            if(idEvento > 0){

                // The user is read from the cached "user" entry, so sharedPref must already have
                // been set by notificationOpened. If the entry is absent or unparseable, the
                // JSONException is caught at the end and nothing opens.
                JSONObject currentUserJson = new JSONObject(sharedPref.getString("user", ""));
                User mCurrentUser = new User(currentUserJson);
                // The cached user's id is sent as the student id of the event request.
                int idAlumno = Integer.parseInt(mCurrentUser.getId());

                disposable = BlendedApiClient.getClient().getEvento(idAlumno, idEvento)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ResponseBody>() {
                                       @Override
                                       public void accept(ResponseBody response) {
                                           try {
                                               if(response == null) return;

                                               JSONObject jsonObject = new JSONObject(response.string());
                                               // A response carrying "error", or lacking "evento",
                                               // ends silently with no screen.
                                               if (!jsonObject.has("error") && jsonObject.has("evento")){

                                                   JSONObject eventoJson = jsonObject.getJSONObject("evento");
                                                   if(eventoJson != null){

                                                       Evento evento = new Evento(eventoJson);
                                                       if(blendedApplication != null) {
                                                           Intent pushActivityIntent = new Intent(blendedApplication, PushNotificationActivity.class);
                                                           pushActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                           pushActivityIntent.putExtra("notification", true);
                                                           // The type is fixed at 4 even when the tap came from
                                                           // types 20, 25 or 26.
                                                           pushActivityIntent.putExtra("notification_type", 4);
                                                           // The event's date lets the receiving screen jump to
                                                           // that day.
                                                           pushActivityIntent.putExtra("event_date", evento.getFecha());

                                                           blendedApplication.startActivity(pushActivityIntent);
                                                       }
                                                   }


                                               }
                                           } catch (JSONException | IOException e) {
                                               Log.e("BLD", e.getMessage(), e);
                                               Log.e("BLD", e.getMessage(), e);
                                           }
                                       }
                                   }, new Consumer<Throwable>() {
                                       @Override
                                       public void accept(Throwable throwable) {
                                           Log.e("BLD", throwable.getMessage(), throwable);
                                       }
                                   }
                        );

            }else{
                // No usable id: the calendar notification screen opens without "event_date".
                if(blendedApplication != null) {
                    Intent pushActivityIntent = new Intent(blendedApplication, PushNotificationActivity.class);
                    pushActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    pushActivityIntent.putExtra("notification", true);
                    pushActivityIntent.putExtra("notification_type", 4);

                    blendedApplication.startActivity(pushActivityIntent);
                }
            }

        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
            Log.e("BLD", e.getMessage(), e);
        }
        // Returns either the live subscription or the placeholder from the start of the method.
        return disposable;
    }

    // El usuario recibe un nuevo mensaje y esta en la app
    private void handleUpdateConversation() {
        // Only marks the inbox for reloading the next time it is shown; no screen opens for type
        // 7.
        InboxFragment.setLazyRefreshInbox(true);
    }

    // El usuario recibe un nuevo mensaje y no esta en la app
    // abra la app luego de ver la notificacion
    private void handleMensajeNotificacion(JSONObject additionalData) {
        try {
            // A chat payload must have an integer "conversacion". Without one, the exception is
            // logged and neither the refresh nor the screen happens.
            int conversationId = additionalData.getInt("conversacion");
            // The flag is set before the chat opens, so the inbox reloads when the user goes back
            // to it.
            InboxFragment.setLazyRefreshInbox(true);
            showChatNotification(conversationId);
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    private void showChatNotification(int conversacionId) {

        if(blendedApplication != null) {
            Intent pushActivityIntent = new Intent(blendedApplication, PushNotificationActivity.class);
            pushActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Unlike the other launches, this intent carries only the conversation id, with no
            // "notification" flag or type.
            pushActivityIntent.putExtra("conversation_id", conversacionId);

            blendedApplication.startActivity(pushActivityIntent);
        }
    }


}
