/*
 * Hosts a StatisticsFragment in the main layout's frame and hands it the launching intent's extras
 * as its arguments. It plays the same slide animation pair when the screen opens and when back
 * closes it.
 */
package com.evnovio.android.free.view.activities;

import android.os.Bundle;

import com.evnovio.android.free.R;
import com.evnovio.android.free.view.fragments.StatisticsFragment;

public class StatisticsActivity extends BlendedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        StatisticsFragment fragment = new StatisticsFragment();
        fragment.setArguments(getIntent().getExtras());
        replaceFragment(R.id.frame_newsfeed, fragment, "StatisticsFragment");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super, so the slide animation applies to the finishing transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
