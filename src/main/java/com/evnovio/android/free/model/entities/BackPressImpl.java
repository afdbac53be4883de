package com.evnovio.android.free.model.entities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends back presses to the first child fragment, if that fragment handles them too.
 */
public class BackPressImpl implements OnBackPressListener {
    private final Fragment parentFragment;
    /**
     * Static list, shared by every instance.
     */
    private static List<WeakReference<Fragment>> mFragList = new ArrayList<>();

    public BackPressImpl(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public boolean onBackPressed() {
        try{
            if (parentFragment == null) return false;
            int childCount = parentFragment.getChildFragmentManager().getBackStackEntryCount();
            if (childCount == 0) {
                return false;
            }

            Fragment fragment;
            Class<OnBackPressListener> reqIFace = OnBackPressListener.class;
            FragmentManager childFragmentManager = parentFragment.getChildFragmentManager();
            // Only the child at index 0 is checked, not the top of the back stack.
            if (reqIFace.isInstance(childFragmentManager.getFragments().get(0))) {
                fragment = childFragmentManager.getFragments().get(0);
            } else {
                return false;
            }

            // Si el hijo no maneja el back, se saca del back stack
            if (!((OnBackPressListener) fragment).onBackPressed()) {
                childFragmentManager.popBackStackImmediate();
            }
            return true;
        }
        catch(IllegalStateException e){
            return false;
        }
    }
}
