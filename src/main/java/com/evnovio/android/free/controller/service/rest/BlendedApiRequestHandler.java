/*
 * Wraps the app's REST calls through BlendedApiClient. Each method subscribes to a client call,
 * observes the result on the Android main thread and parses the JSON body. It then caches an array
 * or object as text in the cache_objects shared preferences, updates application-wide state in
 * BlendedApplication, or hands the result to a callback. Instance methods read the user and
 * institution captured at construction, while static methods read BlendedApplication directly or
 * take ids as arguments. Methods that check their inputs return a do-nothing SimpleDisposable when
 * a check fails. Transport errors in the institution-level calls end the session with a toast and
 * logoutOperation.
 */
package com.evnovio.android.free.controller.service.rest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.Configuracion;
import com.evnovio.android.free.model.entities.Conversacion;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.model.entities.Nivel;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.activities.ChatActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlendedApiRequestHandler {

    private final BlendedActivity blendedActivity;
    private final SharedPreferences sharedPreferences;
    /**
     * Captured once in the constructor, so a later switch of current user or institution in
     * BlendedApplication is not seen by the instance methods that read these fields.
     */
    private final User currentUser;
    private final Institucion currentInstitucion;

    public BlendedApiRequestHandler(BlendedActivity blendedActivity) {
        this.blendedActivity = blendedActivity;

        // Opened once here; getHijosData is the only instance method that writes through this
        // field, while the others open the same store from their context argument.
        this.sharedPreferences = blendedActivity.getSharedPreferences(
                blendedActivity.getString(R.string.cache_objects), Context.MODE_PRIVATE);

        this.currentUser = BlendedApplication.getCurrentUser();
        this.currentInstitucion = BlendedApplication.getCurrentInstitucion();
    }

    /**
     * The parameter, not the field, becomes the context for the groups and subjects requests'
     * preference writes and toasts.
     */
    public CompositeDisposable getFirstTimeApiData(BlendedActivity blendedActivity) {
        return doRequestsWithInstitucion(blendedActivity);
    }

    /**
     * Shows a long error toast, then ends the session through the activity.
     */
    private void institucionNoObtenida() {
        Toast.makeText(blendedActivity, R.string.there_was_an_error_connecting_to_your_institution_please_verify_your_internet_connection_and_reenter_the_platform, Toast.LENGTH_LONG).show();
        blendedActivity.logoutOperation();
    }

    /**
     * Starts four independent requests at once, and none waits for another, so their cache writes
     * can land in any order. Disposing the returned composite cancels whichever requests are still
     * pending.
     */
    private CompositeDisposable doRequestsWithInstitucion(Context context) {
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(getGrupos(context));
        compositeDisposable.add(getMaterias(context));
        // Both this call and the next pass no callback, so their completion is not reported back
        // to the caller.
        compositeDisposable.add(getConversaciones(currentUser.getId(), null));
        compositeDisposable.add(getHijosData(null));
        return compositeDisposable;
    }

    /**
     * Caches the "materias" array as text under key "materias". If the user, the institution or
     * either id is null, no request is made, the error toast shows at once and the returned
     * SimpleDisposable cancels nothing.
     */
    private Disposable getMaterias(Context context) {
        Disposable disposable = new SimpleDisposable();
        if(currentUser != null && currentUser.getId() != null && currentInstitucion != null && currentInstitucion.getId() != null){
            // Ids are sent as integers, so a non-numeric id makes Integer.parseInt throw
            // NumberFormatException here, before anything is subscribed.
            disposable = BlendedApiClient.getClient().getMaterias(
                Integer.parseInt(currentUser.getId()),Integer.parseInt(currentInstitucion.getId())
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(
                responseBody -> {
                    try {
                        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.cache_objects), Context.MODE_PRIVATE);
                        // A failed body read or a missing "materias" key lands in the catch, which
                        // only logs, so the cache keeps its previous value and no toast is shown.
                        String result = responseBody.string();
                        JSONObject jsonResult = new JSONObject(result);
                        JSONArray materiasArray = jsonResult.getJSONArray("materias");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("materias", materiasArray.toString());
                        // apply() persists asynchronously, but readers of these preferences see
                        // the new value straight away.
                        editor.apply();
                    } catch (JSONException | IOException e) {
                        logError(null, e, "materias");
                    }
                },throwable -> {
                    // A transport failure both logs and shows a short toast, whereas a parse
                    // failure only logs.
                    logError(null, throwable, "materias");
                    Toast.makeText(context, R.string.error_getting_subjects, Toast.LENGTH_SHORT).show();
                }
            );
        }
        else{
            Toast.makeText(context, R.string.error_getting_subjects, Toast.LENGTH_SHORT).show();
        }

        return disposable;
    }

    /**
     * Caches the "grupos" array under key "user_grupos". Unlike getMaterias, a failed guard shows
     * no toast and simply returns the do-nothing disposable, and errors of either kind are only
     * logged.
     */
    private Disposable getGrupos(Context context) {

        Disposable disposable = new SimpleDisposable();
        if(currentUser != null && currentUser.getId() != null && currentInstitucion != null && currentInstitucion.getId() != null){
            disposable = BlendedApiClient.getClient().getGrupos(
                Integer.parseInt(currentUser.getId()),Integer.parseInt(currentInstitucion.getId())
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(
                response -> {
                    SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.cache_objects), Context.MODE_PRIVATE);

                    try {
                        String result = response.string();
                        JSONObject jObject = new JSONObject(result);
                        JSONArray jArray = jObject.getJSONArray("grupos");

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("user_grupos", jArray.toString());
                        editor.apply();
                    } catch (JSONException | IOException e) {
                        // The error is logged twice: once here with its message, and again by
                        // logError, which adds the request type.
                        Log.e("BLD",e.getMessage(), e);
                        logError(null, e, "grupos");
                    }
                },error -> {
                    logError(null, error, "grupos");
                }
            );
        }
        return disposable;
    }

    /**
     * Reads the institution from BlendedApplication at call time rather than from the field, so it
     * follows whichever institution is current. onResponse must not be null; it is called only
     * after a successful parse and never on failure.
     */
    public Disposable getRole(String user_id, final OnResponse onResponse){
        Disposable disposable = new SimpleDisposable();
        if(user_id != null && BlendedApplication.getCurrentInstitucion() != null && BlendedApplication.getCurrentInstitucion().getId() != null){
            disposable = BlendedApiClient.getClient().getRoles(
                Integer.parseInt(user_id), Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId())
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(
                responseBody -> {
                    try {
                        String result = responseBody.string();
                        JSONObject jsonResult = new JSONObject(result);
                        // getString coerces non-string values, so an array or object under "roles"
                        // reaches onResponse as its JSON text.
                        String roles = jsonResult.getString("roles");
                        onResponse.onResponse(roles);
                    } catch (JSONException | IOException e) {
                        logError(null, e, "getRole");
                    }
                },error -> logError(null, error, "getRole")
            );
        }
        return disposable;
    }

    /**
     * Its guard is stricter than the others, because both ids must also be non-empty. The "result"
     * object is stored as text under "hijosData", or an empty string when there is none.
     */
    public Disposable getHijosData(final OnSuccessCallback callback) {
        Disposable disposable = new SimpleDisposable();
        if(currentUser != null && currentUser.getId() != null && !currentUser.getId().isEmpty() && currentInstitucion != null && currentInstitucion.getId() != null && !currentInstitucion.getId().isEmpty()){
            disposable = BlendedApiClient.getClient().getHijosData(
                Integer.parseInt(currentUser.getId()),Integer.parseInt(currentInstitucion.getId())
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(
                //Control para los casos en los que la respuesta sea vacia {"result":[]}
                response -> {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    try {
                        String result = response.string();
                        JSONObject jObject = new JSONObject(result);
                        // isNull is true both for a missing key and for JSON null. For
                        // {"result":[]}, isNull is false, but getJSONObject throws because the
                        // value is an array, so the catch stores the empty string.
                        if (!jObject.isNull("result")) {
                            editor.putString("hijosData", jObject.getJSONObject("result").toString());
                        } else {
                            editor.putString("hijosData", "");
                        }
                    } catch (JSONException | IOException e) {
                        editor.putString("hijosData", "");
                        // The callback runs once, below.
                        logError(null, e, "hijosData");
                    }
                    // Applied on both the parsed path and the failed path, so a parse failure
                    // clears any earlier hijosData before the callback runs.
                    editor.apply();
                    if(callback != null){
                        callback.execute();
                    }
                },error -> {
                    // A transport error leaves the cache untouched, and logError still runs the
                    // callback. Any request that is actually made therefore reports completion,
                    // while a failed guard runs no callback at all.
                    logError(callback, error, "hijosData");
                }
            );
        }
        return disposable;
    }

    /**
     * Runs the callback, if any, before logging. Every other caller passes null, so the hijosData
     * error path is the only one that uses it to signal completion.
     */
    private static void logError(OnSuccessCallback callback, Throwable error, String type) {
        if(callback != null){
            callback.execute();
        }
        Log.e("BLD","Failed GET " + type);
        Log.e("BLD", error.getMessage(), error);
    }

    /**
     * Static, so it can run without an activity, using the application context for the cache. The
     * callback runs after every successful parse, whether or not the list changed, but never on
     * failure.
     */
    public static Disposable getConversaciones(String currentUserId, final OnSuccessCallback callback) {
        Disposable disposable = new SimpleDisposable();
        if(currentUserId != null && !currentUserId.isEmpty()){
            Context context = BlendedApplication.getAppContext();
            SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.cache_objects), Context.MODE_PRIVATE);

            disposable = BlendedApiClient.getClient().getConversaciones(Integer.parseInt(currentUserId)
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(
                response -> {
                    try {
                        String result = response.string();
                        JSONObject jsonObject = new JSONObject(result);
                        String oldConversaciones = prefs.getString("user_conversaciones", "");

                        // Example: cached text equal to the new array, together with a non-empty
                        // in-memory list, skips the update. An empty or null in-memory list forces
                        // the update even when the text matches.
                        if((BlendedApplication.get().getUserConversaciones() == null || BlendedApplication.get().getUserConversaciones().size() == 0)
                                || oldConversaciones == null || !oldConversaciones.equals(jsonObject.getJSONArray("conversaciones").toString())){
                            BlendedApplication.get().setUserConversaciones(jsonObject.getJSONArray("conversaciones").toString());
                        }

                        if(callback != null){
                            callback.execute();
                        }
                    } catch (JSONException | IOException e) {
                        logError(null, e, "conversaciones");
                    }
                },error -> logError(null, error, "conversaciones")
            );
        }
        return disposable;
    }

    /**
     * Both passwords are sent Base64-encoded with Base64.DEFAULT, from the bytes given by
     * getBytes(). On success only the callback runs and pd stays open, so dismissing it is left to
     * the callback. Every failure path dismisses pd when it is not null.
     */
    public static Disposable changePasswordApiCall(ProgressDialog pd, String userId, String contraseniaActual, String contraseniaNueva,
                                             OnSuccessCallback callback){
        Disposable disposable = new SimpleDisposable();

        if(userId != null && contraseniaActual != null && contraseniaNueva != null){
            disposable = BlendedApiClient.getClient().postChangePassword(
                Integer.parseInt(userId),
                Base64.encodeToString(contraseniaActual.getBytes(), Base64.DEFAULT),
                Base64.encodeToString(contraseniaNueva.getBytes(), Base64.DEFAULT)
            ).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        try {
                            String string = response.string();
                            // The empty check comes first, so an empty body never reaches the
                            // JSONObject constructor, which would throw on it. Either case is
                            // reported as a wrong current password and skips the callback.
                            if(string.isEmpty() || new JSONObject(string).has("error")) {
                                Toast.makeText(BlendedApplication.getAppContext(),R.string.the_entered_actual_password_is_incorrect, Toast.LENGTH_LONG).show();
                                if(pd != null){
                                    pd.dismiss();
                                }
                                return;
                            }

                            if(callback != null){
                                callback.execute();
                            }
                        }  catch (JSONException | IOException e) {
                            Toast.makeText(BlendedApplication.getAppContext(),BlendedApplication.getAppContext().getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                            logError(null, e, "ChangePassword");
                            if(pd != null){
                                pd.dismiss();
                            }
                        }
                    }, error -> {
                        Toast.makeText(BlendedApplication.getAppContext(),BlendedApplication.getAppContext().getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                        logError(null, error, "ChangePassword");
                        if(pd != null){
                            pd.dismiss();
                        }
                    });
        }
        return disposable;
    }

    /**
     * Has no guard, so the ids go straight to the client and the returned disposable is always a
     * live subscription.
     */
    public static Disposable crearNuevaConversacion(int userId, int destinatarioId, int institucionId,
                                              ChatActivity.OnConversationCreatedCallback onConversationCreatedCallback) {
        return BlendedApiClient.getClient().getNewConversation(userId, destinatarioId, institucionId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                responseBody -> {
                    try {
                        String response = responseBody.string();
                        JSONObject result = new JSONObject(response);
                        // A response with an "error" key shows the no-access toast and skips the
                        // callback. Otherwise the "conversacion" object is wrapped with the second
                        // argument true and passed to the callback, if one is given.
                        if(result.has("error")){
                            Toast.makeText(BlendedApplication.getAppContext(), R.string.you_do_not_have_access_to_chat_with_this_user, Toast.LENGTH_SHORT).show();
                        } else{
                            JSONObject nuevaConversacionJson = result.getJSONObject("conversacion");
                            if(onConversationCreatedCallback != null){
                                onConversationCreatedCallback.execute(new Conversacion(nuevaConversacionJson, true));
                            }
                        }
                    } catch (JSONException | IOException  e) {
                        logError(null, e, "Cliente");
                    }
                },error -> logError(null, error, "Cliente"));
    }

    /**
     * Builds Configuracion objects from the "configuraciones" array and applies them by
     * tipoConfiguracion id. Id "1" with a non-empty value sets the institution color, while "8"
     * and "10" set module flags.
     */
    public static Disposable getConfiguraciones(BlendedActivity activity, int institucionId, final OnSuccessCallback onSuccessCallback) {
        return BlendedApiClient.getClient().getConfiguraciones(
            institucionId
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            response -> {
                try {
                    String result = response.string();
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("configuraciones");
                    List<Configuracion> configuraciones = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        configuraciones.add(new Configuracion((JSONObject) jsonArray.get(i)));
                    }
                    // Read once, before the loop; when it is null or empty, only the color rule
                    // can take effect.
                    List<Nivel> userNiveles = BlendedApplication.getUserNiveles();
                    for(Configuracion configuracion : configuraciones){
                        if(configuracion.getTipoConfiguracion().getId().equals("1") && configuracion.getValor() != null && !configuracion.getValor().isEmpty()){
                            BlendedApplication.get().institutionColor(configuracion.getValor());
                        }

                        if((configuracion.getTipoConfiguracion().getId().equals("8") || configuracion.getTipoConfiguracion().getId().equals("10"))
                                && configuracion.getValor() != null && !configuracion.getValor().isEmpty()
                                && configuracion.getNivel() != null && userNiveles != null && !userNiveles.isEmpty()){

                            for(Nivel nivel: userNiveles){
                                // A configuration affects its flag only when its nivel id matches
                                // one of the user's niveles. When several matching configurations
                                // share a type, the last one in the array decides the flag.
                                if(nivel != null && nivel.getId().equals(configuracion.getNivel().getId())){
                                    if(configuracion.getTipoConfiguracion().getId().equals("8")){
                                        // The flag is true only when the value parses to exactly
                                        // 1, so "1" turns it on and "0" or "2" turn it off.
                                        BlendedApplication.get().setHasAulaVirtualModule(Integer.parseInt(configuracion.getValor()) == 1);
                                    } else if(configuracion.getTipoConfiguracion().getId().equals("10")){
                                        BlendedApplication.get().setHasAuthorizationsModule(Integer.parseInt(configuracion.getValor()) == 1);
                                    }
                                }
                            }
                        }
                    }

                    // Reached only after the whole array was parsed, so a parse failure skips the
                    // callback without logging out.
                    if(onSuccessCallback != null){
                        onSuccessCallback.execute();
                    }
                } catch (IOException | JSONException e) {
                    logError(null, e, "Configuraciones");
                }

            },error -> {
                // Only a transport error ends the session, and only when an activity was passed.
                logError(null, error, "Configuraciones");
                if(activity != null){
                    Toast.makeText(activity, R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                    activity.logoutOperation();
                }
            }
        );
    }

    /**
     * Stores the "institucion" JSON text in both the activity and BlendedApplication. If
     * InstitucionAdminManager finds an admin for that institution id, it saves that admin again
     * with the application context.
     */
    public static Disposable getInstitucion(BlendedActivity activity, int institucionId, OnSuccessCallback callback) {
        return BlendedApiClient.getClient().getInstitucion(
            institucionId
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            response -> {
                try {
                    String result = response.string();
                    JSONObject jObject = new JSONObject(result);
                    JSONObject jsonInstitucion = jObject.getJSONObject("institucion");
                    activity.setCurrentInstitucion(jsonInstitucion.toString());
                    Institucion institucion = new Institucion(jsonInstitucion);
                    BlendedApplication.setCurrentInstitution(jsonInstitucion.toString());
                    User institucionAdmin = InstitucionAdminManager.getInstitucionAdmin(activity, institucion.getId());
                    if(institucionAdmin != null){
                        InstitucionAdminManager.setInstitucionAdmin(BlendedApplication.getAppContext(), institucionAdmin);
                    }
                } catch (JSONException | IOException e) {
                    logError(null, e, "GetInstituciones");
                }
                // Sits outside the try block, so the callback fires even when parsing failed and
                // nothing was stored. Only a transport error skips it and logs out.
                if(callback != null){
                    callback.execute();
                }
            },error -> {
                logError(null, error, "GetInstituciones");
                if(activity != null){
                    Toast.makeText(activity, R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                    activity.logoutOperation();
                }
            }
        );
    }

    /**
     * Requires BlendedApplication to have a current user with a numeric id, which is read while
     * the request is being built.
     */
    public static Disposable getCanPost(BlendedActivity activity, int institucionId, final OnSuccessCallback callback) {
        return BlendedApiClient.getClient().getCanPost(
                Integer.parseInt(BlendedApplication.getCurrentUser().getId()),institucionId
        ).observeOn(
                AndroidSchedulers.mainThread()
        ).subscribe(
            response -> {
                try {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getString(R.string.cache_objects), Context.MODE_PRIVATE);
                    String result = response.string();
                    JSONObject jObject = new JSONObject(result);
                    JSONArray jArray = jObject.getJSONArray("result");
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Only the first element of "result" is cached, as text. An empty array makes
                    // get(0) throw JSONException, which is logged and skips the callback.
                    editor.putString("user_canpost", jArray.get(0).toString());
                    editor.apply();

                    if(callback != null){
                        callback.execute();
                    }
                } catch (JSONException | IOException e) {
                    logError(null, e, "CanPost");
                }
            },error -> {
                logError(null, error, "CanPost");
                if(activity != null){
                    Toast.makeText(BlendedApplication.getAppContext(), R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                    activity.logoutOperation();
                }
            }
        );
    }

    /**
     * Takes its ids in the opposite order to getCanPost, institution first and then user, when
     * calling the client.
     */
    public static Disposable getCanPostEvent(BlendedActivity activity, int institucionId, int userId, final OnSuccessCallback callback) {
        return BlendedApiClient.getClient().getCanPostEvent(
                institucionId, userId
        ).observeOn(
                AndroidSchedulers.mainThread()
        ).subscribe(
                response -> {
                    try {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getString(R.string.cache_objects), Context.MODE_PRIVATE);
                        String result = response.string();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // A body carrying "error" stores the literal "[]", so the key still holds
                        // array text. Otherwise the whole "result" array is stored, and the
                        // callback runs in both cases.
                        if(!new JSONObject(result).has("error")){
                            JSONObject jObject = new JSONObject(result);
                            JSONArray jArray = jObject.getJSONArray("result");
                            sharedPreferences.edit().putString("user_canpost_event",jArray.toString()).apply();
                        } else{
                            editor.putString("user_canpost_event", "[]").apply();
                        }

                        if(callback != null){
                            callback.execute();
                        }
                    } catch (JSONException | IOException e) {
                        logError(null, e, "CanPostEvent");
                    }
                },error -> {
                    logError(null, error, "CanPostEvent");
                    if(activity != null){
                        Toast.makeText(BlendedApplication.getAppContext(), R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                        activity.logoutOperation();
                    }
                }
        );
    }
}
