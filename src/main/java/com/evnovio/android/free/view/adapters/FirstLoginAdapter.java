/*
 * Supplies first-login pager pages by instantiating fragment classes from an ordered list on
 * demand. The order is BienvenidoFragment, then RegisterHijosFragment and DisplayHijosFragment
 * only when alumnoRequired is true, then EditarMailFragment and ChangePasswordFragment. The page
 * count starts at the list size and can be changed within 1 to 10 through setCount.
 */
package com.evnovio.android.free.view.adapters;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.evnovio.android.free.view.fragments.BienvenidoFragment;
import com.evnovio.android.free.view.fragments.ChangePasswordFragment;
import com.evnovio.android.free.view.fragments.DisplayHijosFragment;
import com.evnovio.android.free.view.fragments.EditarMailFragment;
import com.evnovio.android.free.view.fragments.RegisterHijosFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This pager adapter provides the first-login pages from a fixed list of fragment classes.
 *
 */
public class FirstLoginAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    private int mCount;
    /**
     * Static, so a single list is shared by every instance; each constructor clears and refills
     * it, which also changes the pages of any adapter built earlier.
     */
    private final static List<Class> firstLoginFlow = new ArrayList<>();

    public FirstLoginAdapter(FragmentManager fm, boolean alumnoRequired) {
        super(fm);
        firstLoginFlow.clear();
        firstLoginFlow.add(BienvenidoFragment.class);
        if(alumnoRequired){
            firstLoginFlow.add(RegisterHijosFragment.class);
            firstLoginFlow.add(DisplayHijosFragment.class);
        }
        firstLoginFlow.add(EditarMailFragment.class);
        firstLoginFlow.add(ChangePasswordFragment.class);
        // The count is 5 with alumnoRequired and 3 without.
        mCount = firstLoginFlow.size();
	}

	@Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
	public Fragment getItem(int position) {
        try {
                // newInstance needs an accessible no-argument constructor; if instantiation fails,
                // the error is logged and null is returned.
                return (Fragment) firstLoginFlow.get(position).newInstance();

        } catch (InstantiationException | IllegalAccessException e) {
            Log.e("BLD", e.getMessage(), e);
        }
        return null;
	}

	@Override
    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        // Counts outside 1 to 10 are ignored; an accepted count triggers notifyDataSetChanged so
        // the pager rebuilds its pages.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Test";
    }

}
