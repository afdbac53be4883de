/*
 * Holds one level record parsed from a JSON object, with its name, type, order and owning
 * institution. The constructor is the only code that sets fields, as every setter is private. The
 * Gson annotations map the same keys for Gson use, while the constructor reads them with org.json.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Nivel {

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
	@SerializedName("institucion")
	@Expose
	private Institucion institucion;
	@SerializedName("tipo")
	@Expose
	private String tipo;
	@SerializedName("orden")
	@Expose
	private String orden;

	/**
	 * Reads the keys in the order id, nombre, orden, tipo, createdAt, updatedAt, institucion. An
	 * absent or null key is skipped, and the first JSONException stops the rest. Unlike the other
	 * parsers here, the catch logs only e.toString() with no stack trace.
	 */
	public Nivel(JSONObject jsonNivel) {
		try {
			if (!jsonNivel.isNull("id")) {
				this.setId(jsonNivel.getString("id"));
			}
			if (!jsonNivel.isNull("nombre")) {
				this.setNombre(jsonNivel.getString("nombre"));
			}
			if (!jsonNivel.isNull("orden")) {
				this.setOrden(jsonNivel.getString("orden"));
			}
			if (!jsonNivel.isNull("tipo")) {
				this.setTipo(jsonNivel.getString("tipo"));
			}
			if (!jsonNivel.isNull("createdAt")) {
				this.setCreatedAt(jsonNivel.getString("createdAt"));
			}
			if (!jsonNivel.isNull("updatedAt")) {
				this.setUpdatedAt(jsonNivel.getString("updatedAt"));
			}
			if (!jsonNivel.isNull("institucion")) {
				// The nested institution arrives as JSON text from getString and is parsed again,
				// and an empty string leaves institucion null. Text that is not a JSON object
				// throws, is caught below, and also leaves it null. Errors inside Institucion's
				// own constructor are caught there instead, which yields a partly filled
				// Institucion.
				String auxJson = jsonNivel.getString("institucion");
				if (!auxJson.isEmpty())
					this.setInstitucion(new Institucion(new JSONObject(auxJson)));
			}
		} catch (JSONException e) {
			Log.e("BLD", e.toString());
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
	 * @return The institucion
	 */
	public Institucion getInstitucion() {
		return institucion;
	}

	/**
	 * 
	 * @param institucion
	 *            The institucion
	 */
	private void setInstitucion(Institucion institucion) {
		this.institucion = institucion;
	}

	/**
	 * 
	 * @return The tipo
	 */
	public String getTipo() {
		return tipo;
	}

	/**
	 * 
	 * @param tipo
	 *            The tipo
	 */
	private void setTipo(String tipo) {
		this.tipo = tipo;
	}

	/**
	 * 
	 * @return The orden
	 */
	public String getOrden() {
		return orden;
	}

	/**
	 * 
	 * @param orden
	 *            The orden
	 */
	private void setOrden(String orden) {
		this.orden = orden;
	}

}
