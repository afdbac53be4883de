/*
 * Holds one institution record parsed from a JSON object and shows it in lists through
 * Displayable. The JSON constructor is the only code that fills fields, because every setter is
 * private, so once built the object is read-only from outside. The Displayable methods supply a
 * list row: getTitle gives the name, getDescription gives an empty string and getPictureUrl gives
 * one fixed CDN image. displayProfile turns a tap on that row into a ProfileActivity launch from
 * the hosting fragment.
 */
package com.evnovio.android.free.model.entities;

import android.content.Intent;
import android.util.Log;

import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.view.activities.ProfileActivity;
import com.evnovio.android.free.view.fragments.BlendedFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class Institucion implements Displayable {

	private String id;
	private String archivoId;
	private String nombre;
	private String telefono;
	private String direccion;
	private String descripcion;
	private String nuestroProyecto;
	private String historia;
	private String directivos;
	private String departamentos;
	private String reconocimientos;
	private String contacto;
	private String premium;
	private String registroEstado;
	private String codigoUnico;
	private String created_at;
	private String updated_at;

	/**
	 * Leaves every field null, and nothing in this class fills them later, so every getter returns
	 * null and hashCode throws on an instance built this way.
	 */
	public Institucion() {
	}

	/**
	 * Reads each value with getString, so on Android a number comes back as text, for example 42
	 * as "42". An optional key that is absent or JSON null is skipped and its field stays null.
	 * One try wraps every step, so the first JSONException is logged under tag BLD and the fields
	 * after it stay null.
	 */
	public Institucion(JSONObject jsonInstitucion) {
		try {
			// The id is read first and has no isNull guard, so a missing id key makes getString
			// throw and leaves the whole object empty, not just its id.
			setId(jsonInstitucion.getString("id"));
			if (!jsonInstitucion.isNull("archivoId")) setArchivoId(jsonInstitucion.getString("archivoId"));
			if (!jsonInstitucion.isNull("nombre")) setNombre(jsonInstitucion.getString("nombre"));
			if (!jsonInstitucion.isNull("telefono")) setTelefono(jsonInstitucion.getString("telefono"));
			if (!jsonInstitucion.isNull("direccion")) setDireccion(jsonInstitucion.getString("direccion"));
			if (!jsonInstitucion.isNull("descripcion")) setDescripcion(jsonInstitucion.getString("descripcion"));
			if (!jsonInstitucion.isNull("nuestroProyecto")) setNuestroProyecto(jsonInstitucion.getString("nuestroProyecto"));
			if (!jsonInstitucion.isNull("historia")) setHistoria(jsonInstitucion.getString("historia"));
			if (!jsonInstitucion.isNull("directivos")) setDirectivos(jsonInstitucion.getString("directivos"));
			if (!jsonInstitucion.isNull("departamentos")) setDepartamentos(jsonInstitucion.getString("departamentos"));
			if (!jsonInstitucion.isNull("reconocimientos")) setReconocimientos(jsonInstitucion.getString("reconocimientos"));
			if (!jsonInstitucion.isNull("contacto")) setContacto(jsonInstitucion.getString("contacto"));
			if (!jsonInstitucion.isNull("premium")) setPremium(jsonInstitucion.getString("premium"));
			if (!jsonInstitucion.isNull("registroEstado")) setRegistroEstado(jsonInstitucion.getString("registroEstado"));
			if (!jsonInstitucion.isNull("codigoUnico")) setCodigoUnico(jsonInstitucion.getString("codigoUnico"));
			// created_at is read from the camelCase key createdAt, while updated_at on the next
			// line uses the snake_case key updated_at.
			if (!jsonInstitucion.isNull("createdAt")) setCreated_at(jsonInstitucion.getString("createdAt"));
			if (!jsonInstitucion.isNull("updated_at")) setUpdated_at(jsonInstitucion.getString("updated_at"));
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

	public String getArchivoId() {
		return archivoId;
	}

	private void setArchivoId(String archivoId) {
		this.archivoId = archivoId;
	}

	public String getNombre() {
		return nombre;
	}

	private void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getTelefono() {
		return telefono;
	}

	private void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getDireccion() {
		return direccion;
	}

	private void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getDescripcion() {
		return descripcion;
	}

	private void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getNuestroProyecto() {
		return nuestroProyecto;
	}

	private void setNuestroProyecto(String nuestroProyecto) {
		this.nuestroProyecto = nuestroProyecto;
	}

	public String getHistoria() {
		return historia;
	}

	private void setHistoria(String historia) {
		this.historia = historia;
	}

	public String getDirectivos() {
		return directivos;
	}

	private void setDirectivos(String directivos) {
		this.directivos = directivos;
	}

	public String getDepartamentos() {
		return departamentos;
	}

	private void setDepartamentos(String departamentos) {
		this.departamentos = departamentos;
	}

	public String getReconocimientos() {
		return reconocimientos;
	}

	private void setReconocimientos(String reconocimientos) {
		this.reconocimientos = reconocimientos;
	}

	public String getContacto() {
		return contacto;
	}

	private void setContacto(String contacto) {
		this.contacto = contacto;
	}

	public String getPremium() {
		return premium;
	}

	private void setPremium(String premium) {
		this.premium = premium;
	}

	public String getRegistroEstado() {
		return registroEstado;
	}

	private void setRegistroEstado(String regitroEstado) {
		this.registroEstado = regitroEstado;
	}

	public String getCodigoUnico() {
		return codigoUnico;
	}

	private void setCodigoUnico(String codigoUnico) {
		this.codigoUnico = codigoUnico;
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

	private void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	/**
	 * Requires id to be a decimal integer string within int range, because Integer.parseInt throws
	 * NumberFormatException otherwise, including when id is null. For id "15" the hash is 15.
	 */
	@Override
	public int hashCode() {
		return Integer.parseInt(this.getId());
	}

	/**
	 * Compares the id text with String.equals, so "7" and "07" count as different institutions.
	 */
	public boolean equals(Institucion comparedInstitucion) {
		return this.getId().equals(comparedInstitucion.getId());
	}

	@Override
	public String getTitle() {
		return this.getNombre();
	}

	@Override
	public String getDescription() {
		return "";
	}

	/**
	 * Every institution gets the same image, whatever its archivoId, and
	 * BlendedApiClient.getCdnUrl resolves the path into a full URL.
	 */
	@Override
	public String getPictureUrl() {
		return BlendedApiClient.getCdnUrl("imgs/alumno-img.jpg");
	}

	/**
	 * Builds an explicit intent from the fragment's activity to ProfileActivity. It adds the extra
	 * type = 0 and a userId taken from BlendedApplication's current user, then starts the activity
	 * through the fragment.
	 */
	public void displayProfile(BlendedFragment fragment) {
		Intent intentVerTrabajo = new Intent(fragment.getBActivity(), ProfileActivity.class);
		intentVerTrabajo.putExtra("type", 0);
		intentVerTrabajo.putExtra("userId", BlendedApplication.getCurrentUser().getId());
		fragment.startActivity(intentVerTrabajo);
	}

}
