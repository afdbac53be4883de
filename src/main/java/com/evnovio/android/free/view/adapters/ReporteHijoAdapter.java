/*
 * Pages through a list of per-child JSON reports, one ReporteHijoFragment per page. getItem builds
 * each fragment on demand from the entry's "hijo", "notas" and "inasistencias" fields. The page
 * count is kept separately from the list: it starts at the list size, and setCount can change it
 * to any value from 1 to 10. Every page has the same title and icon id 0. displayWeeklyDetail
 * finds a child by id and hands its data to HijoResumenDetailsFragment.
 */
package com.evnovio.android.free.view.adapters;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.evnovio.android.free.view.fragments.BlendedFragment;
import com.evnovio.android.free.view.fragments.HijoResumenDetailsFragment;
import com.evnovio.android.free.view.fragments.ReporteHijoFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReporteHijoAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
    private final BlendedFragment blendedFragment;
    private final List<JSONObject> hijosDataList;
    private int mCount;

    public ReporteHijoAdapter(final BlendedFragment blendedFragment, 
                              final FragmentManager fm, 
                              final List<JSONObject> hijosDataList) {
        super(fm);
        this.blendedFragment = blendedFragment;
        this.hijosDataList = hijosDataList;
        // This takes the list size once, at construction. Later changes to the list do not change
        // the count until setCount is called.
        this.mCount = hijosDataList.size();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Fragment getItem(final int index) {
        final JSONObject hijo = hijosDataList.get(index);
        return parseHijoDataToReporte(hijo);
    }

    private ReporteHijoFragment parseHijoDataToReporte(final JSONObject hijoData) {
        // A missing or JSON-null field leaves its empty string, so the fragment always gets three
        // non-null strings.
        String hijoName = "", notas = "", inasistencias = "";
        try {
            if (!hijoData.isNull("hijo")) {
                hijoName = hijoData.getString("hijo");
            }
            if (!hijoData.isNull("notas")) {
                // "notas" must be an array and "inasistencias" must be an object, and each is
                // passed on as JSON text. If either has another type, a JSONException skips the
                // rest of the block.
                notas = hijoData.getJSONArray("notas")
                        .toString();
            }
            if (!hijoData.isNull("inasistencias")) {
                inasistencias = hijoData.getJSONObject("inasistencias")
                        .toString();
            }
        } catch (JSONException e) {
            // After a parse error the fragment is still built, using the fields read before the
            // failure and empty strings for the others.
            Log.e("BLD", e.getMessage(), e);
        }
        return ReporteHijoFragment.newInstance(hijoName, notas, inasistencias);
    }

    @Override
    public int getCount() {
        return this.mCount;
    }

    public void setCount(final int count) {
        // For example, setCount(3) sets the count and refreshes the pager, while setCount(0) or
        // setCount(11) is ignored without any notice.
        if (count > 0 && count <= 10) {
            this.mCount = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getIconResId(final int index) {
        return 0;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // The title is the same for every position.
        return "Notificaciones";
    }

    /**
     * Matches the id of each child's "hijo" user, so the first child with that id wins. Returns
     * null when none match.
     */
    private JSONObject getChildDataById(final String id) {
        for (JSONObject jsonObject : hijosDataList) {
            final JSONObject hijo = jsonObject.optJSONObject("hijo");
            if (hijo != null && id.equals(hijo.optString("id"))) {
                return jsonObject;
            }
        }
        return null;
    }

    public void displayWeeklyDetail(final String id) {
        // If no child matches the id, null is passed on.
        HijoResumenDetailsFragment.displayHijoResumenDetails(blendedFragment, getChildDataById(id));
    }
}
