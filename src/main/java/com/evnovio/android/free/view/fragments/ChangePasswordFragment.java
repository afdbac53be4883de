/*
 * Checks the three entered passwords, sends the change for the current user, and on success
 * confirms with a toast and advances the first-login pager. A modal progress dialog covers the
 * request, and the request is added to mCompositeDisposable so it lives only as long as the
 * fragment.
 */
package com.evnovio.android.free.view.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.view.activities.FirstLogin;

/**
 * Last page of the first-login flow: the user replaces the given password with one of their own.
 * The flow moves on once the server accepts the change.
 */
public class ChangePasswordFragment extends BlendedPagedFragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ChangePasswordFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        final EditText actualPassEt = view.findViewById(R.id.actual_pass_et);
        final EditText newPassEt = view.findViewById(R.id.new_pass_et);
        final EditText confirmNewPassEt = view.findViewById(R.id.confirm_new_pass_et);
        final Button confirm = view.findViewById(R.id.change_password_btn);

        confirm.setOnClickListener(v -> {
            String actualPass = actualPassEt.getText().toString();
            String newPass = newPassEt.getText().toString();
            String confirmNewPass = confirmNewPassEt.getText().toString();
            // Nothing is sent unless the shared validation rule from the settings screen accepts
            // the current, new and confirmed passwords.
            if (SettingsFragment.validPasswordCombination(getActivity(), actualPass, newPass, confirmNewPass)) {
                // The request handler dismisses the dialog when the change fails; it stays
                // cancelable.
                final ProgressDialog pd = ProgressDialog.show(getBActivity(), getString(R.string.reset_password),
                        getString(R.string.loading_please_stand_by), true, true);
                // The call gets the dialog, the user id, both passwords and a success callback
                // that runs only after the server accepts.
                mCompositeDisposable.add(BlendedApiRequestHandler.changePasswordApiCall(pd,
                        BlendedApplication.getCurrentUser().getId(), actualPass, newPass,
                        () -> {
                            // The dialog is closed before moving on, so it does not remain over
                            // the next step.
                            pd.dismiss();
                            Toast.makeText(getActivity(), R.string.password_was_changed, Toast.LENGTH_SHORT).show();
                            nextStep();
                        }));
            }
        });
        return view;
    }

    @Override
    public void nextStep() {
        // Advancing is delegated to the first-login activity's static step method.
        FirstLogin.MoveNext();
    }
}
