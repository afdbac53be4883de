package com.evnovio.android.free.model.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson wrapper of the "divisiones" response: the user's divisions, each with its curso.
 */
public class DivisionesResponse {

    /**
     * Null when the response has no "divisiones" key, because Gson leaves the field unset.
     */
    @SerializedName("divisiones")
    @Expose
    private List<Division> divisiones;

    public List<Division> getDivisiones() {
        return divisiones;
    }

    public void setDivisiones(List<Division> divisiones) {
        this.divisiones = divisiones;
    }

}
