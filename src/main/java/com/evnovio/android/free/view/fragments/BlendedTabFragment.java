/*
 * Base for tab fragments, each of which must implement scrollToTop.
 */
package com.evnovio.android.free.view.fragments;

@SuppressWarnings("unused")
public abstract class BlendedTabFragment extends BlendedFragment {
    public abstract void scrollToTop();
}
