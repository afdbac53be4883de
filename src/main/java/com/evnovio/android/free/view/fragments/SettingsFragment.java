/*
 * Shows the account settings screen: a password-change dialog and five notification switches kept
 * in step with the server. The dialog checks input locally with validPasswordCombination and only
 * then calls the password-change request. The switches are loaded once under a progress dialog;
 * their listeners are muted while the loaded values are applied and attached afterwards, so each
 * later toggle posts the full set of five flags.
 */
package com.evnovio.android.free.view.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.view.activities.MainActivity;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BlendedFragment {

    private User current_user;

    private SwitchCompat postSwitch;
    private SwitchCompat likeSwitch;
    private SwitchCompat messageSwitch;
    private SwitchCompat answerSwitch;
    private SwitchCompat eventSwitch;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        RelativeLayout rlPasswordReset = root.findViewById(R.id.settings_change_password);

        // Read once per view; its id is used for loading and posting the notification settings.
        current_user = BlendedApplication.getCurrentUser();

        ((MainActivity)getBActivity()).getAppBarLayout().setExpanded(true, true);

        // A new dialog and layout are built on every tap, so the fields start empty each time.
        rlPasswordReset.setOnClickListener(v -> {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(),
                    R.style.AlertDialogTheme);

            View layout = LayoutInflater.from(getContext()).inflate(R.layout.change_password,
                    null, false);

            // The positive listener here is an empty placeholder; the button gets its real handler
            // once the dialog is shown.
            AlertDialog alertDialog =
                    dialogBuilder.setMessage(R.string.reset_password)
                            .setPositiveButton(getString(R.string.ok),
                                    (dialog, which) -> {})
                            .setNegativeButton(getString(R.string.cancel),
                                    (dialog, which) -> dialog.dismiss()).setView(layout).create();
            // AlertDialog buttons exist only after show(), so their colours and the positive
            // button's handler are set in this listener.
            alertDialog.setOnShowListener(dialog -> {
                Button pos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button neg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                neg.setTextColor(getResources().getColor(R.color.red));
                pos.setTextColor(getResources().getColor(R.color.green));


                // replaces the default handler so the dialog stays open when validation fails
                pos.setOnClickListener(view -> {
                    TextView actualPassEt = layout.findViewById(R.id.actual_pass_et);
                    TextView newPassEt = layout.findViewById(R.id.new_pass_et);
                    TextView confirmNewPassEt = layout.findViewById(R.id.confirm_new_pass_et);

                    String actualPass = actualPassEt.getText().toString();
                    String newPass = newPassEt.getText().toString();
                    String confirmNewPass = confirmNewPassEt.getText().toString();
                        // validPasswordCombination shows its own toast for each failed check, so
                        // nothing more is done when it returns false.
                        boolean isVerified =
                                validPasswordCombination(getActivity(), actualPass, newPass, confirmNewPass);
                        if (isVerified) {
                            // The dialog is dismissed only from the callback passed here.
                            BlendedApiRequestHandler.changePasswordApiCall(null,
                                    BlendedApplication.getCurrentUser().getId(),
                                    actualPass, newPass,
                                    () -> {
                                        Toast.makeText(getActivity(),
                                                R.string.password_was_changed,
                                                Toast.LENGTH_SHORT).show();
                                        alertDialog.dismiss();
                                    });
                        }
                    });
            });
            alertDialog.show();
        });

        // Ids map to settings as post, like, answer, message, event; switch3 is answer and switch4
        // is message.
        postSwitch = root.findViewById(R.id.switch1);
        likeSwitch = root.findViewById(R.id.switch2);
        answerSwitch = root.findViewById(R.id.switch3);
        messageSwitch = root.findViewById(R.id.switch4);
        eventSwitch = root.findViewById(R.id.switch5);

        // Covers the screen until the settings arrive; back cancels it, a touch outside does not.
        ProgressDialog dialog = new ProgressDialog(getBActivity());
        dialog.setTitle(getBActivity().getString(R.string.configuration));
        dialog.setMessage(getBActivity().getString(R.string.loading_please_stand_by));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // Cancelling the load also leaves this screen through the activity's back handling.
        dialog.setOnCancelListener(dialogInterface -> {
            dialogInterface.dismiss();
            if(getBActivity()!=null){
                getBActivity().onBackPressed();
            }
        });
        dialog.show();


        Single<ResponseBody> apiResponse = BlendedApiClient.getClient().getNotificationSettings(Integer.parseInt(current_user.getId()));
        mCompositeDisposable.add(apiResponse
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> { //OnSuccess
                    try {
                        String str = value.string();
                        JSONObject respuesta = new JSONObject(str);

                        // keep the initial state from being posted back to the server
                        unregisterListeners();

                        // A switch is only turned on for a value of exactly 1; any other value
                        // leaves it as the layout inflated it. getInt throws for a missing key, so
                        // switches set before that point keep their state.
                        if (respuesta.getInt("post")==1){
                            postSwitch.setChecked(true);
                        }

                        if (respuesta.getInt("like")==1){
                            likeSwitch.setChecked(true);
                        }

                        if (respuesta.getInt("answer")==1){
                            answerSwitch.setChecked(true);
                        }

                        if (respuesta.getInt("mensaje")==1){
                            messageSwitch.setChecked(true);
                        }

                        if (respuesta.getInt("evento")==1){
                            eventSwitch.setChecked(true);
                        }

                    } catch (JSONException | IOException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }

                    // Runs after the catch, so changes are posted even when the response could not
                    // be read.
                    registerSwitchListeners();

                    // Reached only on success; the error branch below only logs, so there the
                    // progress dialog stays until the user cancels it.
                    dialog.dismiss();
                }, e -> { //OnError
                    Log.e("BLD", e.getMessage(), e);
                }));


        return root;
    }


    /**
     * No-op listeners replace the posting ones, so setChecked calls during loading send nothing.
     */
    private void unregisterListeners() {
        postSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });

        likeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });

        answerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });

        messageSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });

        eventSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });
    }

    /**
     * Each listener takes its own new state from isChecked and reads the other four from the
     * switches, so every toggle sends all five; turning like off with only post on sends (true,
     * false, false, false, false).
     */
    private void registerSwitchListeners() {

        postSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                postNotificationSettings(isChecked, likeSwitch.isChecked(), answerSwitch.isChecked(), messageSwitch.isChecked(), eventSwitch.isChecked()));

        likeSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                postNotificationSettings(postSwitch.isChecked(), isChecked, answerSwitch.isChecked(), messageSwitch.isChecked(), eventSwitch.isChecked()));

        answerSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                postNotificationSettings(postSwitch.isChecked(), likeSwitch.isChecked(), isChecked, messageSwitch.isChecked(), eventSwitch.isChecked()));

        messageSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                postNotificationSettings(postSwitch.isChecked(), likeSwitch.isChecked(), answerSwitch.isChecked(), isChecked, eventSwitch.isChecked()));

        eventSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                postNotificationSettings(postSwitch.isChecked(), likeSwitch.isChecked(), answerSwitch.isChecked(), messageSwitch.isChecked(), isChecked));
    }


    /**
     * A success response is ignored and a failure is only logged; the switch keeps its new
     * position either way.
     */
    private void postNotificationSettings(boolean post, boolean like, boolean answer, boolean message, boolean event) {

        Single<ResponseBody> apiResponse = BlendedApiClient.getClient().postNotificacionesSettings(Integer.parseInt(current_user.getId()), post, like, answer, message, event);
        mCompositeDisposable.add(apiResponse
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> { //OnSuccess
                }, e -> { //OnError
                    Log.e("BLD", e.getMessage(), e);
                }));

    }

    /**
     * Checks run in this order and stop at the first failure with a toast: an empty field, new
     * equal to current, confirmation mismatch. For current "a", new "a", confirm "b" the user sees
     * the must-be-different message, not the mismatch one.
     */
    static boolean validPasswordCombination(Context context, String actualPass, String newPass, String confirmNewPass) {
        if (actualPass.isEmpty() || newPass.isEmpty() || confirmNewPass.isEmpty()) {
            Toast.makeText(context, R.string.must_fill_all_fields, Toast.LENGTH_SHORT).show();
            return false;
        } else if (actualPass.equals(newPass)) {
            Toast.makeText(context, R.string.new_password_must_be_different_than_actual,
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (!newPass.equals(confirmNewPass)) {
            Toast.makeText(context, R.string.password_repeated_incorrectly,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
