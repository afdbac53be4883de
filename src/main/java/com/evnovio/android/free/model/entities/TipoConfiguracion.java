package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Type of a Configuracion entry. Its id tells what the entry's valor means: "1" is the
 * institution colour, "8" and "10" are per-level module flags.
 */
public class TipoConfiguracion {

    /**
     * Kept as a String because it is compared as text with "1", "8" and "10".
     */
    @SerializedName("id")
    @Expose
    private String id;

    /**
     * Receives the nested "tipoConfiguracion" object; a number id is read as its text, e.g. "1".
     */
    public TipoConfiguracion(JSONObject jsonTipo) {
        try {
            // A missing or null id leaves id null. A parse failure is logged without its stack
            // trace.
            if (!jsonTipo.isNull("id")) setId(jsonTipo.getString("id"));
        } catch (JSONException e) {
            Log.e("BLD", e.toString());
        }
    }

    public String getId() {
        return id;
    }
    private void setId(String id) {
        this.id = id;
    }
}
