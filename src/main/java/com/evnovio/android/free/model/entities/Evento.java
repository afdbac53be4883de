package com.evnovio.android.free.model.entities;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A calendar event. fecha and fechaFin keep the server text "dd-MM-yyyy HH:mm:ss". personal is
 * "1" for a personal event (no division) and "" otherwise, never null.
 *
 * An event sent to several divisions is one event per division on the server; grouped, it
 * carries the ids of its sibling events ("asociados") and the divisions of the group
 * ("divisionesAgrupadas"). The field names equal the JSON keys, so an Evento written by Gson
 * reads back through the JSONObject constructor.
 */
public class Evento {

    private String id;
    private String titulo;
    private String descripcion;
    private String fecha;
    private String fechaFin;
    /**
     * Starts as "" so a missing or null "personal" key still gives a non-null value.
     */
    private String personal = "";
    private Division division;
    private User user;
    private List<String> asociados;
    private List<Division> divisionesAgrupadas;

    public Evento() {
    }

    /**
     * Missing or null keys leave fields at their defaults. A JSONException stops parsing at that
     * key; fields read before it are kept and the error is logged.
     */
    public Evento(JSONObject jsonEvento) {
        try {
            if (!jsonEvento.isNull("id")) id = jsonEvento.getString("id");
            if (!jsonEvento.isNull("titulo")) titulo = jsonEvento.getString("titulo");
            if (!jsonEvento.isNull("descripcion")) descripcion = jsonEvento.getString("descripcion");
            if (!jsonEvento.isNull("fecha")) fecha = jsonEvento.getString("fecha");
            if (!jsonEvento.isNull("fechaFin")) fechaFin = jsonEvento.getString("fechaFin");
            if (!jsonEvento.isNull("personal")) personal = jsonEvento.getString("personal");
            // An empty division string means a personal event, and division stays null.
            if (!jsonEvento.isNull("division") && !jsonEvento.getString("division").isEmpty()) {
                // Read as text and parsed again, so the key may hold an object or its JSON text.
                division = new Division(new JSONObject(jsonEvento.getString("division")));
            }
            if (!jsonEvento.isNull("user")) user = new User(new JSONObject(jsonEvento.getString("user")));
            if (!jsonEvento.isNull("asociados")) {
                JSONArray jsonAsociados = jsonEvento.getJSONArray("asociados");
                asociados = new ArrayList<>();
                for (int i = 0; i < jsonAsociados.length(); i++) {
                    // getString turns numeric ids into their text, e.g. 42 becomes "42".
                    asociados.add(jsonAsociados.getString(i));
                }
            }
            if (!jsonEvento.isNull("divisionesAgrupadas")) {
                JSONArray jsonDivisiones = jsonEvento.getJSONArray("divisionesAgrupadas");
                divisionesAgrupadas = new ArrayList<>();
                for (int i = 0; i < jsonDivisiones.length(); i++) {
                    // Each entry is read as text and parsed again, so entries may be objects or
                    // their JSON text.
                    divisionesAgrupadas.add(new Division(new JSONObject(jsonDivisiones.getString(i))));
                }
            }
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    public String getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getFecha() {
        return fecha;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public String getPersonal() {
        return personal;
    }

    public Division getDivision() {
        return division;
    }

    public User getUser() {
        return user;
    }

    /**
     * Ids of the other events of the group, deleted together with this one; null when none.
     */
    public List<String> getAsociatedEventsIds() {
        return asociados;
    }

    /**
     * The event's division, followed by " (+N)" when it goes to N more divisions.
     */
    public String getDivisionesAgrupadasShort() {
        // Needs a non-empty group or a non-null division; otherwise get(0) returns null and
        // nombreMostrable fails.
        List<Division> divisiones = getDivisionesDelGrupo();
        String nombre = divisiones.get(0).nombreMostrable();
        // Three divisions whose first shows as X give "X (+2)"; a single division gives just X.
        return divisiones.size() > 1 ? nombre + " (+" + (divisiones.size() - 1) + ")" : nombre;
    }

    /**
     * Every division of the group, comma separated.
     */
    public String getDivisionesAgrupadasLong() {
        StringBuilder nombres = new StringBuilder();
        for (Division division : getDivisionesDelGrupo()) {
            // The separator goes before every name but the first, e.g. "A, B, C".
            if (nombres.length() > 0) nombres.append(", ");
            nombres.append(division.nombreMostrable());
        }
        return nombres.toString();
    }

    /**
     * Returns the group when it has entries. Otherwise it returns a fresh one-item list holding
     * the event's own division, which may be null.
     */
    private List<Division> getDivisionesDelGrupo() {
        if (divisionesAgrupadas != null && !divisionesAgrupadas.isEmpty()) {
            return divisionesAgrupadas;
        }
        List<Division> divisiones = new ArrayList<>();
        divisiones.add(division);
        return divisiones;
    }
}
