/*
 * Comentario builds a comment from a JSONObject by reading each key only when it is present and
 * not null. A missing key leaves the field's default: 0, null or the empty likes list. A
 * JSONException ends parsing at the key that failed and is logged, not thrown. equals and hashCode
 * both use the id alone.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a post. createdAt keeps the server's UTC text; likes is never null. Two comments
 * are equal when their ids are, so a page merged into a list skips the ones already there.
 */
public class Comentario {

    private int id;
    private String texto;
    private User user;
    private int post_id;
    private String createdAt;
    private List<Like> likes = new ArrayList<>();

    public Comentario() {
    }

    public Comentario(JSONObject jsonComentario) {
        try {
            // A comment without an id keeps 0, so any two such comments compare equal.
            if (!jsonComentario.isNull("id")) this.id = jsonComentario.getInt("id");
            if (!jsonComentario.isNull("texto")) setTexto(jsonComentario.getString("texto"));
            // "user" is read with getString and parsed again, which accepts a nested object as
            // well as a string holding JSON.
            if (!jsonComentario.isNull("user")) setUser(new User(new JSONObject(jsonComentario.getString("user"))));
            if (!jsonComentario.isNull("post_id")) setPost_id(jsonComentario.getInt("post_id"));
            if (!jsonComentario.isNull("createdAt")) setCreated_at(jsonComentario.getString("createdAt"));
            // Likes are appended to the initial list in server order, and each one is parsed by
            // the Like constructor.
            if (!jsonComentario.isNull("likes")) {
                JSONArray jsonLikes = jsonComentario.getJSONArray("likes");
                for (int i = 0; i < jsonLikes.length(); i++) {
                    likes.add(new Like(jsonLikes.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            // Fields set before the failing key are kept, and later ones keep their defaults.
            Log.e("BLD", e.getMessage(), e);
        }
    }

    public int getId() {
        return id;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }

    public String getCreated_at() {
        return createdAt;
    }

    public void setCreated_at(String createdAt) {
        this.createdAt = createdAt;
    }

    public List<Like> getLikes() {
        return likes;
    }

    public void setLikes(List<Like> likes) {
        this.likes = likes;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts; text, user and likes may differ between equal comments.
        return o instanceof Comentario && ((Comentario) o).id == id;
    }

    @Override
    public int hashCode() {
        // Uses the id itself as the hash, so equal comments always hash alike; id 42 hashes to 42.
        return id;
    }
}
