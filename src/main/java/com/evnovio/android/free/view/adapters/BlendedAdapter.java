package com.evnovio.android.free.view.adapters;

import android.widget.BaseAdapter;

/**
 * Base of the app's ListView adapters.
 */
public abstract class BlendedAdapter extends BaseAdapter {
}
