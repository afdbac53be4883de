/*
 * Gives a ViewPager one page per URL, each an inflated image_slider_item whose ZoomableDraweeView
 * loads that URL through FrescoImageController. The object handed to the pager for a page is the
 * view itself, which is why isViewFromObject compares by identity and destroyItem casts the object
 * back to View.
 */
package com.evnovio.android.free.view.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnovio.android.free.R;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.widgets.zoomable.ZoomableDraweeView;

import java.util.List;

public class PicturePageAdapter extends PagerAdapter {
    private final LayoutInflater layoutInflater;
    private final List<String> urls;
    private final BlendedActivity blendedActivity;

    public PicturePageAdapter(BlendedActivity blendedActivity, List<String> urls) {
        this.blendedActivity = blendedActivity;
        // Fetched once and reused for every page.
        layoutInflater = (LayoutInflater) this.blendedActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = layoutInflater.inflate(R.layout.image_slider_item, container, false);
        final ZoomableDraweeView ivImage = view.findViewById(R.id.drawee_item);

        FrescoImageController.displayZoomablePicture(blendedActivity, urls.get(position), ivImage);

        // The page has to be attached to the container here, since the pager only receives the
        // returned object.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
