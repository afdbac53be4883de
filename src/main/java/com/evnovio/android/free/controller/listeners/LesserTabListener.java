/*
 * Shows one fragment in the newsfeed frame while its ActionBar tab is selected and removes it when
 * the tab is deselected, all inside the transaction the ActionBar passes in. setFragment changes
 * the fragment used by later selections, and the optional callback runs after each selection.
 */
package com.evnovio.android.free.controller.listeners;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.evnovio.android.free.R;

class LesserTabListener implements ActionBar.TabListener {
	private final OnSelectedCallback callback;
	private Fragment fragment;

	interface OnSelectedCallback {
		public void onSelected();
	}

	public LesserTabListener(Fragment fragment, OnSelectedCallback callback) {
		this.fragment = fragment;
		this.callback = callback;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tag is the fragment's simple class name, so a later lookup by that name finds it.
        ft.replace(R.id.frame_newsfeed, fragment, fragment.getClass().getSimpleName());
		tab.select();
		if (callback != null) {
			callback.onSelected();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Removes whichever fragment the field holds now, so calling setFragment between select
		// and unselect would remove a different fragment from the one that was shown.
		ft.remove(fragment);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
