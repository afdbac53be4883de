/*
 * A configuration entry parsed from JSON, combining plain string fields with three nested
 * entities: TipoConfiguracion, Institucion and Nivel. String keys are copied through private
 * setters when they are not null. tipoConfiguracion is read directly as a JSON object. institucion
 * and nivel are read as text, skipped when empty, and otherwise parsed into a JSONObject, which
 * lets the server send either an object or an empty string. A JSONException at any step stops all
 * later keys and is only logged. The Gson annotations map the same keys for Gson-based use.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuracion {

    /**
     * Unlike the other entities, this id is stored as a String.
     */
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("valor")
    @Expose
    private String valor;
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    @SerializedName("updatedAt")
    @Expose
    private String updatedAt;
    @SerializedName("curso")
    @Expose
    private String curso;
    @SerializedName("tipoConfiguracion")
    @Expose
    private TipoConfiguracion tipoConfiguracion;
    @SerializedName("institucion")
    @Expose
    private Institucion institucion;
    @SerializedName("nivel")
    @Expose
    private Nivel nivel;

    public Configuracion(JSONObject jsonConfiguracion) {
        try {
            // Id de la configuracion
            if (!jsonConfiguracion.isNull("id")) setId(jsonConfiguracion.getString("id"));
            // Valor de la configuracion
            if (!jsonConfiguracion.isNull("valor")) setValor(jsonConfiguracion.getString("valor"));
            // Fecha de creacion de la configuracion
            if (!jsonConfiguracion.isNull("createdAt")) setCreatedAt(jsonConfiguracion.getString("createdAt"));
            // Fecha de la ultima actualizacion de la configuracion
            if (!jsonConfiguracion.isNull("updatedAt")) setUpdatedAt(jsonConfiguracion.getString("updatedAt"));
            // Curso asociado
            if (!jsonConfiguracion.isNull("curso")) setCurso(jsonConfiguracion.getString("curso"));
            // Tipo de configuracion
            if (!jsonConfiguracion.isNull("tipoConfiguracion")) {
                // getJSONObject needs a real object here. Any other value throws, and institucion
                // and nivel are then never parsed.
                this.setTipoConfiguracion(new TipoConfiguracion(jsonConfiguracion.getJSONObject("tipoConfiguracion")));
            }

            // Institucion
            if(!jsonConfiguracion.isNull("institucion")){
                // An empty string means there is no institution. Skipping it avoids new
                // JSONObject(""), which would throw and abort the rest of the parsing.
                String institucion = jsonConfiguracion.getString("institucion");
                if(!institucion.isEmpty()){
                    // The key is read a second time instead of reusing the local variable; the
                    // text is the same either way.
                    this.setInstitucion(new Institucion(new JSONObject(jsonConfiguracion.getString("institucion"))));
                }
            }

            // Nivel
            if(!jsonConfiguracion.isNull("nivel")){
                String nivel = jsonConfiguracion.getString("nivel");
                if(!nivel.isEmpty()){
                    // Like institucion, an empty nivel string is skipped, so the field stays null.
                    this.setNivel(new Nivel(new JSONObject(jsonConfiguracion.getString("nivel"))));
                }
            }

        } catch (JSONException e) {
            // The partly filled configuration is still returned. Every key after the failing one
            // stays null.
            Log.e("BLD", e.toString());
        }
    }

    public String getId() {
        return id;
    }
    private void setId(String id) {
        this.id = id;
    }

    public String getValor() {
        return valor;
    }
    private void setValor(String valor) {
        this.valor = valor;
    }

    public String getCreatedAt() {
        return createdAt;
    }
    private void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
    private void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCurso() {
        return curso;
    }
    private void setCurso(String curso) {
        this.curso = curso;
    }

    /**
     * Null when the key was missing, null, an empty string, or never reached because an earlier
     * key failed.
     */
    public Institucion getInstitucion() {
        return institucion;
    }
    private void setInstitucion(Institucion institucion) {
        this.institucion = institucion;
    }

    public TipoConfiguracion getTipoConfiguracion() {
        return tipoConfiguracion;
    }
    private void setTipoConfiguracion(TipoConfiguracion tipoConfiguracion) {
        this.tipoConfiguracion = tipoConfiguracion;
    }

    /**
     * Null under the same conditions as getInstitucion.
     */
    public Nivel getNivel() {
        return nivel;
    }
    private void setNivel(Nivel nivel) {
        this.nivel = nivel;
    }

}
