package com.evnovio.android.free.view.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.User;

/**
 * Launcher. Decides where the app starts: the login screen when no user is cached, the first-login
 * wizard when the cached user has not finished it, otherwise the user context is reloaded and the
 * gatekeeper opens MainActivity (and finishes this activity).
 */
public class SplashScreenActivity extends BlendedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BlendedApiClient.outOfServiceAction comes back here with EXIT to close the app.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        // The layout is set only after the EXIT check, so a closing app shows nothing.
        setContentView(R.layout.activity_splash);

        User user = BlendedApplication.getCurrentUser();
        // A null or empty id means no user is logged in.
        if (user.getId() == null || user.getId().isEmpty()) {
            startActivity(new Intent(this, LandingActivity.class));
            finish();
            return;
        }

        // The flags survive the cache wipe of an update, together with "user".
        SharedPreferences cache = getSharedPreferences(getString(R.string.cache_objects), MODE_PRIVATE);
        // The flags are stored as the string "1". Any other value, or none, counts as false.
        if ("1".equals(cache.getString("user_isFirst", ""))) {
            Intent intent = new Intent(this, FirstLogin.class);
            // FirstLogin gets isParent as the int 1 or 0.
            intent.putExtra("isParent", "1".equals(cache.getString("user_isParent", "")) ? 1 : 0);
            startActivity(intent);
            finish();
            return;
        }

        // The layout shows its own progress bar, so no dialog is handed over.
        refreshUserContext(null);
    }
}
