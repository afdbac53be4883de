/*
 * Holds one subject record built from a JSON object, with an optional nested division and attached
 * file. The JSON constructor is the only way to build one and the only code that sets fields,
 * since the setters are private. The Gson annotations name the JSON keys for Gson serialization,
 * but the constructor reads with org.json and does not use them.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Materia {

	@SerializedName("id")
	@Expose
	private String id;
	@SerializedName("nombre")
	@Expose
	private String nombre;
	@SerializedName("createdAt")
	@Expose
	private String createdAt;
	@SerializedName("updatedAt")
	@Expose
	private String updatedAt;
	@SerializedName("division")
	@Expose
	private Division division;
	@SerializedName("archivo")
	@Expose
	private Archivo archivo;

	/**
	 * Every key is optional, so an absent or null key leaves its field null. A JSONException at
	 * any step is logged and stops the rest, so fields read after that point stay null.
	 */
	public Materia(JSONObject jsonMateria) {
		try {
			if (!jsonMateria.isNull("id")) {
				this.setId(jsonMateria.getString("id"));
			}
			if (!jsonMateria.isNull("nombre")) {
				this.setNombre(jsonMateria.getString("nombre"));
			}
			if (!jsonMateria.isNull("createdAt")) {
				this.setCreatedAt(jsonMateria.getString("createdAt"));
			}
			if (!jsonMateria.isNull("updatedAt")) {
				this.setUpdatedAt(jsonMateria.getString("updatedAt"));
			}
			// getString returns the nested object as JSON text, which is then parsed again into a
			// JSONObject. An empty string is skipped, so "division": "" leaves division null
			// instead of failing. If the text is not an object, parsing throws and archivo is
			// never read.
			if (!jsonMateria.isNull("division") && !jsonMateria.getString("division").isEmpty()) {
				this.setDivision(new Division(new JSONObject(jsonMateria.getString("division"))));
			}
			if (!jsonMateria.isNull("archivo") && !jsonMateria.getString("archivo").isEmpty()) {
				this.setArchivo(new Archivo(new JSONObject(jsonMateria.getString("archivo"))));
			}
		} catch (JSONException e) {
			Log.e("BLD", e.getMessage(), e);
		}
	}

	/**
	 * 
	 * @return The id
	 */
	public String getId() {
		return id;
	}

	/**
	 * 
	 * @param id
	 *            The id
	 */
	private void setId(String id) {
		this.id = id;
	}

	/**
	 * 
	 * @return The nombre
	 */
	public String getNombre() {
		return nombre;
	}

	/**
	 * 
	 * @param nombre
	 *            The nombre
	 */
	private void setNombre(String nombre) {
		this.nombre = nombre;
	}

	/**
	 * 
	 * @return The createdAt
	 */
	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * 
	 * @param createdAt
	 *            The createdAt
	 */
	private void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * 
	 * @return The updatedAt
	 */
	public String getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * 
	 * @param updatedAt
	 *            The updatedAt
	 */
	private void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	/**
	 * 
	 * @return The division
	 */
	public Division getDivision() {
		return division;
	}

	/**
	 * 
	 * @param division
	 *            The division
	 */
	private void setDivision(Division division) {
		this.division = division;
	}

	/**
	 * 
	 * @return The archivo
	 */
	public Archivo getArchivo() {
		return archivo;
	}

	/**
	 * 
	 * @param archivo
	 *            The archivo
	 */
	private void setArchivo(Archivo archivo) {
		this.archivo = archivo;
	}

}
