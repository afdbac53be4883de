/*
 * A grade record parsed from JSON. The constructor copies each non-null key into a field through a
 * private setter, and the fields are read-only afterwards. Missing keys leave strings null and the
 * two flags false. A JSONException, such as a "rindio" value that is not a boolean, stops parsing
 * at that key and is logged. Keys read before the failure keep their values.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Calificacion {

    private boolean rindio;
    private boolean ausente;
    private String nota;
    private String materia;
    private String lista;
    private String fecha;
    private String enviada;

    public Calificacion(JSONObject jsonCalificacion) {
        try {
            // Nota de la calificacion
            if (!jsonCalificacion.isNull("nota"))
                setNota(jsonCalificacion.getString("nota"));
            // Materia relacionada
            if (!jsonCalificacion.isNull("materia"))
                setMateria(jsonCalificacion.getString("materia"));
            // Lista relacionada
            if (!jsonCalificacion.isNull("lista"))
                setLista(jsonCalificacion.getString("lista"));
            // Fecha de la calificacion
            if (!jsonCalificacion.isNull("fecha"))
                setFecha(jsonCalificacion.getString("fecha"));
            // Envio de la calificacion
            if (!jsonCalificacion.isNull("enviada"))
                setEnviada(jsonCalificacion.getString("enviada"));
            // rindio and ausente are read last, with getBoolean. In org.json that accepts a
            // boolean or the text "true" or "false", in any case, and throws for anything else.
            if (!jsonCalificacion.isNull("rindio"))
                setRindio(jsonCalificacion.getBoolean("rindio"));
            if (!jsonCalificacion.isNull("ausente"))
                setAusente(jsonCalificacion.getBoolean("ausente"));
        }
        catch(JSONException e){
            // The object is returned with the fields parsed before the failure. Later keys keep
            // their defaults.
            Log.e("BLD", e.getMessage(), e);
        }

    }

    private void setNota(String nota) {
        this.nota = nota;
    }
    private void setMateria(String materia) {
        this.materia = materia;
    }
    private void setLista(String lista) {
        this.lista = lista;
    }
    private void setFecha(String fecha) {
        this.fecha = fecha;
    }
    private void setEnviada(String enviada) {
        this.enviada = enviada;
    }

    public String getNota() {
        return nota;
    }
    public String getMateria() {
        return materia;
    }
    public String getLista() {
        return lista;
    }
    public String getFecha() {
        return fecha;
    }
    public String getEnviada() {
        return enviada;
    }

    private void setRindio(boolean rindio) {
        this.rindio = rindio;
    }

    private void setAusente(boolean ausente) {
        this.ausente = ausente;
    }

    /**
     * Returns false both when the server sent false and when the key was missing, null or never
     * reached.
     */
    public boolean getAusente() {
        return ausente;
    }

    public boolean getRindio() {
        return rindio;
    }

}
