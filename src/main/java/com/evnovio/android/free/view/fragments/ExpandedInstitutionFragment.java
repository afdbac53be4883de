/*
 * Builds a flat list of header and child items for ExpandableListAdapter, shown in a vertical
 * RecyclerView. The list holds the current institution, its curricular courses, its groups when
 * there are any, its extracurricular courses, and then the user's other institutions. onCreateView
 * stores the current institution in a field before the course filters run, since both filters
 * compare each division's institution id with it.
 */
package com.evnovio.android.free.view.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.Curso;
import com.evnovio.android.free.model.entities.Division;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.view.adapters.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExpandedInstitutionFragment extends BlendedFragment {

    private Institucion current_institucion;

    public ExpandedInstitutionFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_expandable_institution, container, false);
        // This field must be set before getCursosCurriculares and getCursosExtraCurriculares are
        // called below, because both read it.
        current_institucion = BlendedApplication.getCurrentInstitucion();

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        List<ExpandableListAdapter.Item> data = new ArrayList<>();

        List<Institucion> instituciones = getBActivity().getUserInstituciones();
        List<Division> user_divisions = BlendedApplication.getUserDivisions();
        List<Division> cursos = getCursosCurriculares(user_divisions);
        List<Division> grupos = Division.getInstGroups(user_divisions);
        List<Division> cursos_extra = getCursosExtraCurriculares(user_divisions);

        fillMarkers(data, instituciones, current_institucion, cursos, cursos_extra, grupos);

        ExpandableListAdapter adapter = new ExpandableListAdapter(getBActivity(), data);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    // Item type 0 is a header, 1 is a child entry
    private void fillMarkers(List<ExpandableListAdapter.Item> data, List<Institucion> instituciones, Institucion inst_actual, List<Division> lista_cursos, List<Division> lista_extra, List<Division> lista_grupos) {
        // Each child item carries one of these tags with a display name and an id, marking it as a
        // course, group or institution; extracurricular entries reuse the course tag.
        String tag_curso = "curso";
        String tag_grupo = "grupo";
        String tag_inst = "institucion";

        // These two headers come before any child, so the current institution name and the courses
        // heading appear even when there are no courses.
        data.add(new ExpandableListAdapter.Item(ExpandableListAdapter.HEADER, inst_actual.getNombre()));
        data.add(new ExpandableListAdapter.Item(ExpandableListAdapter.HEADER, getBActivity().getString(R.string.courses)));

        for (Division cur : lista_cursos) {
            data.add(new ExpandableListAdapter.Item(ExpandableListAdapter.CHILD, tag_curso, cur.nombreMostrable(), cur.getId()));
        }

        // The groups section, heading included, is left out when the list is null or empty,
        // whereas the extracurricular heading is always added.
        if (lista_grupos != null && !lista_grupos.isEmpty()) {
            data.add(new ExpandableListAdapter.Item(ExpandableListAdapter.HEADER, getBActivity().getString(R.string.groups)));
            for (Division grp : lista_grupos) {
                data.add(new ExpandableListAdapter.Item(ExpandableListAdapter.CHILD, tag_grupo, grp.nombreMostrable(), grp.getId()));
            }
        }

        data.add(new ExpandableListAdapter.Item(ExpandableListAdapter.HEADER, "Extracurriculares"));
        for (Division extra : lista_extra) {
            data.add(new ExpandableListAdapter.Item(ExpandableListAdapter.CHILD, tag_curso, extra.nombreMostrable(), extra.getId()));
        }

        // The other institutions are those not equal to the current one, and their heading is
        // added only when at least one remains.
        List<Institucion> restantes = getInstitucionesRestantes(instituciones, inst_actual);
        //Si está en ambas listas, borro el elegido
        restantes.remove(inst_actual);
        if(!restantes.isEmpty()){
            data.add(new ExpandableListAdapter.Item(ExpandableListAdapter.HEADER,"Otras Instituciones"));
            for(Institucion i : restantes) {
                data.add(new ExpandableListAdapter.Item(ExpandableListAdapter.CHILD,tag_inst,i.getNombre(),i.getId()));
            }
        }
    }

    /**
     * Returns a new list of the institutions not equal to instActual; a null list or a null
     * instActual gives an empty list.
     */
    private List<Institucion> getInstitucionesRestantes(List<Institucion> lista, Institucion instActual) {
        List<Institucion> restantes = new ArrayList<>();
        if (lista != null) {
            for (Institucion i : lista) {
                if (instActual != null && !i.equals(instActual)) {
                    restantes.add(i);
                }
            }
        }
        return restantes;
    }

    //Cargar los cursos relacionados a la institucion
    private List<Division> getCursosCurriculares(List<Division> lista_de_divisiones){
        // Curricular means neither extracurricular nor group (both flags 0) and belonging to the
        // current institution, compared by id.
        return Stream.of(lista_de_divisiones)
                .filter(x -> x.getCurso().getEsExtra() == 0 && x.getCurso().getEsGrupo() == 0 && x.getCurso().getInstitucion().getId().equals(current_institucion.getId()))
                .collect(Collectors.toCollection(ArrayList::new));
    }
    private List<Division> getCursosExtraCurriculares(List<Division> lista_de_divisiones){
        // Extracurricular means the extra flag equals 1 and the institution id matches; the group
        // flag is not checked here.
        return Stream.of(lista_de_divisiones)
                .filter(x -> x.getCurso().getEsExtra() == 1 && x.getCurso().getInstitucion().getId().equals(current_institucion.getId()))
                .collect(Collectors.toCollection(ArrayList::new));
    }
    /**
     * Collects the course of each division whose group flag is 1, in array order.
     */
    private List<Curso> getGrupos(Division [] divisions){
        List<Curso> grupos =  new ArrayList<>();
        for(Division d : divisions){
            if(d.getCurso().getEsGrupo() == 1){
                grupos.add(d.getCurso());
            }
        }
        return grupos;
    }

}
