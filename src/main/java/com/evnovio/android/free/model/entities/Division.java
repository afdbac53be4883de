/*
 * Models a division of a course parsed from JSON, with its id kept as a string and its course
 * parsed as a nested Curso. Its display title joins the course and division names unless it is a
 * group or the two names match. Static helpers link each course to its divisions and filter
 * divisions to the current institution, split into groups and courses.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Division implements Displayable {
	
	private String id;
	private String nombre;
	private String created_at;
	/**
	 * Not read from JSON; only setUpdated_at fills it.
	 */
	private String updated_at;
	private Curso curso;
	
	public Division() { }
	
	public Division(JSONObject jsonObject) {
		try {			
			if (!jsonObject.isNull("id")) setId(jsonObject.getString("id"));					
			if (!jsonObject.isNull("nombre")) setNombre(jsonObject.getString("nombre"));
			if (!jsonObject.isNull("created_at")) setCreated_at(jsonObject.getString("created_at"));
			if (!jsonObject.isNull("curso")) setCurso(new Curso(new JSONObject(jsonObject.getString("curso"))));
		} catch (JSONException e) {
			Log.e("BLD", e.getMessage(), e);
		}
	}

	public String getId() {
		return id;
	}

	private void setId(String id) {
		this.id = id;
	}

	private String getNombre() {
		return nombre;
	}

	private void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getCreated_at() {
		return created_at;
	}

	private void setCreated_at(String created_at) {
		this.created_at = created_at;
	}
	
	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String date) {
		this.updated_at = date;		
	}

	public Curso getCurso() {
		return curso;
	}

	private void setCurso(Curso curso) {
		this.curso = curso;
	}

	public String getNombreCompleto() {
		// For course Math and division A this yields Math 'A'.
		return getCurso().getNombre() + " '" + getNombre() + "'";
	}

	/**
	 * Gives each division's course the subset of the whole list that shares its course name, then
	 * returns the same list. Null input gives an immutable empty list, and every division needs a
	 * course.
	 */
	public static List<Division> aruparDivisiones(List<Division> listaDivision) {
		if (listaDivision != null) {
			for (Division division : listaDivision) {
				division.getCurso().agregarDivisionesAsociadas(listaDivision);
			}
			return listaDivision;
		}
		return Collections.emptyList();
	}

	public String nombreMostrable() {
		// Groups (esGrupo 1) and divisions named like their course show only the course name. For
		// example, course Math with division Math gives Math, while division A gives Math 'A'.
		if (getCurso().getEsGrupo() == 1 || getCurso().getNombre().equals(getNombre())) {
			return getCurso().getNombre();
		}
		else {
			return getNombreCompleto();
		}
	}

	private boolean isGroup() {
		return (getCurso().getEsGrupo() == 1);
	}

	@Override
	public String getTitle() {
		return nombreMostrable();
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getPictureUrl() {
		// Delegates to the course, which supplies its own default image when it has no file; the
		// same default is used when no course is set.
		if (getCurso() != null && getCurso().getPictureUrl() != null)
			return getCurso().getPictureUrl();
		else
			return BlendedApiClient.getUrl("imgs/blended-background-header-cursos.jpg");
	}

	/**
	 * Matches institutions through Institucion.equals against the current institution. With no
	 * stored user divisions it returns an immutable empty list.
	 */
	public static List<Division> currentInstitutionDivisions() { // mis cursos
		List<Division> userDivisions = BlendedApplication.getUserDivisions();
		if (userDivisions != null)
			return Stream.of(userDivisions).filter(division -> division.getCurso().getInstitucion().equals(BlendedApplication.getCurrentInstitucion())).collect(Collectors.toList());
		else
			return Collections.emptyList();
	}

	public static List<Division> getInstGroups(List<Division> divisiones) { // grupos
		if (divisiones != null) {
			// Keeps groups whose institution id equals the current institution's id; the current
			// institution must be set.
			return Stream.of(divisiones).filter(division -> division.isGroup() && division.getCurso().getInstitucion().getId().equals(BlendedApplication.getCurrentInstitucion().getId())).collect(Collectors.toCollection(ArrayList::new));
		} else {
			return Collections.emptyList();
		}
	}

	public static List<Division> getCourses(List<Division> divisiones) { // cursos
		if (divisiones != null) {
			// Same filter as getInstGroups but keeps the divisions that are not groups.
			return Stream.of(divisiones).filter(division -> !division.isGroup() && division.getCurso().getInstitucion().getId().equals(BlendedApplication.getCurrentInstitucion().getId())).collect(Collectors.toCollection(ArrayList::new));
		} else {
			return Collections.emptyList();
		}
	}

}
