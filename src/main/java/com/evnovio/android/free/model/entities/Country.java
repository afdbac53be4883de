package com.evnovio.android.free.model.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A country offered at login, parsed by Gson from the "countries" list. The id is numeric text
 * and language is a lower-case locale key such as "es_ar".
 */
public class Country {

    /**
     * Gson fills each field from the key in SerializedName. A missing key leaves the field null;
     * id stays text and is compared as a String.
     */
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("nombre")
    @Expose
    private String nombre;
    @SerializedName("language")
    @Expose
    private String language;

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getLanguage() {
        return language;
    }

}
