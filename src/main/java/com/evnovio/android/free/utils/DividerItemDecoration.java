package com.evnovio.android.free.utils;

import android.content.Context;

/**
 * Draws the theme's list divider between the rows of a RecyclerView.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    /**
     * orientation must be HORIZONTAL or VERTICAL; any other value throws IllegalArgumentException.
     */
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
