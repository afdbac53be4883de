package com.evnovio.android.free.model.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "seen by" entry of a post, or a "read by" entry of a message. The field name equals the JSON
 * key, so a Visto written by Gson reads back through the JSONObject constructor.
 */
public class Visto {

    private User user;

    public Visto() {
    }

    public Visto(JSONObject jsonVisto) {
        try {
            // Read as text and parsed again, so an object or its JSON text both work. A missing or
            // null key leaves user null.
            if (!jsonVisto.isNull("user")) setUser(new User(new JSONObject(jsonVisto.getString("user"))));
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    public User getUser() {
        return user;
    }

    private void setUser(User user) {
        this.user = user;
    }
}
