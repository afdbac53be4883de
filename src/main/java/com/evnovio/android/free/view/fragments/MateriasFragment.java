/*
 * Shows the subjects cached under "materias" as a grid. onCreateView reads that JSON array string
 * from the cache preferences, parses each element into a Materia through parseMateriasList and
 * binds the list to the grid with a MateriasGridAdapter. With no cached string it shows an error
 * toast and posts a back press instead. In both cases it expands the main activity's app bar,
 * which requires the hosting activity to be a MainActivity.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Materia;
import com.evnovio.android.free.view.activities.MainActivity;
import com.evnovio.android.free.view.adapters.MateriasGridAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MateriasFragment extends BlendedFragment {

    public MateriasFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_gridview, container, false);
        GridView gridView = rootView.findViewById(R.id.gridview);

        // Reads the same cache preferences file that the login screen writes to; an absent key
        // yields the empty string.
        SharedPreferences sharedPref = getBActivity().getSharedPreferences(getBActivity().getString(R.string.cache_objects), Context.MODE_PRIVATE);
        String materiasStr = sharedPref.getString("materias","");

        if (materiasStr != null && !materiasStr.isEmpty()) {
            try {
                // A malformed string throws before the adapter is set, leaving the grid empty
                // apart from a log entry.
                JSONArray jsonMaterias = new JSONArray(materiasStr);
                fillMaterias(gridView, parseMateriasList(jsonMaterias));
            } catch (JSONException e) {
                Log.e("BLD", e.getMessage(), e);
            }
        } else {
            Toast.makeText(getActivity(), R.string.error_getting_subjects, Toast.LENGTH_SHORT).show();
            // Goes back once this screen is added: going back while it is still being added
            // removes it at once, and the code below then finds no activity.
            rootView.post(getBActivity()::onBackPressed);
        }

        ((MainActivity)getBActivity()).getAppBarLayout().setExpanded(true, true);
        return rootView;
    }

    private void fillMaterias(GridView gridView, List<Materia> materias) {
        MateriasGridAdapter mAdapter = new MateriasGridAdapter(this, materias, R.id.frame_grid);
        gridView.setAdapter(mAdapter);
    }

    /**
     * Builds one Materia per array element, in array order. An element that is not a JSON object
     * throws JSONException, which aborts the whole list, and an empty array gives an empty list.
     */
    private List<Materia> parseMateriasList(JSONArray jsonMateriasList) throws JSONException {
        List<Materia> materiaList = new ArrayList<>();
        for (int i = 0; i < jsonMateriasList.length(); ++i) {
            materiaList.add(new Materia(jsonMateriasList.getJSONObject(i)));
        }
        return materiaList;
    }
}
