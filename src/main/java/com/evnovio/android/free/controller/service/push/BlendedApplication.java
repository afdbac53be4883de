/*
 * Holds app-wide state for an Android application. On start it sets up leak detection, the
 * OneSignal push service, the Fresco image pipeline, Joda time, the drawer image loader and badge
 * counts. A lifecycle callback tracks the current activity and the number of started activities.
 * Most user data lives in one private SharedPreferences file named by the cache_objects string
 * resource, under keys such as user, current_institucion, user_role, bookmarks and
 * user_conversaciones. Conversations and divisions are also kept in memory and loaded lazily from
 * that file on first read. The static helpers reach the instance and the context through weak
 * references set in the constructor and in onCreate, so they need onCreate to have run first.
 */
package com.evnovio.android.free.controller.service.push;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.widget.ImageView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.controller.service.rest.OnSuccessCallback;
import com.evnovio.android.free.model.entities.Conversacion;
import com.evnovio.android.free.model.entities.Curso;
import com.evnovio.android.free.model.entities.Division;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.model.entities.Mensaje;
import com.evnovio.android.free.model.entities.Nivel;
import com.evnovio.android.free.model.entities.Rol;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.BadgeManager;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.Gatekeeper;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;
import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;
import com.onesignal.OneSignal;
import com.squareup.leakcanary.LeakCanary;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.danlew.android.joda.JodaTimeAndroid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BlendedApplication class
 * Allows developers to maintain a global state along the different activities of the app
 */
public class BlendedApplication extends MultiDexApplication {

    // Object Instance
    private static WeakReference<BlendedApplication> INSTANCE;
    // UI Handlers
    private static WeakReference<Context> context;
    /**
     * Held weakly so that this static field does not keep a finished activity alive. The lifecycle
     * callbacks overwrite it on every create, start and resume, and setCurrentActivity can
     * overwrite it as well.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * Changed only by the static activityResumed and activityPaused calls. The lifecycle callbacks
     * in this class never touch it.
     */
    private static boolean activityVisible;

    // Conversaciones del usuario autenticado
    private List<Conversacion> userConversaciones;

    /**
     * The framework builds the Application once per process, before onCreate and before any
     * activity, so get() can return this instance from then on.
     */
    public BlendedApplication() {
        INSTANCE = new WeakReference<>(this);
    }

    /**
     * Counts activities that have started but not yet stopped. Example: A starts (1), B starts
     * (2), A stops (1), B stops (0); the app counts as backgrounded only at that last stop.
     */
    private int activityReferences = 0;
    /**
     * Recorded at every stop, so that a stop caused by rotation or another configuration change is
     * not mistaken for leaving the app.
     */
    private boolean isActivityChangingConfigurations = false;

    /**
     * Enables Multidex on the application
     *
     * @param base Context
     */
    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs right after the base context is attached, before other classes
        // load. This lets classes in secondary dex files resolve on platforms without native
        // multidex.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * @return the current instance of this class
     */
    public static BlendedApplication get() {
        // Returns null if the weak reference has been cleared or the constructor has not run yet.
        return INSTANCE.get();
    }

    /**
     * Common application wide initialization
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // LeakCanary runs its heap analysis in a separate process that also creates this
        // Application. Returning here skips push, image and other setup in that process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        Log.i("BLD", "App Started!");
        LeakCanary.install(this);

        // Registered before any activity can start, so the start/stop counter in the callbacks
        // sees every activity from the first one.
        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());

        // Must be set before initDrawerImageLoader and before any static cache helper, since those
        // all read the context through getAppContext.
        context = new WeakReference<>(getApplicationContext());
        oneSignalInit();
        frescoInit();
        JodaTimeAndroid.init(this);
        initDrawerImageLoader();
        BadgeManager.init(getBaseContext());

        // Enable drawables from vector resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Initializes Fresco image loader for the drawer library
     */
    private void initDrawerImageLoader() {
        // Fresco image loader for drawer library
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            // Ignores the placeholder and the tag. It hands the URI string to
            // FrescoImageController and passes setImageBitmap as the callback, so the view
            // receives whatever bitmap the download delivers.
            public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
                FrescoImageController.downloadPicture(getAppContext(), uri.toString(), imageView::setImageBitmap);
            }

