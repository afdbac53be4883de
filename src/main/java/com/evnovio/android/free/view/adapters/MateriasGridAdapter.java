/*
 * Builds grid cells for a list of Materia objects. Each cell gets a round background coloured from
 * a fixed palette by position and a title made of the name and the division, broken into lines by
 * parseMultiline. Clicking a cell opens a NewsFeedFragment carrying the materia's id and name,
 * which the owning BlendedFragment places into the container frameId.
 */
package com.evnovio.android.free.view.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Materia;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.fragments.BlendedFragment;
import com.evnovio.android.free.view.fragments.NewsFeedFragment;

import java.util.Arrays;
import java.util.List;

public class MateriasGridAdapter extends BaseAdapter {

    private final BlendedActivity blendedActivity;
    private final List<String> colores;
    private final List<Materia> items;
    private final BlendedFragment blendedFragment;
    private final int frameId;


    public MateriasGridAdapter(BlendedFragment blendedFragment, List<Materia> items, int frameId) {
        this.blendedFragment = blendedFragment;
        this.blendedActivity = blendedFragment.getBActivity();
        this.items = items;

        // Eleven colours are used in turn: position 13 gives 13 % 11 = 2, the third entry, so the
        // palette repeats every eleven cells.
        colores = Arrays.asList(
                "#BBF1F1", "#FFA77F", "#EEFD66",
                "#BDF68D", "#F299D3", "#FFDA92",
                "#AFF6AF", "#FFFA65", "#FF8B8B",
                "#7DE4E4", "#C898EF");

        this.frameId = frameId;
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
        // Ids must be numeric strings, since Long.parseLong throws NumberFormatException for
        // anything else.
        return Long.parseLong(items.get(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) blendedActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // When no view was passed in and the inflater service is unavailable, the method
            // returns null.
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.grid_item, parent, false);
            }
        }
        if (convertView != null) {
            final TextView tvTitle = convertView.findViewById(R.id.grid_item_tv);
            View ivRounded = convertView.findViewById(R.id.rounded_iv);

            // mutate() gives this view its own drawable state, so setting its colour does not
            // recolour other cells sharing the same background resource. The cast requires the
            // background to be a GradientDrawable.
            GradientDrawable shape = (GradientDrawable) ivRounded.getBackground().mutate();
            String color = colores.get(position % colores.size());
            shape.setColor(Color.parseColor(color));//Color custom

            final Materia materia = items.get(position);
            tvTitle.setText(parseMultiline(materia.getNombre() + " " + materia.getDivision().getNombreCompleto()));

            // The listener is replaced on every call, so a recycled cell opens the materia it
            // currently shows.
            convertView.setOnClickListener(view -> {

                Bundle args = new Bundle();
                args.putString("materia_id", materia.getId());
                args.putString("title", materia.getNombre());

                NewsFeedFragment newsFeedFragment = new NewsFeedFragment();
                newsFeedFragment.setArguments(args);

                blendedFragment.replaceFragment(frameId, newsFeedFragment, "NewsFeedFragment", true);

            });
        }

        return convertView;
    }

    private String parseMultiline(String nombre) {
        // Replaces the space after every third word, accented letters included, with a newline:
        // "Historia Argentina 3 A" becomes "Historia Argentina 3\nA".
        return nombre.replaceAll("((?:[\\p{L}\\p{N}_]+\\s){2}[\\p{L}\\p{N}_]+)(\\s)", "$1\n");
    }
}
