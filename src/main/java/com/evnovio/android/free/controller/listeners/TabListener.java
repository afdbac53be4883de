/*
 * Drives the main tabs: selecting a tab commits a separate transaction that puts its fragment in
 * the newsfeed frame and pushes it onto the back stack, and the tab icon switches between the
 * selected and unselected resources. A static flag shared by all instances lets callers change the
 * selected tab without swapping fragments. Reselecting puts back a fragment that is no longer
 * added, and otherwise scrolls it to the top.
 */
package com.evnovio.android.free.controller.listeners;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.evnovio.android.free.R;
import com.evnovio.android.free.view.fragments.BlendedTabFragment;

class TabListener implements ActionBar.TabListener {
	/**
	 * Static, so one call to setVisualChange affects every TabListener until it is set again.
	 */
	private static boolean visualChange = false;
	private final int onSelectedResource;
	private final int onUnselectedResource;
	private BlendedTabFragment fragment;

	public TabListener(BlendedTabFragment fragment, int onSelectedResource, int onUnselectedResource) {
		this.fragment = fragment;
		this.onSelectedResource = onSelectedResource;
		this.onUnselectedResource = onUnselectedResource;
	}

	public void setFragment(BlendedTabFragment fragment) {
		this.fragment = fragment;
	}

	public static void setVisualChange(boolean visualChanged) {
		visualChange = visualChanged;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// A purely visual tab change only updates the icon
		if (!visualChange) {
			try {
				// Uses a transaction from the activity rather than ft, keyed and back-stacked by
				// the fragment's simple class name; if IllegalArgumentException is thrown, nothing
				// is replaced and the icon below is still set.
				FragmentTransaction fragmentTransaction = fragment.getBActivity().getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.frame_newsfeed, fragment, fragment.getClass().getSimpleName());
				fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
				fragmentTransaction.commit();
			} catch (IllegalArgumentException e) {
			}
		}
		tab.getCustomView().findViewById(R.id.tab_image).setBackgroundResource(onSelectedResource);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		tab.getCustomView().findViewById(R.id.tab_image)
				.setBackgroundResource(onUnselectedResource);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the fragment is not added, the same replace and back-stack step as in onTabSelected
		// runs; when it is added, only the scroll happens.
		if (!fragment.isAdded()) {
			try {
				FragmentTransaction fragmentTx = fragment.getBActivity().getSupportFragmentManager().beginTransaction();
				fragmentTx.replace(R.id.frame_newsfeed, fragment, fragment.getClass().getSimpleName());
				fragmentTx.addToBackStack(fragment.getClass().getSimpleName());
				fragmentTx.commit();
			} catch (IllegalArgumentException e) {
			}
		} else {
			fragment.scrollToTop();
		}
	}
}
