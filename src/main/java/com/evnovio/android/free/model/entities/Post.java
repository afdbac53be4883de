/*
 * Builds a post from JSON, with its author, target user, subject and division. It also provides a
 * display destination and a comparator by creation date. The subject's division takes precedence
 * over the post's own division when the destination is named.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.evnovio.android.free.utils.BlendedDateTime;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class Post {

    public static final int ITEM_VIEW_TYPE_COMMUNICATION = 0;
    public static final int ITEM_VIEW_TYPE_FOOTER = 1;
    public static final int ITEM_VIEW_TYPE_AUTORIZATION = 2;

    private int id;
    private String titulo;
    private int tipo;

    private User userTarget;
    private User user;
    private String createdAt;
    private Materia materia;
    private Division division;

    /**
     * Leaves every field at its default: id 0, tipo 0, and references null.
     */
    Post() {
    }

    /**
     * The id is read first and is required: a missing or non-integer id throws, and because of the
     * catch no other field is filled. Later failures leave the fields after them unset.
     */
    Post(JSONObject objPost) {
        try {
            setId(objPost.getInt("id"));
            if(!objPost.isNull("titulo")) {setTitulo(objPost.getString("titulo"));}
            if(!objPost.isNull("tipo")) {setTipo(objPost.getInt("tipo"));}
            if(!objPost.isNull("userTarget")) {
                JSONObject objUser = new JSONObject(objPost.getString("userTarget"));
                setUserTarget(new User(objUser));
            }
            if(!objPost.isNull("user")) {
                JSONObject objUser = new JSONObject(objPost.getString("user"));
                setUser(new User(objUser));
            }
            if(!objPost.isNull("createdAt")) {setCreated_at(objPost.getString("createdAt"));}
            // An empty string for materia or division is skipped. Otherwise the value's JSON text
            // is parsed again, so either a nested object or a string holding JSON is accepted.
            if(!objPost.isNull("materia")) {
                if(!objPost.getString("materia").isEmpty()) {
                    JSONObject objMat = new JSONObject(objPost.getString("materia"));
                    setMateria(new Materia(objMat));
                }
            }
            if(!objPost.isNull("division")) {
                if(!objPost.getString("division").isEmpty()) {
                    JSONObject objDiv = new JSONObject(objPost.getString("division"));
                    setDivision(new Division(objDiv));
                }
            }
        } catch (JSONException e) {
            Log.e("BLD", e.toString());
        }
    }

    public int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    public String getTitulo() {
        return titulo;
    }

    private void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public int getTipo() {
        return tipo;
    }

    private void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public User getUserTarget() {
        return userTarget;
    }

    private void setUserTarget(User userTarget) {
        this.userTarget = userTarget;
    }

    public User getUser() {
        return user;
    }

    private void setUser(User user) {
        this.user = user;
    }

    public String getCreated_at() {
        return createdAt;
    }


    public void setCreated_at(String createdAt) {
        this.createdAt = createdAt;
    }

    public Materia getMateria() {
        return materia;
    }

    private void setMateria(Materia materia) {
        this.materia = materia;
    }

    public Division getDivision() {
        return division;
    }

    private void setDivision(Division division) {
        this.division = division;
    }

    /**
     * Picks a name in priority order: the subject's division, then the post's own division, and ""
     * when neither is set. The first branch expects the Materia to carry a Division.
     */
    public String getDestinatario() {

        if(materia != null) {
            return materia.getDivision().nombreMostrable();
        } else if(division != null) {
            return division.nombreMostrable();
        } else {
            return "";
        }
    }


    /**
     * Compares the values BlendedDateTime.parseDate produces from both posts' createdAt strings
     * with compareTo. Both strings must parse to non-null values, or the comparison throws.
     */
    public static final Comparator<Post> COMPARE_BY_DATE = (o1, o2) ->
            BlendedDateTime.parseDate(o1.getCreated_at())
                    .compareTo(BlendedDateTime.parseDate(o2.createdAt));


    private class DATE_COMPARATOR implements Comparator{
        @Override
        public int compare(Object o1, Object o2) {
            return 0;
        }
    }
}
