/*
 * Base activity for the app's screens. It applies the cached locale and the institution's status
 * bar color, wraps fragment back-stack handling, and runs the startup sequence that must finish
 * before the main screen opens. refreshUserContext creates an AppGatekeeper and fires four user
 * requests (institutions, divisions, user, roles) in parallel. Once the institution list is
 * stored, it fires the institution requests (configuration, can-post, can-post-event, bookmarks),
 * and each completion marks its gatekeeper flag. Results are cached in the cache_objects
 * SharedPreferences file, which the getters and permission checks read back; subscriptions live in
 * mCompositeDisposable until onStop.
 */
package com.evnovio.android.free.view.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.BlendedApiInterface;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.model.entities.Communication;
import com.evnovio.android.free.model.entities.Division;
import com.evnovio.android.free.model.entities.DivisionesResponse;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.model.entities.Rol;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.utils.LocaleHelper;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.fragments.InboxFragment;
import com.evnovio.android.free.view.fragments.NewsFeedFragment;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlendedActivity extends AppCompatActivity {

    /**
     * Language used when no locale has been cached in cache_objects.
     */
    String currentLanguage = "es_ar";
    /**
     * Tag of the fragment currently on screen; it is only stored and returned by the accessors
     * below.
     */
    private String currentFragment;

    /**
     * Holds the subscriptions of the startup requests so onStop can cancel any that are still
     * pending.
     */
    final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies when the window is built.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        //Get SharedPrefs to check current language every time app launches and then sync with Settings Locale
        String preferredLocale = getSharedPreferences(getBaseContext().getString(R.string.cache_objects), MODE_PRIVATE).getString("locale", "");

        // A locale cached in cache_objects overrides the default language.
        if (preferredLocale != null && !preferredLocale.isEmpty()) {
            currentLanguage = preferredLocale;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlendedApplication.getAppContext());
        String localePref = prefs.getString("locale", "");
        // Mirrors the chosen language into the default preferences, writing only when the value
        // there is missing or different. For example, with "en" cached and "es_ar" in the default
        // preferences, the default preferences become "en".
        if (localePref == null || localePref.isEmpty() || !localePref.equals(currentLanguage)) {
            prefs.edit().putString("locale", currentLanguage).apply();
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Every layout set through this override gets the institution tint applied right after it
        // is inflated.
        super.setContentView(layoutResID);
        applyStatusBarInstitutionColor();
    }

    void applyStatusBarInstitutionColor() {
        try{
            // A color string too short to parse raises StringIndexOutOfBoundsException; it is only
            // logged, and the status bar keeps its theme color.
            applyStatusBarColor(Color.parseColor(BlendedApplication.get().institutionColor()));
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("BLD", e.getMessage());
        }
    }

    private void applyStatusBarColor(int color) {
        // The status bar color API exists only from Lollipop on; on older versions this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The translucent status flag must be cleared, or setStatusBarColor has no visible
            // effect.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // The tint is applied only when the institution has a color. The parsed color is
            // passed through Utils.darker with factor 0.8 before it is set.
            if (BlendedApplication.get().institutionColor() != null && !BlendedApplication.get().institutionColor().isEmpty()) {
                getWindow().setStatusBarColor(Utils.darker(color, .8f));
            }

        }
    }

    /**
     * Slides the fragment into the container and records the transaction under the same tag, so
     * popBackStack can later pop it by that name.
     */
    public void replaceFragment(@IdRes int layoutMain, Fragment fragment,
                                @Nullable String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                    R.anim.slide_in_right, R.anim.slide_out_right);
            transaction.replace(layoutMain, fragment, tag);
            transaction.addToBackStack(tag);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }catch (IllegalArgumentException e) {
            Log.e("BLD", e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every subclass reports its foreground state to BlendedApplication on resume and on
        // pause.
        BlendedApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        BlendedApplication.activityPaused();
    }

    /**
     * With exactly one entry left, finishes the activity instead of popping to an empty container.
     * Otherwise it pops inclusively back to the named entry: for a stack A, B, C,
     * popBackStack("B") removes both B and C. With no entries nothing happens.
     */
    public void popBackStack(String currentFragment) {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate(currentFragment,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public String getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(String fragment) {
        this.currentFragment = fragment;
    }

    // ========================================================= USER DATA ===========================================================================
    public void setBasicConfiguration() {
        // Tags crash reports and push notifications with the user id, then applies the cached
        // locale.
        setCrashlyticsUserData();
        setOneSignalUserData();
        setLocale();
    }
    /**
     * These will fetch different configuration stuff that is needed to be obtained before
     * continuing. At the end of each process, a semaphore returns. You have to watch out
     * for all the semaphore to return before proceeding with the app launch as they are
     * essential for the platform to work.
     * @param pd Progress Dialog to dismiss when the gatekeeper unlocks the app
     */
    public void refreshUserContext(ProgressDialog pd) {
        // The gatekeeper's callback dismisses the progress dialog only when one was passed.
        // Institution data is chained as the callback of getUserData, so it starts only after
        // callInstituciones has stored the institution list. The user requests start right away.
        setBasicConfiguration();

        AppGatekeeper gatekeeper = new AppGatekeeper(this, () -> {
            if(pd != null)
                pd.dismiss();
        });

        final BlendedApiInterface bai = BlendedApiClient.getClient();
        getUserData(gatekeeper, bai, () -> getInstitutionData(gatekeeper, bai));
    }

    private void setLocale() {
        // LocaleHelper is applied only from API 17 on, and only when a locale has been cached.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
            String preferredLocale = getSharedPreferences(getBaseContext().getString(R.string.cache_objects), MODE_PRIVATE).getString("locale", "");
            if(preferredLocale != null && !preferredLocale.isEmpty()) {
                LocaleHelper.setLocale(this, preferredLocale);
            }
        }
    }

    private void setOneSignalUserData() {
        // The push tag is sent only for a non-empty user id.
        if(!BlendedApplication.getCurrentUser().getId().isEmpty()) {
            OneSignal.sendTag("user_id", BlendedApplication.getCurrentUser().getId());
        }
    }

    private void setCrashlyticsUserData() {
        if(!BlendedApplication.getCurrentUser().getId().isEmpty()) {
            Crashlytics.setUserIdentifier(BlendedApplication.getCurrentUser().getId());
        }
    }

    private void getInstitutionData(final AppGatekeeper gatekeeper, final BlendedApiInterface bai) {
        // Both the institution id and the user id must be non-empty, and they are parsed with
        // Integer.parseInt, so they must be numeric strings. Otherwise the out-of-service action
        // runs and no institution request is made.
        if (BlendedApplication.getCurrentInstitucion().getId() != null && !BlendedApplication.getCurrentInstitucion().getId().isEmpty()
                && BlendedApplication.getCurrentUser().getId() != null && !BlendedApplication.getCurrentUser().getId().isEmpty()) {

            // A Single is lazy, so the bookmarks request only starts when it is subscribed further
            // down.
            Single<ResponseBody> rbFav = bai.getFavoritos(Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()),
                    Integer.parseInt(BlendedApplication.getCurrentUser().getId()));

            // Each request handler's completion callback flips exactly one gatekeeper flag.
            BlendedApiRequestHandler.getConfiguraciones(this, Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()),
                    () -> gatekeeper.setActionBarColorLoaded(true));

            BlendedApiRequestHandler.getCanPost(this, Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()),
                    () -> gatekeeper.setCanPostLoaded(true));

            BlendedApiRequestHandler.getCanPostEvent(this, Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()),
                    Integer.parseInt(BlendedApplication.getCurrentUser().getId()),
                    () -> gatekeeper.setCanPostEvents(true));

            // Results are observed on the main thread so the toasts and preference writes run on
            // the UI thread.
            mCompositeDisposable.add(rbFav
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            rb -> {
                                try {
                                    if (rb != null) {
                                        SharedPreferences.Editor editor = getSharedPreferences(getBaseContext().getString(R.string.cache_objects), MODE_PRIVATE).edit();
                                        String response = rb.string();
                                        ArrayList<Integer> bookmarksArray = new ArrayList<>();
                                        // A body containing "error" stores an empty list.
                                        // Otherwise the id of each favorito is collected: two
                                        // favorites with ids 5 and 9 are cached as "[5,9]".
                                        if (!response.contains("error")) {
                                            JSONObject json = new JSONObject(response);

                                            JSONArray favoritosJsonArray = json.getJSONArray("favoritos");

                                            for (int i = 0; i < favoritosJsonArray.length(); i++) {
                                                Communication fav = new Communication(favoritosJsonArray.getJSONObject(i));
                                                bookmarksArray.add(fav.getId());
                                            }
                                        }
                                        // Bookmarks are cached as a JSON array of ints under
                                        // "bookmarks".
                                        editor.putString("bookmarks", new Gson().toJson(bookmarksArray));
                                        editor.apply();
                                    }
                                    // Also reached when the body is null, in which case the cached
                                    // bookmarks are left unchanged.
                                    gatekeeper.setBookmarksLoaded(true);
                                } catch (JSONException | IOException e) {
                                    Log.e("BLD", e.getMessage(), e);
                                    Toast.makeText(BlendedApplication.getAppContext(), R.string.there_was_an_error_getting_your_bookmarks, Toast.LENGTH_LONG).show();
                                }
                            }
                            ,
                            throwable -> {
                                // A failed request only logs and shows a toast.
                                Log.e("favoritos", "Fallo al obtener respuesta de GET favoritos");
                                Toast.makeText(BlendedApplication.getAppContext(), R.string.there_was_an_error_getting_your_bookmarks, Toast.LENGTH_LONG).show();
                            }
                    ));
        } else {
            // Without valid ids there is nothing to load for the institution.
            BlendedApiClient.outOfServiceAction(this);
        }
    }


    /**
     * All four requests are subscribed at once. Only the institutions result receives the callback
     * that starts the institution loads.
     */
    private void getUserData(AppGatekeeper gatekeeper, BlendedApiInterface bai, OnFinishedCallback callback) {
        Single<ResponseBody> rbInstituciones = bai.getInstituciones(Integer.parseInt(BlendedApplication.getCurrentUser().getId()));
        Single<DivisionesResponse> rdivisiones = bai.getDivisiones(Integer.parseInt(BlendedApplication.getCurrentUser().getId()));
        Single<ResponseBody> rbUser = bai.getUser(Integer.parseInt(BlendedApplication.getCurrentUser().getId()));
        Single<ResponseBody> rbRolesUsuario = bai.getRolesUsuario(Integer.parseInt(BlendedApplication.getCurrentUser().getId()));


        mCompositeDisposable.add(callInstituciones(gatekeeper, callback, rbInstituciones, this));
        mCompositeDisposable.add(callDivisiones(gatekeeper, rdivisiones, this));
        mCompositeDisposable.add(callUser(gatekeeper, rbUser, this));
        mCompositeDisposable.add(callRolesUsuarios(gatekeeper, rbRolesUsuario, this));
    }

    private Disposable callRolesUsuarios(AppGatekeeper gatekeeper, Single<ResponseBody> rbRu, BlendedActivity blendedActivity) {
        return rbRu
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        rb -> {
                            try {
                                if (rb != null) {
                                    String response = rb.string();
                                    // The "roles" field is stored as raw text, or as an empty
                                    // string when it is null or absent. getCurrentUserRole later
                                    // parses it as a JSON int array such as "[1,3]".
                                    JSONObject json = new JSONObject(response);

                                    String roles = "";
                                    if(!json.isNull("roles")) {
                                        // hay roles, entonces los seteo
                                        roles = json.getString("roles");
                                    }

                                    SharedPreferences.Editor editor = blendedActivity.getSharedPreferences(blendedActivity.getString(R.string.cache_objects), MODE_PRIVATE).edit();
                                    editor.putString("user_role", roles);
                                    editor.apply();
                                }
                                // Marked loaded even when the body is null, without touching the
                                // cached role.
                                gatekeeper.setRolesUsuarioLoaded(true);
                            } catch (JSONException | IOException e) {
                                Log.e("BLD", e.getMessage(), e);
                                Toast.makeText(getBaseContext(), R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                                // An unreadable roles response logs the user out, since roles are
                                // needed to use the app.
                                logoutOperation();
                            }
                        }
                        ,
                        throwable -> {
                            Log.e("getRolesUsuario", throwable.getMessage());
                            Toast.makeText(getBaseContext(), R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                            logoutOperation();
                        }
                );
    }

    private Disposable callDivisiones(AppGatekeeper gatekeeper, Single<DivisionesResponse> rdivisiones, BlendedActivity blendedActivity) {
        return rdivisiones
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        drd -> {
                            try {
                                // The divisions are kept on the application object, where the
                                // permission checks read them. Any exception while storing them, a
                                // null response included, leads to logout.
                                List<Division> divisiones = drd.getDivisiones();
                                BlendedApplication.get().setUserDivisions(divisiones);

                                gatekeeper.setDivisionesLoaded(true);
                            } catch (Exception e) {
                                Log.e("BLD", e.getMessage(), e);
                                Toast.makeText(getBaseContext(), R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                                logoutOperation();
                            }
                        }
                        ,
                        throwable -> {
                            Log.e("getDivisiones", throwable.getMessage());
                            Toast.makeText(getBaseContext(), R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                            logoutOperation();
                        }
                );
    }

    private Disposable callInstituciones(final AppGatekeeper gatekeeper, final OnFinishedCallback callback, Single<ResponseBody> rbInstituciones, BlendedActivity blendedActivity) {
        return rbInstituciones
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rb -> {
                    // This is the same cache_objects file that logoutOperation clears.
                    SharedPreferences pref = getSharedPreferences(getBaseContext().getString(R.string.cache_objects), MODE_PRIVATE);
                    try {
                        if (rb != null) {
                            String response = rb.string();
                            // The body is parsed twice, once for the "instituciones" array and
                            // once for the "admins" object. A missing key throws JSONException and
                            // leads to logout.
                            JSONArray instituciones = new JSONObject(response).getJSONArray("instituciones");
                            JSONObject admins = new JSONObject(response).getJSONObject("admins");

                            // A user with no institutions cannot enter, so an empty array logs
                            // them out.
                            if (instituciones.toString().equals("[]")) {
                                Toast.makeText(getBaseContext(), R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                                logoutOperation();
                            } else {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("user_instituciones", instituciones.toString());

                                // The first institution becomes current only when none is cached,
                                // so an institution chosen earlier survives a refresh.
                                String curr_inst = pref.getString("current_institucion", "");
                                if (curr_inst == null || curr_inst.isEmpty()) {
                                    editor.putString("current_institucion", instituciones.getJSONObject(0).toString());
                                }

                                editor.apply();

                                // Each key of admins identifies an institution and maps to that
                                // institution's admin user, which is saved through
                                // InstitucionAdminManager.
                                final Iterator<String> iter = admins.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    User admin = new User(admins.getJSONObject(key));
                                    InstitucionAdminManager.setInstitucionAdmin(getBaseContext(), key, admin);
                                }

                                // The flag is set first, then the callback starts the
                                // institution-level requests.
                                gatekeeper.setInstitucionesLoaded(true);

                                callback.finished();
                            }
                        } else {
                            // A null body cannot be checked for institutions, so it is treated
                            // like an empty list.
                            Toast.makeText(getBaseContext(), R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                            logoutOperation();
                        }
                    } catch (JSONException|IOException|NullPointerException e) {
                        // NullPointerException is caught together with the parse errors, and all
                        // of them log out.
                        Toast.makeText(getBaseContext(), R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                        logoutOperation();
                        Log.e("BLD", e.getMessage(), e);
                    }
                }
                ,
                throwable -> {
                    // Unlike a bad response, a failed request only shows a retry toast and does
                    // not log out.
                    Log.e("getInstituciones", throwable.getMessage());
                    Toast.makeText(getBaseContext(), R.string.error_connecting_to_the_platform_retrying, Toast.LENGTH_LONG).show();
                }
        );
    }

    private Disposable callUser(AppGatekeeper gatekeeper, Single<ResponseBody> rbUser, BlendedActivity blendedActivity) {
        return rbUser
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((rb, throwable) -> {
                    // on error rb is null and the user is still marked as updated
                    try {
                        // The subscriber receives both the value and the error, and exactly one of
                        // them is set.
                        if (rb != null) {
                            String response = rb.string();
                            JSONObject userSRC = new JSONObject(response);

                            SharedPreferences pref = getSharedPreferences(getBaseContext().getString(R.string.cache_objects), MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();

                            // Only the nested "user" object is cached, replacing any earlier
                            // cached user.
                            editor.putString("user", userSRC.getJSONObject("user").toString());
                            editor.apply();
                        }
                        gatekeeper.setUserUpdated(true);
                    } catch (IOException | JSONException e) {
                        Log.e("BLD", e.getMessage(), e);
                        // as on a request error, the cached user stays and entry goes on
                        gatekeeper.setUserUpdated(true);
                    }
                });
    }

    /**
     * Rebuilds the institution list from the JSON cached by callInstituciones. When nothing is
     * cached, the default cannot be parsed as JSON, so the method returns null rather than an
     * empty list, and callers must handle null.
     */
    public List<Institucion> getUserInstituciones() {
        SharedPreferences pref = getSharedPreferences(getString(R.string.cache_objects), MODE_PRIVATE);
        try {
            JSONArray inst = new JSONArray(pref.getString("user_instituciones", ""));
            List<Institucion> instituciones = new ArrayList<>();
            for (int i = 0; i < inst.length(); i++) {
                instituciones.add(new Institucion((JSONObject) inst.get(i)));
            }
            return instituciones;
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Stores the string exactly as given; it should have the same JSON shape as the entries
     * callInstituciones writes, since that is where the current institution comes from.
     */
    public void setCurrentInstitucion(String institucion) {
        SharedPreferences pref = getSharedPreferences(getString(R.string.cache_objects), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("current_institucion", institucion);
        editor.apply();
    }

    /**
     * Turns the cached role ids into display text: "[2,5]" becomes a list of 2 and 5 for
     * Rol.getDisplayableRolesString. The name map is set first so the conversion can resolve
     * names. An empty cache returns an empty string.
     */
    public String getCurrentUserRole() {
        String rolesString = "";
        Rol.setNameMap(BlendedApplication.getAppContext());
        try {
            rolesString = getSharedPreferences(getString(R.string.cache_objects), MODE_PRIVATE).getString("user_role", "");
        } catch (Exception e) {
            Log.e("BLD", e.getMessage(), e);
        }
        if(rolesString != null && rolesString.length() > 0) {
            rolesString = Rol.getDisplayableRolesString(Arrays.asList(new Gson().fromJson(rolesString, Integer[].class)));
        }

        return rolesString;
    }

    // ========================================================= POPUPS ===========================================================================
    public void logoutOperation() {
        // Clearing the whole file removes the cached user, institutions, current institution,
        // roles and bookmarks together.
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.cache_objects), MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();

        // Stops push delivery for the user who is logging out.
        BlendedApplication.oneSignalUnsubscribe();

        // Set to reset InboxFragment and NewsFeedFragment flags
        InboxFragment.setLazyRefreshInbox(true);
        NewsFeedFragment.lazyRefreshNewsFeed();

        Intent i = new Intent(getApplicationContext(), LandingActivity.class);
        // CLEAR_TOP together with finish returns the user to the landing screen with this activity
        // removed.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public void logoutDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // The custom layout is inflated into this container, so the dialog shows alert_custom with
        // its title and two buttons.
        FrameLayout layout = new FrameLayout(this);
        builder.setView(layout);
        AlertDialog alertDialog = builder.create();

        View viewAlertCustom = alertDialog.getLayoutInflater().inflate(R.layout.alert_custom, layout);

        alertDialog.show();

        TextView title = viewAlertCustom.findViewById(R.id.dialog_tv_title);
        title.setText(getString(R.string.logout_confirm));
        Button btnLeft = viewAlertCustom.findViewById(R.id.dialog_btn_left);
        btnLeft.setText(getString(R.string.no));
        Button btnRight = viewAlertCustom.findViewById(R.id.dialog_btn_right);
        btnRight.setText(getString(R.string.yes));

        // "No" only closes the dialog; "Yes" closes it and logs out.
        btnLeft.setOnClickListener(view -> alertDialog.dismiss());

        btnRight.setOnClickListener(view -> {
            alertDialog.dismiss();
            logoutOperation();
        });


    }

    // ========================================================= INBOX ===========================================================================

    public void openInboxConversation(String user_id) {
        // The user id must be numeric, because it is passed as an int extra under "otheruser_id".
        Intent i = new Intent(this, ChatActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("otheruser_id", Integer.parseInt(user_id));
        startActivity(i);
    }

    // ========================================================= ACL ===========================================================================
    public boolean currentUserCanPostAnyInCurrentInstitution() {
        // The cached "user_canpost" value is a JSON array of division ids as strings. The result
        // is true if any of the user's divisions appears in it: for ["12","40"] and divisions 7
        // and 40 it is true. An empty cache, no divisions or no current institution give false.
        String cachedCanpost = getSharedPreferences(getString(R.string.cache_objects), MODE_PRIVATE).getString("user_canpost", "");
        boolean hasPermissionToPost = false;

        if (cachedCanpost != null && !cachedCanpost.isEmpty()) {
            List<Division> userDivisions = BlendedApplication.getUserDivisions();
            List<Division> userCanPostDivisions = new ArrayList<>();
            List<String> canPostArray = Arrays.asList(new Gson().fromJson(cachedCanpost, String[].class));
            Institucion i = BlendedApplication.getCurrentInstitucion();

            if (canPostArray.size() > 0 && userDivisions != null && i != null) {
                for (Division d : userDivisions) {
                    if (canPostArray.contains(d.getId())) {
                        userCanPostDivisions.add(d);
                    }
                }

                if (userCanPostDivisions.size() > 0) {
                    hasPermissionToPost = true;
                }
            }
        }
        return hasPermissionToPost;
    }

    public boolean currentUserCanPostEventAnyInCurrentInstitution() {
        // Same check against "user_canpost_event", but a division counts only when its course is
        // neither extra nor a group, meaning both getEsExtra and getEsGrupo return 0.
        String cachedCanpost = getSharedPreferences(getString(R.string.cache_objects), MODE_PRIVATE).getString("user_canpost_event", "");
        boolean hasPermissionToPost = false;

        if (cachedCanpost != null && !cachedCanpost.isEmpty()) {
            List<Division> userDivisions = BlendedApplication.getUserDivisions();
            List<Division> userCanPostDivisions = new ArrayList<>();
            List<String> canPostArray = Arrays.asList(new Gson().fromJson(getSharedPreferences(getString(R.string.cache_objects), MODE_PRIVATE).getString("user_canpost_event", ""), String[].class));
            Institucion i = BlendedApplication.getCurrentInstitucion();

            if (canPostArray.size() > 0 && userDivisions != null && i != null) {
                for (Division d : userDivisions) {
                    if (canPostArray.contains(d.getId())
                            && d.getCurso().getEsExtra() == 0
                            && d.getCurso().getEsGrupo() == 0) {
                        userCanPostDivisions.add(d);
                    }
                }

                if (userCanPostDivisions.size() > 0) {
                    hasPermissionToPost = true;
                }
            }
        }

        return hasPermissionToPost;
    }

    public void setToolBarTitle(final String title) {

        // Does nothing on screens without an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear cancels any startup request still pending when the screen stops. Unlike dispose,
        // it keeps the composite usable, so a later refreshUserContext can add new subscriptions.
        mCompositeDisposable.clear();
    }
}
