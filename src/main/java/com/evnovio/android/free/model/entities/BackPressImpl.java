package com.evnovio.android.free.model.entities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends back presses to the child fragment on top, if that fragment handles them too.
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

            Fragment fragment = null;
            Class<OnBackPressListener> reqIFace = OnBackPressListener.class;
            FragmentManager childFragmentManager = parentFragment.getChildFragmentManager();
            // The child on top of the back stack is the last one added that handles back presses
            // (others, such as Glide's request manager, are skipped).
            List<Fragment> children = childFragmentManager.getFragments();
            for (int i = children.size() - 1; i >= 0 && fragment == null; i--) {
                if (reqIFace.isInstance(children.get(i))) {
                    fragment = children.get(i);
                }
            }
            if (fragment == null) {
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
