/*
 * First-login step where the user confirms an email address, prefilled from the cached user in
 * shared preferences. The confirm button needs both fields filled and equal; it then posts the
 * address for the current user and, on any reply, moves FirstLogin to its next step. A skip button
 * that also leads to the next step is offered only when the cached "user_isStudent" is absent,
 * empty or non-zero.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.view.activities.FirstLogin;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditarMailFragment extends BlendedPagedFragment {

    private EditText old_email_tv;
    private EditText new_email_tv;

    static public EditarMailFragment newInstance() {

        Bundle args = new Bundle();

        EditarMailFragment fragment = new EditarMailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.editar_mail_layout, container, false);

        // Without a context there are no preferences, so there is no cached user and the skip
        // button is hidden. A missing "user" entry yields "", which JSONObject rejects; the
        // exception is logged and user stays null.
        SharedPreferences sharedPreferences = getContext() != null ? getContext().getSharedPreferences(getContext().getString(R.string.cache_objects), Context.MODE_PRIVATE) : null;
        String userJsonStr = sharedPreferences != null ? sharedPreferences.getString("user", "") : null;
        User user = null;
        if (userJsonStr != null) {
            try {
                user = new User(new JSONObject(userJsonStr));
            } catch (JSONException ex) {
                Log.e("BLD", ex.getMessage(), ex);
            }
        }

        old_email_tv = view.findViewById(R.id.old_email_tv);
        new_email_tv = view.findViewById(R.id.email_confirm_tv);

        // Both fields start with the cached email, so confirming without edits sends that same
        // address again.
        if (user != null && user.getEmail() != null && !user.getEmail().isEmpty()) {
            old_email_tv.setText(user.getEmail());
            new_email_tv.setText(user.getEmail());
        }

        Button confirm = view.findViewById(R.id.confirmar_mail_btn);

        confirm.setOnClickListener(v -> {

            String old_email = old_email_tv.getText().toString();
            String new_email = new_email_tv.getText().toString();

            // Empty fields are refused first; after that the two entries must match exactly,
            // including case.
            if(!old_email.isEmpty() && !new_email.isEmpty()) {
                if (old_email.equals(new_email)) {
                    sendEmailConfirmation(new_email_tv.getText().toString());
                } else {
                    Toast.makeText(getActivity(), R.string.emails_do_not_match, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.must_complete_all_fields, Toast.LENGTH_SHORT).show();
            }




        });

        // Saltar email
        Button saltarBtn = view.findViewById(R.id.saltar_email_btn);
        // Texto explicativo
        TextView forgotPassword = view.findViewById(R.id.tv_forgot_password);
        String texto = getString(R.string.editar_mail_texto);
        // Si el email es opcional se agrega el aviso y se permite saltar el paso.
        String isStudent = sharedPreferences != null ? sharedPreferences.getString("user_isStudent", "") : "0";
        if(isStudent == null || isStudent.isEmpty() || Integer.parseInt(isStudent) != 0) {
            texto = getString(R.string.editar_mail_opcional) + " " + texto;
            saltarBtn.setPaintFlags(saltarBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            saltarBtn.setOnClickListener(v -> {
                nextStep();
            });
        } else {
            saltarBtn.setVisibility(View.GONE);
        }
        forgotPassword.setText(texto);
        return view;
    }

    /**
     * Posts {email: body} using the current user's id for both ids. The reply body is not
     * inspected, so any reply counts as success.
     */
    private void sendEmailConfirmation(String body) {

        Map<String, String> datos = new HashMap<>();
        datos.put("email", body);


        mCompositeDisposable.add(
                BlendedApiClient.getClient()
                .postDataPerfil(Integer.parseInt(BlendedApplication.getCurrentUser().getId()),
                        Integer.parseInt(BlendedApplication.getCurrentUser().getId()), datos)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        responseBody -> {
                            Toast.makeText(getActivity(), R.string.email_registered_successfully, Toast.LENGTH_SHORT).show();
                            FirstLogin.MoveNext();
                        },
                        throwable -> {
                            Toast.makeText(getActivity(), getString(R.string.error_email_registered_fail), Toast.LENGTH_LONG).show();
                            Log.e("BLD", throwable.getMessage(), throwable);
                        }
                ));


    }

    @Override
    public void nextStep() {
        FirstLogin.MoveNext();
    }
}
