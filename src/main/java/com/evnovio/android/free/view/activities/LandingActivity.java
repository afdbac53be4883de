package com.evnovio.android.free.view.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evnovio.android.free.R;
import com.evnovio.android.free.constant.FragmentConst;
import com.evnovio.android.free.model.entities.OnBackPressListener;
import com.evnovio.android.free.view.fragments.LoginFragment;

/**
 * Login screen: hosts LoginFragment. Logout and the launcher (with no cached user) land here.
 */
public class LandingActivity extends BlendedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        if (savedInstanceState == null) {
            replaceFragment(R.id.landing_frame, new LoginFragment(), FragmentConst.FRAGMENT_LOGIN);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.landing_frame);
        if (fragment instanceof OnBackPressListener && ((OnBackPressListener) fragment).onBackPressed()) {
            return;
        }
        // LoginFragment is the only entry of the back stack: popping it would leave an empty screen.
        finish();
    }
}