            public void cancel(ImageView imageView) {
            }

            // Chooses a placeholder by tag. PROFILE gets the drawer library's default.
            // ACCOUNT_HEADER gets a 56dp blank icon on the primary color, and "customUrlItem" gets
            // the same shape in red. Any other tag falls through to the library default.
            public Drawable placeholder(Context ctx, String tag) {
                if (DrawerImageLoader.Tags.PROFILE.name().equals(tag)) {
                    return DrawerUIUtils.getPlaceHolder(ctx);
                } else if (DrawerImageLoader.Tags.ACCOUNT_HEADER.name().equals(tag)) {
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.primary).sizeDp(56);
                } else if ("customUrlItem".equals(tag)) {
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.md_red_500).sizeDp(56);
                }

                // we use the default one for any other tag
                return super.placeholder(ctx, tag);
            }
        });
    }

    /**
     * Initializes Fresco Library
     */
    private void frescoInit() {
        // Set up global Request Listeners
        Set<RequestListener> requestListeners = new HashSet<>();
        // Together with the VERBOSE minimum level set below, this listener logs every image
        // request the pipeline handles.
        requestListeners.add(new RequestLoggingListener());

        // Init Fresco Service
        ImagePipelineConfig config = ImagePipelineConfig
                .newBuilder(this)
                .setDownsampleEnabled(true)
                .setRequestListeners(requestListeners)
                .build();
        // Must run before anything uses the pipeline, including the drawer loader's downloads and
        // the clearCaches call in onActivityStopped.
        Fresco.initialize(this, config);
        FLog.setMinimumLoggingLevel(FLog.VERBOSE);

        Log.i("BLD", "Fresco initialized");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
    }

    /**
     * Both handlers get this instance, since INSTANCE was set in the constructor. With
     * Notification in-focus display, a push that arrives while the app is open still appears as a
     * system notification. The subscription is dropped when the user disables notifications.
     */
    private void oneSignalInit() {
        // OneSignal Initialization
        OneSignal.startInit(this)
                .autoPromptLocation(true)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationReceivedHandler(new BlendedNotificationReceivedHandler(INSTANCE.get()))
                .setNotificationOpenedHandler(new BlendedNotificationOpenedHandler(INSTANCE.get()))
                .init();
        // The first level applies to logcat output and the second to on-screen alerts, which are
        // turned off here.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.DEBUG, OneSignal.LOG_LEVEL.NONE);

        Log.i("BLD", "Registered with push notifications service");
    }

    /**
     * Returns null before onCreate sets the reference, which makes the cache helpers that
     * dereference it throw at that stage.
     */
    public static Context getAppContext() {
        return context.get();
    }

    /**
     * Subscribes the given user to push notifications
     */
    public void oneSignalSubscribe(User usuarioActual) {
        // The user_id tag lets pushes target this user. An empty id only logs and leaves the
        // subscription as it was; a null id throws NullPointerException at this check.
        if (!usuarioActual.getId().isEmpty()) {
            OneSignal.sendTag("user_id", usuarioActual.getId());
            OneSignal.setSubscription(true);
            Log.i("BLD", "Successfully subscribed to the push broadcast channel");
        } else {
            Log.i("BLD", "Subscription to the push broadcast channel failed");
        }
    }

    /**
     * Supress push notifications
     */
    public static void oneSignalUnsubscribe() {
        // Static, so a logout path can call it without the instance. It removes the user_id tag
        // and turns the subscription off.
        OneSignal.deleteTag("user_id");
        OneSignal.setSubscription(false);

        Log.i("BLD", "Unsubscribed user successfully from push channels");
    }

    public Activity getCurrentActivity() {
        // Null until the first activity is created, e.g. when a push starts the process.
        return currentActivity != null ? currentActivity.get() : null;
    }

    /**
     * Writes the same static field that the lifecycle callbacks overwrite on the next create,
     * start or resume.
     */
    public void setCurrentActivity(Activity currentActivity) {
        BlendedApplication.currentActivity = new WeakReference<>(currentActivity);
    }

    public void institutionColor(String color) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this call already sees the new color.
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        if (cache != null)
            cache.edit().putString("action_bar_color", color).apply();
    }

    public String institutionColor() {
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        // The default is an empty string when no color has been stored.
        return cache != null ? cache.getString("action_bar_color", "") : null;
    }

    public int institutionStatusBarColor() {
        // Darkens the institution color by a factor of 0.8 for the status bar; with no color
        // stored, the theme's status bar color.
        String color = institutionColor();
        if (color == null || color.isEmpty())
            return getResources().getColor(R.color.primary_dark);
        // Example: a stored "#3366CC" is parsed to an ARGB int and passed to Utils.darker with
        // 0.8f. A string that Color.parseColor cannot read throws IllegalArgumentException.
        return Utils.darker(Color.parseColor(color), 0.8f);
    }

    /**
     * Works on a fresh copy of the list and writes it back. The Integer parameter makes
     * List.remove(Object) run, not remove(int index). Example: with [5, 0, 7], removing 7 deletes
     * the value 7, not the element at index 7, and only the first equal value goes.
     */
    public static void removeBookmarkId(Integer bookmarkId) {
        List<Integer> tempList = getBookmarksIds();
        tempList.remove(bookmarkId);
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        if (cache != null) {
            SharedPreferences.Editor cacheEditor = cache.edit();
            cacheEditor.putString("bookmarks", new Gson().toJson(tempList));
            cacheEditor.apply();
        }
    }

    /**
     * There is no duplicate check. Adding 5 twice stores [5,5], and one later removal leaves [5].
     */
    public static void addBookmarkId(Integer bookmarkId) {
        List<Integer> tempList = getBookmarksIds();
        tempList.add(bookmarkId);
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        if (cache != null) {
            SharedPreferences.Editor cacheEditor = cache.edit();
            cacheEditor.putString("bookmarks", new Gson().toJson(tempList));
            cacheEditor.apply();
        }
    }

    /**
     * Fetches one message and handles the result on the main thread. The throwable is ignored, and
     * on failure the body is null, so nothing happens. The parsed message is added to every
     * in-memory conversation with a matching id. It is not written back to the cache here.
     */
    public static Disposable appendMessageToConversation(int conversacionId, int mensajeId) {
        return BlendedApiClient.getClient().getMessage(mensajeId).observeOn(AndroidSchedulers.mainThread()).subscribe((bodyResponse, throwable) -> {
            if (bodyResponse != null) {
                try {
                    String responseString = bodyResponse.string();
                    Mensaje mensaje = new Mensaje(new JSONObject(responseString).getJSONObject("mensaje"),
                            true);

                    boolean found = false;

                    // This call may load the conversations from the cache first. It returns null
                    // when nothing was ever stored.
                    if (BlendedApplication.get().getUserConversaciones() != null) {
                        for (Conversacion conversacion : BlendedApplication.get().getUserConversaciones())
                            if (conversacion.getId() == conversacionId) {
                                conversacion.getMensajes().add(mensaje);
                                found = true;
                            }
                    }

                    // Unknown conversation: create it on the server with this message
                    if (!found
                            && getCurrentUser().getId() != null
                            && mensaje.getRemitente().getId() != null
                            && getCurrentInstitucion().getId() != null) {
                        // The ids are strings parsed to ints. A non-numeric id throws
                        // NumberFormatException, which is not one of the exceptions caught below.
                        BlendedApiRequestHandler.crearNuevaConversacion(Integer.parseInt(getCurrentUser().getId()),
                                Integer.parseInt(mensaje.getRemitente().getId()),
                                Integer.parseInt(getCurrentInstitucion().getId()),
                                conversacion -> {
                                    // The message is added to the conversation the server returns.
                                    // That conversation is not put into userConversaciones here.
                                    conversacion.getMensajes().add(mensaje);
                                });
                    }
                } catch (IOException | JSONException e) {
                    // A body that cannot be read, or JSON without a "mensaje" object, is logged
                    // and the message is dropped.
                    Log.e("BLD", e.getMessage(), e);
                }
            }
        });
    }

    private boolean hasAulaVirtualModule() {
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        // The flag defaults to false until setHasAulaVirtualModule stores it.
        return cache != null && cache.getBoolean("hasAulaVirtual", false);
    }

    public void setHasAulaVirtualModule(boolean hasAulaVirtual) {
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        if (cache != null)
            cache.edit().putBoolean("hasAulaVirtual", hasAulaVirtual).apply();
    }

    /**
     * user_role holds a JSON array of role ints. The feature needs the module flag and a non-empty
     * role list. A list that contains Rol.PADRE also needs at least one other role. Example:
     * [Rol.PADRE] gives false, [Rol.PADRE, another role] gives true, a list without Rol.PADRE
     * gives true, and a missing key gives false.
     */
    public boolean aulaVirtualEnabled() {
        Boolean valid = false;

        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        if (cache != null) {
            String userRole = cache.getString("user_role", "");
            if (userRole != null && !userRole.isEmpty()) {
                List<Integer> rolList = Arrays.asList(new Gson().fromJson(userRole, Integer[].class));
                valid = rolList.contains(Rol.PADRE) ? rolList.size() > 1 : true;
            }
        }

        return hasAulaVirtualModule() && valid;
    }

    private boolean hasAutorizacionesModule() {
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        return cache != null && cache.getBoolean("hasAuthorizations", false);
    }

    public void setHasAuthorizationsModule(boolean hasAuthorizations) {
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        if (cache != null)
            cache.edit().putBoolean("hasAuthorizations", hasAuthorizations).apply();
    }

    public boolean authorizationsEnabled() {
        // The admin lookup runs on every call, even when the module flag is off. Ids are compared
        // as strings. getCurrentUser never returns null, since it falls back to a new User.
        User institucionAdmin = InstitucionAdminManager.getInstitucionAdmin(this, getCurrentInstitucion().getId());
        return hasAutorizacionesModule() && isParent() && getCurrentUser() != null && institucionAdmin != null && !getCurrentUser().getId().equals(institucionAdmin.getId());
    }

    public boolean isParent() {
        // True only when the cached role array contains Rol.PADRE. A missing or empty user_role
        // gives false without any parsing.
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        String userRole = cache != null ? cache.getString("user_role", "") : "";
        return userRole != null && !userRole.isEmpty() && Arrays.asList(new Gson().fromJson(userRole, Integer[].class)).contains(Rol.PADRE);
    }

    public static boolean isAppInForeground() {
        return activityVisible;
    }

    /**
     * Nothing in this class calls activityResumed or activityPaused, so isAppInForeground changes
     * only when other code does.
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Stored grouped by Division.aruparDivisiones, in memory only. Nothing here writes
     * user_divisiones.
     */
    public void setUserDivisions(List<Division> divisionList) {
        userDivisions = Division.aruparDivisiones(divisionList);
    }

    /**
     * Network JSON is parsed with fromNetworkCall true and then written to the cache as Gson
     * output. getUserConversaciones later reads that Gson form with fromNetworkCall false, so the
     * two inputs have different shapes.
     */
    public void setUserConversaciones(String conversacionList) {
        userConversaciones = parseConversaciones(conversacionList, true);
        flushConversaciones();
    }

    public void setUserConversaciones(List<Conversacion> conversaciones) {
        userConversaciones = conversaciones;
        flushConversaciones();
    }

    /**
     * Loads lazily. When the cache has no value, the field stays null and the cache is read again
     * on the next call.
     */
    public List<Conversacion> getUserConversaciones() {
        if (userConversaciones == null) {
            SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
            if (cache != null) {
                String conversaciones = cache.getString("user_conversaciones", "");
                if (conversaciones != null && !conversaciones.isEmpty()) {
                    userConversaciones = parseConversaciones(conversaciones, false);
                }
            }
        }

        return userConversaciones;
    }

    /**
     * Replaces only the first conversation with an equal id. It does nothing when the list has not
     * been loaded into memory.
     */
    public void refreshConversacion(Conversacion conversacion) {
        if (userConversaciones != null) {
            for (int i = 0; i < userConversaciones.size(); i++) {
                if (userConversaciones.get(i).getId() == conversacion.getId()) {
                    userConversaciones.set(i, conversacion);
                    // Only a replaced conversation is persisted; with no match the cache stays.
                    flushConversaciones();
                    return;
                }
            }
        }
    }

    /**
     * Needs a current activity: getCurrentActivity returns null until one exists. It uses the same
     * cache_objects file as the context-based helpers.
     */
    private void flushConversaciones() {
        SharedPreferences cache = getCurrentActivity().getSharedPreferences(getCurrentActivity().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        if (cache != null)
            cache.edit().putString("user_conversaciones", new Gson().toJson(userConversaciones)).apply();
    }

    /**
     * Never returns null. An empty string or malformed JSON gives an empty list. If parsing fails
     * partway, the items built so far are discarded and an empty list is returned.
     */
    private List<Conversacion> parseConversaciones(String jsonString, boolean fromNetworkCall) {
        if (!jsonString.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);

                List<Conversacion> returnConversaciones = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    returnConversaciones.add(new Conversacion(jsonArray.getJSONObject(i), fromNetworkCall));
                }

                return returnConversaciones;
            } catch (JSONException e) {
                Log.e("BLD", e.getMessage(), e);
            }
        }

        return new ArrayList<>();
    }

    /**
     * Shared static cache, null until first read or set through setUserDivisions.
     */
    private static List<Division> userDivisions;

    /**
     * @return A List<> object with the user's "divisiones" ("cursos").
     */
    public static List<Division> getUserDivisions() {
        // Starts from an empty list, so a missing context still returns a list. A missing key
        // makes Gson return null for "". Arrays.asList then throws NullPointerException, which is
        // caught and gives an empty list. Because the field is then non-null, later calls return
        // that empty list without rereading the cache until setUserDivisions runs.
        if (userDivisions == null) {
            userDivisions = Collections.emptyList();
            if (getAppContext() != null) {
                SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
                if (cache != null) {
                    try {
                        userDivisions = Division.aruparDivisiones(Arrays.asList(
                                new Gson().fromJson(cache.getString("user_divisiones", ""), Division[].class)));
                    } catch (NullPointerException npe) {
                        // Blank user divisions if not found
                        userDivisions = Collections.emptyList();
                    }
                }
            }
        }

        return userDivisions;
    }

    /**
     * One entry per division that has a curso and a nivel. Divisions sharing a nivel therefore add
     * it more than once, and null links are skipped.
     */
    public static List<Nivel> getUserNiveles() {
        List<Nivel> userNiveles = new ArrayList<>();
        if (userDivisions == null) {
            getUserDivisions();
        }

        if (userDivisions != null) {
            for (Division div : userDivisions) {
                if (div != null && div.getCurso() != null && div.getCurso().getNivel() != null)
                    userNiveles.add(div.getCurso().getNivel());
            }
        }

        return userNiveles;
    }

    /**
     * @param id
     * @return A "Division" object if it exists with the given "id".
     */
    public static Division getDivision(String id) {
        // Returns the first match. With no match, get(0) on the empty result throws
        // IndexOutOfBoundsException. A null id never matches, since equals(null) is false.
        return Stream.of(getUserDivisions())
                .filter(p -> p.getId().equals(id))
                .collect(Collectors.toList())
                .get(0);
    }

    /**
     * @param id
     * @return The "Curso" of the first user division whose curso has the given "id".
     */
    public static Curso getCurso(int id) {
        // Same lookup as getDivision, but by curso id; no match throws IndexOutOfBoundsException
        // from get(0).
        return Stream.of(getUserDivisions())
                .filter(p -> p.getCurso().getId() == id)
                .collect(Collectors.toList())
                .get(0)
                .getCurso();
    }

    /**
     * Returns a new mutable LinkedList each time, so addBookmarkId and removeBookmarkId can change
     * it and write it back without touching a shared list.
     */
    public static List<Integer> getBookmarksIds() {
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        String jsonIds = cache.getString("bookmarks", "");

        if (jsonIds == null || jsonIds.isEmpty()) {
            return new LinkedList<>();
        }

        return new LinkedList<>(Arrays.asList(new Gson().fromJson(jsonIds, Integer[].class)));
    }

    /**
     * Never returns null. A missing key or unparsable JSON gives an empty User, after the parse
     * error is logged.
     */
    public static User getCurrentUser() {
        User usuarioActual = new User();
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        if (cache != null) {
            String userJson = cache.getString("user", "");
            if (userJson != null && !userJson.isEmpty()) {
                try {
                    usuarioActual = new User(new JSONObject(userJson));
                } catch (JSONException e) {
                    Log.e("BLD", e.getMessage(), e);
                }
            }
        }

        return usuarioActual;
    }

    /**
     * Stores the raw JSON exactly as given; getCurrentInstitucion parses it on every read.
     */
    public static void setCurrentInstitution(String institutionJson) {
        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        if (cache != null)
            cache.edit().putString("current_institucion", institutionJson).apply();
    }

    /**
     * The "current_institucion" key holds the institution's JSON, as setCurrentInstitution
     * writes it. A value that fails to parse is logged and yields an empty Institucion.
     */
    public static Institucion getCurrentInstitucion() {
        Institucion institucion = new Institucion();

        SharedPreferences cache = getAppContext().getSharedPreferences(getAppContext().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        try {
            String institutionJson = cache.getString("current_institucion", "");
            if (institutionJson != null && !institutionJson.isEmpty())
                institucion = new Institucion(new JSONObject(cache.getString("current_institucion", "")));
        } catch (org.json.JSONException e) {
            Log.e("BLD", "Tried to instanciate a JSONObject with an empty institution id");
            Log.e("BLD", e.getMessage(), e);
        }
        return institucion;
    }

    /**
     * Shows a modal, non-cancelable dialog, then starts four requests for the institution. Each
     * request's completion releases one named lock. The Gatekeeper action runs the optional
     * callback and dismisses the dialog. All four locks are added before any request starts.
     */
    public void refreshShownInstitution(BlendedActivity parentActivity, String institutionId, OnSuccessCallback callback) {
        ProgressDialog pd = ProgressDialog.show(parentActivity, "Alternando institución", "Cargando...", true, false, null);
        Gatekeeper lock = new Gatekeeper(() -> {
            if (callback != null)
                callback.execute();
            pd.dismiss();
        });

        lock.addLock("configuration");
        lock.addLock("institution");
        lock.addLock("canPost");
        lock.addLock("canPostEvent");

        BlendedApiRequestHandler.getConfiguraciones(parentActivity, Integer.parseInt(institutionId), () -> lock.unlock("configuration"));
        BlendedApiRequestHandler.getInstitucion(parentActivity, Integer.parseInt(institutionId), () -> lock.unlock("institution"));
        BlendedApiRequestHandler.getCanPost(parentActivity, Integer.parseInt(institutionId), () -> lock.unlock("canPost"));
        BlendedApiRequestHandler.getCanPostEvent(parentActivity, Integer.parseInt(institutionId), Integer.parseInt(getCurrentUser().getId()), () -> lock.unlock("canPostEvent"));
    }

    /**
     * Keeps currentActivity pointing at the latest created, started or resumed activity, and keeps
     * the started-activity count behind foreground and background detection.
     */
    final private class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d("BLD", "onActivityCreated: " + activity.getLocalClassName());
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d("BLD", "onActivityStarted: " + activity.getLocalClassName());
            currentActivity = new WeakReference<>(activity);

            // Rotation example: the old instance stops with the flag set to true, so the count
            // reaches 0 without a background event. The new instance then raises the count to 1
            // while the flag is still true, so no foreground event fires either.
            if (++activityReferences == 1 && !isActivityChangingConfigurations) {
                // App enters foreground
                Log.d("BLD", "App entered foreground");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d("BLD", "onActivityResumed: " + activity.getLocalClassName());
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.d("BLD", "onActivitySaveInstanceState: " + activity.getLocalClassName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d("BLD", "onActivityPaused: " + activity.getLocalClassName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d("BLD", "onActivityStopped: " + activity.getLocalClassName());

            // Must be read before the decrement, so that the check below knows whether this stop
            // comes from a configuration change.
            isActivityChangingConfigurations = activity.isChangingConfigurations();
            if (--activityReferences == 0 && !isActivityChangingConfigurations) {
                // App enters background
                Log.d("BLD", "App entered background");
                // Cached images are dropped only when the last started activity stops for a reason
                // other than a configuration change.
                Fresco.getImagePipeline().clearCaches();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d("BLD", "onActivityDestroyed: " + activity.getLocalClassName());
        }
    }
}
