package com.evnovio.android.free.model.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A like given by a user to a post or a comment. The field names equal the JSON keys, so a Like
 * written by Gson reads back through the JSONObject constructor.
 */
public class Like {

    private int id;
    private User user;
    private String createdAt;

    public Like() {
    }

    /**
     * Missing or null keys leave fields unset. A JSONException stops at that key, keeps what was
     * already read and is logged.
     */
    public Like(JSONObject jsonLike) {
        try {
            if (!jsonLike.isNull("id")) setId(jsonLike.getInt("id"));
            // Read as text and parsed again, so the key may hold an object or its JSON text.
            if (!jsonLike.isNull("user")) setUser(new User(new JSONObject(jsonLike.getString("user"))));
            if (!jsonLike.isNull("createdAt")) setCreated_at(jsonLike.getString("createdAt"));
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setCreated_at(String createdAt) {
        this.createdAt = createdAt;
    }
}
