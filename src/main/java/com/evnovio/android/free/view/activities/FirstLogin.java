package com.evnovio.android.free.view.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.OnBackPressListener;
import com.evnovio.android.free.view.adapters.FirstLoginAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;

/**
 * First-login wizard: welcome, [children registration and confirmation, for parents], email and
 * password pages. Each page moves on with MoveNext(); after the last one the first login is
 * recorded and the app starts as after a normal login.
 */
public class FirstLogin extends BlendedActivity {

    /**
     * The pages call the static MoveNext(), so the running wizard is kept here.
     */
    private static WeakReference<FirstLogin> instance = new WeakReference<>(null);

    private ViewPager pager;
    private FirstLoginAdapter adapter;
    private boolean flowEnded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login);

        // The pages that register the user's children are shown to parents only.
        boolean parent = getIntent().getIntExtra("isParent", 0) == 1;
        adapter = new FirstLoginAdapter(getSupportFragmentManager(), parent);
        pager = findViewById(R.id.first_login_pager);
        pager.setAdapter(adapter);
        CirclePageIndicator indicator = findViewById(R.id.first_login_indicator);
        indicator.setViewPager(pager);

        instance = new WeakReference<>(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance.get() == this) {
            instance.clear();
        }
    }

    /**
     * Moves the wizard to its next page; on the last page ends the wizard.
     */
    public static void MoveNext() {
        FirstLogin firstLogin = instance.get();
        if (firstLogin != null) {
            firstLogin.moveNext();
        }
    }

    private void moveNext() {
        int current = pager.getCurrentItem();
        if (current < adapter.getCount() - 1) {
            pager.setCurrentItem(current + 1);
        } else {
            finishFlow();
        }
    }

    /**
     * Records the first login (server and cache, so the launcher no longer opens the wizard), then
     * loads the user context; its gatekeeper opens MainActivity and finishes this activity.
     */
    private void finishFlow() {
        if (flowEnded) {
            return;
        }
        flowEnded = true;

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.loading_please_stand_by));
        progressDialog.setCancelable(false);
        progressDialog.show();

        getSharedPreferences(getString(R.string.cache_objects), MODE_PRIVATE).edit()
                .putString("user_isFirst", "0")
                .apply();

        mCompositeDisposable.add(BlendedApiClient.getClient()
                .postFirstLogin(Integer.parseInt(BlendedApplication.getCurrentUser().getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((responseBody, throwable) -> {
                    if (throwable != null) {
                        Log.e("BLD", "firstlogin: " + throwable.getMessage());
                    }
                    refreshUserContext(progressDialog);
                }));
    }

    @Override
    public void onBackPressed() {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
        Fragment page = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.first_login_pager + ":" + pager.getCurrentItem());
        if (page instanceof OnBackPressListener && ((OnBackPressListener) page).onBackPressed()) {
            return;
        }
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }
}
