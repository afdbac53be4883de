/*
 * Builds an absence record from JSON. Its value comes from a nested escala object when present,
 * otherwise from a top-level valor. It also keeps a date with its derived weekday and a
 * justificada flag held as text.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.evnovio.android.free.utils.BlendedDateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class Inasistencia {
    private String escala;
    private double valor;
    private String fecha;
    private String dia;
    private String justificada;

    public Inasistencia(JSONObject jsonObject) {
        try {
            // When escala is set, its nombre key is required and its valor wins. The top-level
            // valor is read only when there is no escala, and an empty string counts as absent.
            if (!jsonObject.isNull("escala") && !jsonObject.getString("escala").isEmpty()) {
                setEscala(jsonObject.getJSONObject("escala").getString("nombre"));
                if (!jsonObject.getJSONObject("escala").isNull("valor")) setValor(jsonObject.getJSONObject("escala").getDouble("valor"));
            } else {
                if (!jsonObject.isNull("valor") && !jsonObject.getString("valor").isEmpty()) setValor(jsonObject.getDouble("valor"));
            }
            if (!jsonObject.isNull("fecha")) {
                setFecha(jsonObject.getString("fecha"));
                // The weekday is computed from fecha with pattern dd-MM-yyyy HH:mm:ss, so dia is
                // set only when fecha is.
                setDia(BlendedDateTime.getDiaDeSemana(getFecha(), "dd-MM-yyyy HH:mm:ss"));
            }
            if (!jsonObject.isNull("justificada")) setJustificada(jsonObject.getString("justificada"));
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    private void setEscala(String escala) {
        this.escala = escala;
    }

    private void setValor(double valor) {
        this.valor = valor;
    }

    private void setFecha(String fecha) {
        this.fecha = fecha;
    }

    private void setDia(String dia) {
        this.dia = dia;
    }

    private void setJustificada(String justificada) {
        this.justificada = justificada;
    }

    public String getEscala() {
        return escala;
    }

    public double getValor() {
        return valor;
    }

    public String getFecha() {
        return fecha;
    }

    public String getDia() {
        return dia;
    }

    public String getJustificada() {
        return justificada;
    }

    public boolean isJustificada() {
        // Only the exact text 1 counts as justified; null or any other value gives false.
        return "1".equals(justificada);
    }
}
