/*
 * Holds one chat message parsed from a JSON object: its text, sender, conversation id, read
 * receipts, attachments and creation time. The JSON constructor fills the fields and can convert
 * the timestamp from UTC through BlendedDateTime. The int id decides identity, because equals and
 * hashCode both use it, so two instances parsed from the same message share one entry in a HashSet
 * or HashMap.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.evnovio.android.free.utils.BlendedDateTime;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mensaje {

	private int id;
	private String mensaje;
	private User remitente;
	private int conversacion_id;
	private List<Visto> leidos;
	private List<Adjunto> adjuntos;
	private String createdAt;
	
	public Mensaje() {
		
	}
	
	/**
	 * The id is read first and has no guard, so a missing id leaves the message with id 0 and
	 * every other field unset. shouldConvertDate chooses whether createdAt goes through
	 * BlendedDateTime.convertDateStringFromUTC or is kept as received.
	 */
	public Mensaje(JSONObject jsonMessage, boolean shouldConvertDate) {
		try {
			this.setId(jsonMessage.getInt("id"));
			if(!jsonMessage.isNull("mensaje")) this.setMensaje(jsonMessage.getString("mensaje"));
			if(!jsonMessage.isNull("remitente")) this.setRemitente(new User(new JSONObject(jsonMessage.getString("remitente"))));
			if(!jsonMessage.isNull("conversacion_id")) this.setConversacion_id(jsonMessage.getInt("conversacion_id"));
			if(!jsonMessage.isNull("leidos")) {
				// Starts as an empty array, so if the value is not a JSON array the loop runs zero
				// times and leidos becomes an empty list rather than staying null.
				JSONArray auxList = new JSONArray();
				try {
					auxList = jsonMessage.getJSONArray("leidos");
				} catch (JSONException e) {
					Log.e("BLD", e.getMessage(), e);
				}
				List<Visto> leidos = new ArrayList<Visto>();
				for (int i = 0; i < auxList.length(); i++) {
					// A receipt that throws JSONException is logged and skipped while the others
					// are kept, so the list can be shorter than the JSON array.
					try {
						JSONObject jsonObject;
						jsonObject = (JSONObject) auxList.get(i);
						Visto visto = new Visto(jsonObject);
						leidos.add(visto);
					} catch (JSONException e) {
						Log.e("BLD", e.getMessage(), e);
					}
				}
				this.setLeidos(leidos);
			}
			// Follows the same pattern as leidos: a value that is not an array yields an empty
			// list, and each failing element is dropped without affecting the others.
			if(!jsonMessage.isNull("adjuntos")) {
				JSONArray auxList = new JSONArray();
				try {
					auxList = jsonMessage.getJSONArray("adjuntos");
				} catch (JSONException e) {
					Log.e("BLD", e.getMessage(), e);
				}
				List<Adjunto> adjuntos = new ArrayList<Adjunto>();
				for (int i = 0; i < auxList.length(); i++) {
					try {
						JSONObject jsonObject;
						jsonObject = (JSONObject) auxList.get(i);
						Adjunto adjunto = new Adjunto(jsonObject);
						adjuntos.add(adjunto);
					} catch (JSONException e) {
						Log.e("BLD", e.getMessage(), e);
					}
				}
				this.setAdjuntos(adjuntos);
			}
			if(!jsonMessage.isNull("createdAt")) {
				if(shouldConvertDate) {
					this.setCreatedAt(BlendedDateTime.convertDateStringFromUTC(jsonMessage.getString("createdAt")));
				} else {
					this.setCreatedAt(jsonMessage.getString("createdAt"));
				}
			}
		} catch (JSONException e) {
			Log.e("BLD", e.getMessage(), e);
		}
	}
	
	private int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMensaje() {
		return mensaje;
	}

	private void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public User getRemitente() {
		return remitente;
	}

	public void setRemitente(User remitente) {
		this.remitente = remitente;
	}
	
	public int getConversacion_id() {
		return conversacion_id;
	}

	public void setConversacion_id(int conversacion_id) {
		this.conversacion_id = conversacion_id;
	}

	public List<Visto> getLeidos() {
		return leidos;
	}

	private void setLeidos(List<Visto> leidos) {
		this.leidos = leidos;
	}

	public List<Adjunto> getAdjuntos() {
		return adjuntos;
	}

	private void setAdjuntos(List<Adjunto> adjuntos) {
		this.adjuntos = adjuntos;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	private void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	
	/**
	 * Messages are equal by id, and hashCode goes by the same id.
	 */
	@Override
	public boolean equals(Object mensaje) {
		// Any argument that is not a Mensaje, null included, goes to Object.equals, which compares
		// identity and so returns false here.
		if(mensaje instanceof Mensaje) {
			return this.getId() == ((Mensaje) mensaje).getId();
		} else {
			return super.equals(mensaje);
		}
	}

	@Override
	public int hashCode() {
		return getId();
	}
	
}
