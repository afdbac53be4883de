/*
 * Base for the pages of a step-by-step flow; each page implements nextStep to advance it.
 */
package com.evnovio.android.free.view.fragments;

public abstract class BlendedPagedFragment extends BlendedFragment {
    public abstract void nextStep();
}
