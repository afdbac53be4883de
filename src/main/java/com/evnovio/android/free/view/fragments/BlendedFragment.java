/*
 * Base fragment with helpers shared by the app's screens: opening a profile, swapping child
 * fragments with slide animations, and passing back presses to BackPressImpl. On resume it reports
 * its class name to the hosting BlendedActivity. Subscriptions that subclasses add to
 * mCompositeDisposable are disposed on every stop.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.BackPressImpl;
import com.evnovio.android.free.model.entities.OnBackPressListener;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.activities.ProfileActivity;

import io.reactivex.disposables.CompositeDisposable;

public class BlendedFragment extends Fragment implements OnBackPressListener {

    /**
     * clear() disposes the held subscriptions but leaves the container usable, so a subclass can
     * add to it again after the next start.
     */
    final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * The returned listener calls gotoProfile only when the view is clicked.
     */
    public View.OnClickListener gotoProfileListener(String userId, int type) {
        return view -> gotoProfile(userId, type);
    }

    /**
     * Passes type and userId as intent extras under the keys "type" and "userId".
     */
    public void gotoProfile(String userId, int type) {
        Intent intent = new Intent(getBActivity(), ProfileActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getBActivity() != null) {
            // Reports the simple class name, e.g. "AvisoFragment" for that subclass.
            getBActivity().setCurrentFragment(this.getClass().getSimpleName());
        }
    }

    @Override
    public boolean onBackPressed() {
        return new BackPressImpl(this).onBackPressed();
    }

    /**
     * Casts the host activity, so a host that is not a BlendedActivity throws ClassCastException;
     * the result is null while the fragment is detached.
     */
    public BlendedActivity getBActivity() {
        return (BlendedActivity) super.getActivity();
    }

    /**
     * Uses the child fragment manager, so containerViewId must belong to this fragment's view.
     * Returns without doing anything while the fragment is detached. If the commit fails with
     * IllegalStateException, for example after the state has been saved, the failure is logged and
     * the replace does not happen. The animations are enter, exit, pop-enter and pop-exit, so the
     * new fragment slides in from the right.
     */
    public void replaceFragment(@IdRes int containerViewId, Fragment fragment, @Nullable String fragmentTag,
                                boolean backStack) {
        if (getActivity() == null) {
            return;
        }
        try {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);
            transaction.replace(containerViewId, fragment, fragmentTag);
            if (backStack) {
                transaction.addToBackStack(fragmentTag);
            }
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } catch (IllegalStateException e) {
            Log.e("BLD", "Invalid fragment operation for current state");
        }
    }

    /**
     * Same as replaceFragment but with the animation pairs swapped, so the new fragment slides in
     * from the left.
     */
    public void backwardsAnimReplaceFragment(@IdRes int containerViewId, Fragment fragment, @Nullable String fragmentTag,
                                             boolean backStack) {
        if (getActivity() == null) {
            return;
        }
        try {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.slide_in_left,
                    R.anim.slide_out_right,
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
            );
            transaction.replace(containerViewId, fragment, fragmentTag);
            if (backStack)  {
                transaction.addToBackStack(fragmentTag);
            }
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } catch(IllegalStateException e) {
            Log.e("BLD", "Invalid fragment operation for current state");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mCompositeDisposable.clear();
    }

    /**
     * Empty here; it does nothing unless a subclass overrides it.
     */
    void setCurrentActionTab(int index) {
    }
}
