/*
 * Shows a grid of the user's course divisions that are not groups and that belong to the
 * institution currently selected in the application. When the view is created, the fragment stores
 * the current institution in a field and filters the user's divisions against it. It then hands
 * the result to a grid adapter and expands the host activity's app bar.
 */
package com.evnovio.android.free.view.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.Division;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.view.activities.MainActivity;
import com.evnovio.android.free.view.adapters.DivisionGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class CursosFragment extends BlendedFragment {

    private Institucion currentInstitucion;

    public CursosFragment() {
        //Empty Constructor
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_gridview, container, false);
        GridView mCursosGridView = root.findViewById(R.id.gridview);
        // This must be set before fillCursosGv runs, because the filter in getDivisionesSinGrupo
        // compares against this field.
        currentInstitucion = BlendedApplication.getCurrentInstitucion();

        fillCursosGv(mCursosGridView);
        ((MainActivity) getBActivity()).getAppBarLayout().setExpanded(true, true);

        return root;
    }

    private void fillCursosGv(GridView gridView) {
        List<Division> list = getDivisionesSinGrupo();
        DivisionGridAdapter divisionGridAdapter = new DivisionGridAdapter(this, list, R.id
                .frame_grid, false, false, null);
        gridView.setAdapter(divisionGridAdapter);
    }

    private List<Division> getDivisionesSinGrupo() {
        // A division is kept only when its course has getEsGrupo() equal to 0 and its institution
        // id equals the current one. For example, a course with getEsGrupo() 1 is dropped even at
        // the same institution. An empty division list gives an empty grid.
        return Stream.of(BlendedApplication.getUserDivisions())
                .filter(division -> (division.getCurso().getEsGrupo() == 0) && (
                        division.getCurso().getInstitucion().getId().equals(
                                currentInstitucion.getId())))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
