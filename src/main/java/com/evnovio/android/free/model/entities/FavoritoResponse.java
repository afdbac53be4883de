/*
 * Gson wrapper that maps the favorito key to a list of raw Gson JsonArray values, leaving them
 * unparsed for the caller to interpret.
 */
package com.evnovio.android.free.model.entities;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavoritoResponse {

    @SerializedName("favorito")
    @Expose
    private List<JsonArray> favoritos;

    public List<JsonArray> getFavoritos() {
        return favoritos;
    }

    public void setFavoritos(List<JsonArray> favoritos) {
        this.favoritos = favoritos;
    }

}
