/*
 * Backs a grid of Materia items, reusing recycled cells and rebinding text and listener each time.
 * Each cell shows the name broken after every third word, and tapping it opens a NewsFeedFragment
 * for that item in R.id.menu_frame, passing its id under "materia_id" and its name as the title.
 */
package com.evnovio.android.free.view.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Materia;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.fragments.NewsFeedFragment;

import java.util.List;

class FavoritosGridAdapter extends BaseAdapter {

    private final List<Materia> items;
    private final BlendedActivity blendedActivity;

    public FavoritosGridAdapter(BlendedActivity blendedActivity, List<Materia> items) {
        this.blendedActivity = blendedActivity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Materia ids must be decimal strings, or Long.parseLong throws NumberFormatException.
        return Long.parseLong(items.get(position).getId());
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater) blendedActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (mInflater != null)
                v = mInflater.inflate(R.layout.grid_item, parent, false);
        }

        if (v != null) {
            TextView tvDesc = v.findViewById(R.id.grid_item_tv);
            final Materia materia = items.get(position);
            tvDesc.setText(parseMultiline(materia.getNombre()));
            v.setOnClickListener(view -> {
                Bundle b = new Bundle();
                b.putString("materia_id", materia.getId());
                b.putString("title", materia.getNombre());
                NewsFeedFragment newsfeedFragment = new NewsFeedFragment();
                newsfeedFragment.setArguments(b);
                blendedActivity.replaceFragment(R.id.menu_frame, newsfeedFragment, "NewsFeedFragment");
            });
        }
        return v;
    }

    private String parseMultiline(String s){
        // Without the UNICODE_CHARACTER_CLASS flag, \w matches only ASCII letters, digits and
        // underscore, so an accented letter breaks a word run; "uno dos tres cuatro" becomes "uno
        // dos tres" and then "cuatro".
        return s.replaceAll("((?:\\w+\\s){2}\\w+)(\\s)", "$1\n");
    }
}
