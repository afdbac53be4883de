/*
 * Models a course parsed from a JSON object. Only id is required, and absent or null keys leave
 * defaults. It serves as a Displayable through its name, its institution's name and a picture URL
 * with a fixed fallback. agregarDivisionesAsociadas collects the divisions that belong to it by
 * course name. Two methods open its profile or its news feed from a BlendedFragment.
 */
package com.evnovio.android.free.model.entities;

import android.os.Bundle;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.view.fragments.BlendedFragment;
import com.evnovio.android.free.view.fragments.NewsFeedFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Curso implements Displayable {

    private int id;
    private String nombre;
    private Nivel nivel;
    private Institucion institucion;
    private Archivo archivo;
    /**
     * Integer flag; Division treats the value 1 as a group and anything else as a course.
     */
    private int esGrupo;
    private String created_at;
    private int esExtra;
    private int esPrivado;

    /**
     * Null until agregarDivisionesAsociadas runs.
     */
    private List<Division> divisionesAsociadas;

    public Curso() { }

    public Curso(JSONObject jsonObject) {
        try {
            // A missing or non-numeric id throws, and the catch then skips every later key.
            setId(jsonObject.getInt("id"));
            if (!jsonObject.isNull("nombre")) setNombre(jsonObject.getString("nombre"));
            if (!jsonObject.isNull("institucion")) setInstitucion(new Institucion(new JSONObject(jsonObject.getString("institucion"))));
            if (!jsonObject.isNull("archivo")) setArchivo(new Archivo(new JSONObject(jsonObject.getString("archivo"))));
            if (!jsonObject.isNull("esGrupo")) setEsGrupo(jsonObject.getInt("esGrupo"));
            if (!jsonObject.isNull("createdAt")) setCreated_at(jsonObject.getString("createdAt"));
            if (!jsonObject.isNull("esExtra")) setEsExtra(jsonObject.getInt("esExtra"));
            if (!jsonObject.isNull("esPrivado")) setEsPrivado(jsonObject.getInt("esPrivado"));

            // Parsed last and only when non-empty, because an empty string cannot be parsed as a
            // JSONObject; a failure here loses only nivel.
            if (!jsonObject.isNull("nivel")) {
                String jsonStringNivel = jsonObject.getString("nivel");
                if (!jsonStringNivel.isEmpty())
                    setNivel(new Nivel(new JSONObject(jsonStringNivel)));
            }
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    public int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    private void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Nivel getNivel() {
        return nivel;
    }

    private void setNivel(Nivel nivel) {
        this.nivel = nivel;
    }

    public Institucion getInstitucion() {
        return institucion;
    }

    private void setInstitucion(Institucion institucion) {
        this.institucion = institucion;
    }

    public int getEsGrupo() {
        return esGrupo;
    }

    private void setEsGrupo(int esGrupo) {
        this.esGrupo = esGrupo;
    }

    public String getCreated_at() {
        return created_at;
    }

    private void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    private void setEsExtra(int esExtra) {
        this.esExtra = esExtra;
    }

    private Archivo getArchivo() {
        return archivo;
    }

    private void setArchivo(Archivo archivo) {
        this.archivo = archivo;
    }

    public int getEsExtra() {
        return esExtra;
    }

    public void agregarDivisionesAsociadas(List<Division> divisiones) {
        // Replaces the list on every call with the divisions whose course name equals this
        // course's name. For example, divisions A and B under Math and C under Art give a Math
        // course the list [A, B]. Each division passed in must carry a course with a non-null
        // name.
        divisionesAsociadas = Stream.of(divisiones).filter(division -> division.getCurso().getNombre().equals(getNombre())).collect(Collectors.toCollection(ArrayList::new));
    }

    public List<Division> getDivisionesAsociadas() {
        return divisionesAsociadas;
    }

    public int getEsPrivado() {
        return esPrivado;
    }

    private void setEsPrivado(int esPrivado) {
        this.esPrivado = esPrivado;
    }

    @Override
    public String getTitle() {
        return getNombre();
    }

    @Override
    public String getDescription() {
        // Requires institucion to be set, and it is assigned only when the JSON had that key.
        return getInstitucion().getNombre();
    }

    @Override
    public String getPictureUrl() {
        // Uses the attached file's URL when there is one, otherwise a default header image path
        // resolved by BlendedApiClient.getUrl.
        if (getArchivo() != null && getArchivo().getFileUrl() != null)
            return getArchivo().getFileUrl();
        else
            return BlendedApiClient.getUrl("imgs/blended-background-header-cursos.jpg");
    }

    public void displayCourse(BlendedFragment fragment) {
        // Passes the id as text with the fixed second argument 1.
        fragment.gotoProfile(Integer.toString(getId()), 1 );
    }

    public void displayCourseFeed(BlendedFragment fragment) {
        // The news feed gets this course's id under the key division_id, along with the title. It
        // is swapped into the frame_search container under the tag NewsFeedFragment.
        Bundle args = new Bundle();
        args.putString("division_id", String.valueOf(getId()));
        args.putString("title", getTitle());
        NewsFeedFragment newsFeedFragment = new NewsFeedFragment();
        newsFeedFragment.setArguments(args);
        fragment.replaceFragment(R.id.frame_search, newsFeedFragment, "NewsFeedFragment", true);
    }

}
