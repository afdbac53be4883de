/*
 * Gson response model holding a single boolean under the JSON key "talk". It is false until Gson
 * or setTalk sets it.
 */
package com.evnovio.android.free.model.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CanTalkToResponse {
    @SerializedName("talk")
    @Expose
    private boolean talk;

    public boolean getTalk() {
        return talk;
    }

    public void setTalk(Boolean talk) {
        this.talk = talk;
    }
}
