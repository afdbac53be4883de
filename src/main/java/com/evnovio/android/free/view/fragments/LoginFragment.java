/*
 * Drives the login screen. On creation it shows a loading dialog and fetches the country list,
 * which is then sorted and wired to a picker on the country label, and a country is preselected
 * from the saved locale. Tapping login or the keyboard's send action disables the button and calls
 * processLogin with the typed credentials and the Country whose name matches the label.
 * processLogin posts the login and, on success, stores the user data and locale before routing to
 * FirstLogin or refreshing the user context. showForgotDialog handles password recovery in its own
 * dialog. Each request's subscription is added to mCompositeDisposable and handled on the main
 * thread, and the success handlers first check that the activity's current fragment is still
 * "LoginFragment".
 */
package com.evnovio.android.free.view.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Country;
import com.evnovio.android.free.utils.LocaleHelper;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.activities.FirstLogin;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BlendedFragment {
    /**
     * Kept as a field so processLogin can hide the soft keyboard from it.
     */
    private EditText user;
    /**
     * Its text is re-read in the chosen country's language whenever a country is preselected or
     * picked.
     */
    private TextView firstTime;
    /**
     * Disabled while a login is running, so a second tap or send action is ignored. The
     * bad-credentials, parse-error, connection-error and empty-input paths enable it again.
     */
    private Button btn_login;
    /**
     * Holds the chosen country's display name; login resolves the Country from this text through
     * getCountry, so it must match a name exactly.
     */
    private TextView countryTv;
    private SharedPreferences sharedPref;

    /**
     * Reassigned for the country fetch and for each login; result handlers and onStop dismiss
     * whichever dialog it holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until the country response arrives, then sorted by name ignoring case; getCountry and
     * getCountryByLocale return null while it is null.
     */
    private List<Country> countries;

    public LoginFragment() { }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        user = rootView.findViewById(R.id.login_et_username);
        final EditText pass = rootView.findViewById(R.id.login_et_password);
        firstTime = rootView.findViewById(R.id.primera_vez_sugerencia_tv);
        btn_login = rootView.findViewById(R.id.login_btn_login);
        btn_login.setEnabled(true);
        final TextView forgotPassword = rootView.findViewById(R.id.tv_forgot_password);
        countryTv = rootView.findViewById(R.id.country_tv);

        forgotPassword.setOnClickListener(v -> showForgotDialog());

        btn_login.setOnClickListener(arg0 -> {
            // Disabled before the request starts so repeated taps cannot begin a second login.
            // getCountry returns null when the label matches no loaded country, and processLogin
            // then treats the input as incomplete.
            btn_login.setEnabled(false);
            processLogin(user.getText().toString(), pass.getText().toString(), getCountry(countryTv.getText().toString()));
        });

        pass.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Only IME_ACTION_SEND triggers a login, and only while the button is enabled, so the
            // keyboard path cannot overlap a login already in progress. Returning false for other
            // actions leaves them to their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND && btn_login.isEnabled()) {
                btn_login.setEnabled(false);
                processLogin(user.getText().toString(), pass.getText().toString(), getCountry(countryTv.getText().toString()));
                handled = true;
            }
            return handled;
        });

        // The non-cancelable loading dialog stays up until the country response or error handler
        // dismisses it.
        if (getActivity() != null) {
            progressDialog = new ProgressDialog(getBActivity());
            progressDialog.setTitle("");
            progressDialog.setMessage(getActivity().getString(R.string.loading_please_stand_by));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // The handlers run on the main thread because they change views and show toasts.
        mCompositeDisposable.add(BlendedApiClient.getClient().getCountries()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    // Stop if the login screen is no longer the current one.
                    if (getBActivity() != null && (getBActivity().getCurrentFragment() == null
                            || !getBActivity().getCurrentFragment().equals("LoginFragment"))) {
                        progressDialog.dismiss();
                        return;
                    }

                    // A JSONException or IOException here shows the retry error toast and closes the
                    // loading dialog.
                    try {
                        String responseStr = responseBody.string();
                        JSONObject json = new JSONObject(responseStr);

                        // Any reply containing an "error" key counts as a failed fetch, whatever
                        // its value.
                        if (json.has("error")) {
                            Toast.makeText(getActivity(), R.string.error_connecting_to_the_platform_retrying, Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        } else {
                            // getString throws JSONException when "countries" is absent, which
                            // sends control to the catch. The value's text is a JSON array that
                            // Gson decodes into Country objects.
                            String jsonStringCountries = json.getString("countries");
                            if (jsonStringCountries != null && jsonStringCountries.length() > 0) {
                                countries = Arrays.asList(new Gson().fromJson(jsonStringCountries, Country[].class));
                                // Sorts the list and wires the picker before preselection, so
                                // countries.get(0) below is the alphabetically first name.
                                countryDisplayAndSelection();

                                if (!countries.isEmpty() && getActivity() != null) {
                                    SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.cache_objects), Context.MODE_PRIVATE);
                                    // The locale is looked up in order: the cache preferences,
                                    // then the default preferences, then the device locale as
                                    // lowercase language_country. For example, a device set to
                                    // Spanish in Spain gives "es_es". The result must equal a
                                    // Country's getLanguage exactly, or the first country is
                                    // shown.
                                    String savedLocale = prefs.getString("locale", "");

                                    // Fall back to the app-wide preferences, then to the device locale.
                                    if (savedLocale == null || savedLocale.isEmpty()) {
                                        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(BlendedApplication.getAppContext());
                                        savedLocale = defaultPrefs.getString("locale", "");

                                        if (savedLocale == null || savedLocale.isEmpty()) {
                                            savedLocale = Locale.getDefault().getLanguage().toLowerCase()
                                                    + "_" + Locale.getDefault().getCountry().toLowerCase();
                                        }
                                    }

                                    if (!savedLocale.isEmpty()) {
                                        final Country currentCountry = getCountryByLocale(savedLocale);
                                        if (currentCountry != null) {
                                            countryTv.setText(currentCountry.getNombre());
                                            // LocaleHelper.setLocale returns a context for the
                                            // country's language, from which the two texts on this
                                            // screen are re-read.
                                            Context appContext = LocaleHelper.setLocale(getContext(), currentCountry.getLanguage());
                                            firstTime.setText(appContext.getString(R.string.primera_vez_sugerencia));
                                            // The hint is set on the TextInputLayout that wraps
                                            // the username field.
                                            TextInputLayout et = getActivity().findViewById(R.id.login_et_username_til);
                                            et.setHint(appContext.getString(R.string.hint_login_username));
                                        } else {
                                            // No country has this locale, so the alphabetically
                                            // first one is shown.
                                            countryTv.setText(countries.get(0).getNombre());
                                        }
                                    } else {
                                        countryTv.setText(countries.get(0).getNombre());
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.error_connecting_to_the_platform_retrying, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.error_connecting_to_the_platform_retrying, Toast.LENGTH_LONG).show();
                            }
                            // Closes the loading dialog after each branch of a non-error reply,
                            // including the two toast branches.
                            progressDialog.dismiss();
                        }
                    } catch (JSONException | IOException e) {
                        Log.e("BLD", e.getMessage(), e);
                        Toast.makeText(getActivity(), R.string.error_connecting_to_the_platform_retrying, Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }

                }, throwable -> {
                    // A network or stream failure shows a different message from the retry text
                    // used for unusable replies.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    Log.e("BLD", throwable.getMessage(), throwable);
                }));

        return rootView;
    }

    /**
     * Linear search by exact, case-sensitive display name. Returns null when the list is not
     * loaded, is empty or has no such name, which makes processLogin reject the input.
     */
    private Country getCountry(String nombre) {
        if (countries != null && !countries.isEmpty()) {
            for (Country c: countries) {
                if (c.getNombre().equals(nombre))
                    return c;
            }
        }
        return null;
    }

    /**
     * The same search keyed on getLanguage, so "es_es" matches only a country whose language value
     * is exactly that string.
     */
    private Country getCountryByLocale(String savedLocale) {
        if (countries != null && !countries.isEmpty()) {
            for (Country c: countries) {
                if (c.getLanguage().equals(savedLocale))
                    return c;
            }
        }
        return null;
    }

    /**
     * Sorts countries in place by name, ignoring case, and makes the country label open a dialog
     * that lists them in that order. Each tap builds a fresh dialog from the current list.
     */
    private void countryDisplayAndSelection() {
        if (countries.isEmpty()) return;

        Collections.sort(countries, (lhs, rhs) -> lhs.getNombre().compareToIgnoreCase(rhs.getNombre()));

        countryTv.setOnClickListener(v -> {
            final LinearLayout currentLayout = new LinearLayout(getContext());
            currentLayout.setOrientation(LinearLayout.VERTICAL);
            currentLayout.setBackgroundColor(getResources().getColor(R.color.grey));
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AlertDialogTheme);
            builder.setInverseBackgroundForced(true);
            builder.setView(currentLayout);
            final AlertDialog dialog = builder.create();
            for (final Country country: countries) {
                // Each row is inflated from country_spinner_tv with no parent and then added to
                // the vertical layout.
                final TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.country_spinner_tv, null, false);
                tv.setText(country.getNombre());
                tv.setOnClickListener(view -> {
                    // The label takes the tapped name, so a later login resolves this Country
                    // through getCountry.
                    countryTv.setText(((TextView)view).getText().toString());
                    if (getActivity() != null) {
                        sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.cache_objects), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Writes the country's language under "locale" in the cache preferences;
                        // the default preferences get the same key below. These are the keys read
                        // at startup, so the choice is preselected next time.
                        editor.putString("locale", country.getLanguage());
                        editor.apply();
                    }

                    // Update the app shared preferences if the user switched the country dropdown (to get a new adequate language).
                    SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor prefsEditor = appPrefs.edit();
                    prefsEditor.putString("locale", country.getLanguage()).apply();
                    dialog.dismiss();

                    // Update country specific strings for the first time message and the usernameET hint.
                    Context appContext = LocaleHelper.setLocale(getContext(), country.getLanguage());
                    firstTime.setText(appContext.getString(R.string.primera_vez_sugerencia));
                    TextInputLayout et = getActivity().findViewById(R.id.login_et_username_til);
                    et.setHint(appContext.getString(R.string.hint_login_username));
                });
                currentLayout.addView(tv);
            }
            dialog.show();
        });
    }

    /**
     * Requires a non-empty username and password and a resolved Country; otherwise it shows the
     * empty-credentials toast and enables the button again. country.getId() must hold a decimal
     * integer, since it is parsed with Integer.parseInt before the request is made.
     */
    private void processLogin(final String username, String pass, final Country country) {
        if (username != null && username.length() > 0 && pass != null && pass.length() > 0 && country != null) {
            Utils.hideSoftKeyboard(user);

            if (getActivity() != null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("");
                progressDialog.setMessage(getActivity().getString(R.string.login_in_please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            mCompositeDisposable.add(BlendedApiClient.getClient().postLogin(username, pass, Integer.parseInt(country.getId()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(responseBody -> {
                        // Stop if the login screen is no longer the current one.
                        if (getBActivity() == null || getBActivity().getCurrentFragment() == null
                                || !getBActivity().getCurrentFragment().equals("LoginFragment")) {
                            progressDialog.dismiss();
                            return;
                        }

                        try {
                            String responseStr = responseBody.string();
                            JSONObject jsonResp = new JSONObject(responseStr);
                            // An "error" key means the credentials were rejected; the user stays
                            // on this screen with the button enabled.
                            if (jsonResp.has("error")) {
                                Toast.makeText(getActivity(), R.string.error_login_bad_credentials, Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                                btn_login.setEnabled(true);
                            } else {
                                sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.cache_objects), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();

                                // Stores the raw user object and the first, parent and optional
                                // student flags as strings, so "first": 1 is saved as "1".
                                // user_isStudent is written only when present; otherwise any
                                // earlier value under that key stays.
                                editor.putString("user", jsonResp.getJSONObject("user").toString());
                                editor.putString("user_isFirst", Integer.toString(jsonResp.getInt("first")));
                                editor.putString("user_isParent", Integer.toString(jsonResp.getInt("parent")));
                                if(jsonResp.has("student")) editor.putString("user_isStudent", Integer.toString(jsonResp.getInt("student")));

                                // Uses the same "locale" key the picker writes, so the next launch
                                // preselects this country.
                                editor.putString("locale", country.getLanguage());
                                editor.apply();

                                // Store the chosen locale in the app-wide preferences as well.
                                SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor prefsEditor = appPrefs.edit();
                                prefsEditor.putString("locale", country.getLanguage()).apply();

                                // A first value of 1 sends the user to FirstLogin with the parent
                                // flag and finishes this activity. Any other value passes the
                                // progress dialog to refreshUserContext instead of dismissing it
                                // here.
                                if (jsonResp.getInt("first") == 1) {
                                    getBActivity().setBasicConfiguration();

                                    Intent superIntent = new Intent(getActivity(), FirstLogin.class);
                                    superIntent.putExtra("isParent", jsonResp.getInt("parent"));
                                    getBActivity().startActivity(superIntent);
                                    getActivity().finish();
                                    progressDialog.dismiss();
                                } else {
                                    getBActivity().refreshUserContext(progressDialog);
                                }
                            }
                        } catch (JSONException | IOException e) {
                            // A parse failure shows the connection error, closes the progress
                            // dialog and enables the button again.
                            Log.e("BLD", e.getMessage());
                            Toast.makeText(getActivity(), R.string.error_in_the_connection, Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                            btn_login.setEnabled(true);
                        }
                    }, throwable -> {
                        // A connection failure shows the connection error and lets the user try
                        // again.
                        Toast.makeText(getActivity(), getBActivity().getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                        Log.e("BLD", throwable.getMessage(), throwable);
                        btn_login.setEnabled(true);
                    }));
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_login_empty_credentials), Toast.LENGTH_LONG).show();
            }
            btn_login.setEnabled(true);
        }
    }


    /**
     * Opens a dialog built from alert_forgot that asks for an identifier and posts it to the
     * recovery endpoint. On success the same dialog switches to a confirmation state: the input
     * and both buttons hide, and the single OK button appears. An "error" reply or an empty input
     * shows the invalid_dni toast and leaves the dialog open for another try.
     */
    private void showForgotDialog() {
        if (getActivity() != null) {
            android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
            FrameLayout parent = new FrameLayout(getActivity());

            builderSingle.setView(parent);
            final android.support.v7.app.AlertDialog dialog = builderSingle.create();
            // Inflating into parent attaches the layout to the dialog's content, and the views are
            // then looked up from it.
            View view = dialog.getLayoutInflater().inflate(R.layout.alert_forgot, parent);

            dialog.show();

            final EditText et = view.findViewById(R.id.forgotpw_et_dni);
            final TextView tv = view.findViewById(R.id.forgotpw_tv_description);
            final Button button_neg = view.findViewById(R.id.dialog_btn_left);
            button_neg.setOnClickListener(v -> dialog.dismiss());

            final Button button_pos = view.findViewById(R.id.dialog_btn_right);
            final Button button_ok = view.findViewById(R.id.forgot_button_ok);
            button_ok.setOnClickListener(v -> dialog.dismiss());

            button_pos.setOnClickListener(v -> {
                // An empty input is rejected locally, without a request.
                if (et.getText() != null && et.getText().toString().length() > 0) {
                    final ProgressDialog pd = new ProgressDialog(getBActivity());
                    pd.setMessage(getActivity().getString(R.string.loading_please_stand_by));
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.show();

                    // The input is trimmed, so spaces around it are not sent.
                    mCompositeDisposable.add(BlendedApiClient.getClient().postRecoverEmail(et.getText().toString().trim())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(responseBody -> {
                                // Close both dialogs if the login screen is no longer the current one.
                                if (getBActivity().getCurrentFragment() == null || (getBActivity().getCurrentFragment() != null
                                        && !getBActivity().getCurrentFragment().equals("LoginFragment"))) {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    return;
                                }

                                // The progress dialog closes before parsing, so a parse failure
                                // below only logs and leaves the recovery dialog as it was.
                                pd.dismiss();

                                try {
                                    String responseStr = responseBody.string();
                                    JSONObject json = new JSONObject(responseStr);

                                    if (json.has("error")) {
                                        Toast.makeText(dialog.getContext(), getActivity().getString(R.string.invalid_dni), Toast.LENGTH_LONG).show();
                                    } else {
                                        Utils.hideSoftKeyboard(et);
                                        tv.setText(getActivity().getString(R.string.recover_mail_sent));
                                        et.setVisibility(View.GONE);
                                        button_pos.setVisibility(View.GONE);
                                        button_neg.setVisibility(View.GONE);
                                        button_ok.setVisibility(View.VISIBLE);
                                    }
                                } catch (JSONException | IOException e) {
                                    Log.e("BLD", e.getMessage(), e);
                                }
                            }, throwable -> {
                                // On a connection failure the recovery dialog stays open with its
                                // input, so the user can retry.
                                pd.dismiss();
                                Toast.makeText(getActivity(), getActivity().getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                                Log.e("BLD", throwable.getMessage(), throwable);
                            }));
                } else {
                    Toast.makeText(dialog.getContext(), getActivity().getString(R.string.invalid_dni), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onStop() {
        // Closes the dialog the field currently holds when the fragment stops.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onStop();
    }
}
