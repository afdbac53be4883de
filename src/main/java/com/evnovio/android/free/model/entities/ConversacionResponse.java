/*
 * Gson wrapper whose conversacion key maps to one Conversacion; @Expose includes it when Gson
 * filters by that annotation.
 */
package com.evnovio.android.free.model.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ConversacionResponse {

    @SerializedName("conversacion")
    @Expose
    private Conversacion conversacion;

    public Conversacion getConversacion() {
        return conversacion;
    }

    public void setConversacion(Conversacion conversacion) {
        this.conversacion = conversacion;
    }
}
