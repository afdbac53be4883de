/*
 * Full-screen picture pager: the window flag is set before the layout is inflated, and
 * PicturePageAdapter pages through the "urls" extra starting at "pos".
 */
package com.evnovio.android.free.view.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.evnovio.android.free.R;
import com.evnovio.android.free.view.adapters.PicturePageAdapter;

import java.util.ArrayList;

/**
 * Full-screen pictures: the extra "urls" (an ArrayList of picture URLs) shown through
 * PicturePageAdapter, starting at the extra "pos".
 */
public class SliderActivity extends BlendedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_slider);

        @SuppressWarnings("unchecked")
        ArrayList<String> urls = (ArrayList<String>) getIntent().getSerializableExtra("urls");
        // A missing extra gives an empty list, so the pager shows nothing rather than failing.
        if (urls == null) {
            urls = new ArrayList<>();
        }

        ViewPager pager = findViewById(R.id.slider_pager);
        pager.setAdapter(new PicturePageAdapter(this, urls));
        // Without "pos" the pager opens on the first picture.
        pager.setCurrentItem(getIntent().getIntExtra("pos", 0));
    }
}
