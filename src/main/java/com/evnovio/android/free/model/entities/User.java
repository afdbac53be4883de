/*
 * Builds a user record from a server JSON payload and exposes it for display. The JSON constructor
 * copies each present, non-null key into a private field through its setter. It turns the integer
 * flags first and parent into booleans, copies the camposCustom object into a string map, and
 * reads the profile picture in a try block of its own. Apart from rol and tag, fields can only be
 * set while constructing. Through Displayable, the full name is the title and the role is the
 * description, and the picture URL falls back to a CDN image; displayProfile opens ProfileActivity
 * for this user's id.
 */
package com.evnovio.android.free.model.entities;

import android.content.Intent;
import android.util.Log;

import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.view.activities.ProfileActivity;
import com.evnovio.android.free.view.fragments.BlendedFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Displayable {

    private String tag = "User class";
    /**
     * apellido, nombre, id, hijosString and email start as empty strings, so their getters return
     * "" rather than null when the payload lacks those keys; the other string fields stay null.
     */
    private String apellido = "";
    private String direccion;
    private String nacimiento;
    private ProfilePicture profilePicture;
    private String telefono;
    private String tokenVal;
    private String tokenForgotVal;
    private String estadoUsuario;
    private String password;
    private String updatedAt;
    private String tituloId;
    private String nombre="";
    private String id="";
    private String lastLogin;
    private String genero;
    private String hijosString = "";
    private String email = "";
    private String createdAt;
    private String paisId;
    private String emailSecundario;
    private String dni;
    private String isAdmin;
    private boolean isFirst;
    private boolean isParent;
    private String padresString;
    /**
     * Stays null unless the payload held a camposCustom object; parseCamposCustom replaces it with
     * a new map.
     */
    private Map<String, String> camposCustomMap;
    private String rol;

    public User() {}

    public User(JSONObject payload) {
        // One try covers all these keys, so the first JSONException ends the rest of them. For
        // example, if first holds non-numeric text, getInt throws, the error is logged, and
        // parent, isAdmin and camposCustom are skipped, while fields set earlier are kept.
        try {
            if (!payload.isNull("apellido")) {
                setApellido(payload.getString("apellido"));
            }
            if (!payload.isNull("direccion")) {
                setDireccion(payload.getString("direccion"));
            }
            if (!payload.isNull("nacimiento")) {
                setNacimiento(payload.getString("nacimiento"));
            }
            if (!payload.isNull("telefono")) {
                setTelefono(payload.getString("telefono"));
            }
            if (!payload.isNull("tokenVal")) {
                setTokenVal(payload.getString("tokenVal"));
            }
            if (!payload.isNull("tokenForgorVal")) {
                setTokenForgotVal(payload.getString("tokenForgorVal"));
            }
            if (!payload.isNull("estadoUsuario")) {
                setEstadoUsuario(payload.getString("estadoUsuario"));
            }
            if (!payload.isNull("password")) {
                setPassword(payload.getString("password"));
            }
            if (!payload.isNull("updatedAt")) {
                setUpdatedAt(payload.getString("updatedAt"));
            }
            if (!payload.isNull("tituloId")) {
                setTituloId(payload.getString("tituloId"));
            }
            if (!payload.isNull("nombre")) {
                setNombre(payload.getString("nombre"));
            }
            if (!payload.isNull("id")) {
                setId(payload.getString("id"));
            }
            if (!payload.isNull("lastLogin")) {
                setLastLogin(payload.getString("lastLogin"));
            }
            if (!payload.isNull("genero")) {
                setGenero(payload.getString("genero"));
            }
            if (!payload.isNull("email")) {
                setEmail(payload.getString("email"));
            }
            if (!payload.isNull("emailSecundario")) {
                setEmailSecundario(payload.getString("emailSecundario"));
            }
            if (!payload.isNull("createdAt")) {
                setCreatedAt(payload.getString("createdAt"));
            }
            if (!payload.isNull("paisId")) {
                setPaisId(payload.getString("paisId"));
            }
            if (!payload.isNull("hijosString")) {
                setHijosString(payload.getString("hijosString"));
            }
            if (!payload.isNull("padresString")) {
                setPadresString(payload.getString("padresString"));
            }
            if (!payload.isNull("dni")) {
                setDni(payload.getString("dni"));
            }
            if (!payload.isNull("first")) {
                setIsFirst(payload.getInt("first"));
            }
            if (!payload.isNull("parent")) {
                setIsParent(payload.getInt("parent"));
            }
            if (!payload.isNull("isAdmin")) {
                setIsAdmin(payload.getString("isAdmin"));
            }
            if (!payload.isNull("camposCustom")) {
                parseCamposCustom(payload.getJSONObject("camposCustom"));
            }
        } catch (JSONException e) {
            Log.e("BLD", e.toString());
        }

        // The picture has its own try, so a bad picture value never discards the fields above, and
        // a failure in the block above still lets this one run.
        try {
            // getString returns an object's JSON text, so this only turns away an absent, null or
            // empty-string value. A non-empty string that is not an object makes getJSONObject
            // throw, which leaves profilePicture at its initial null.
            if (!payload.isNull("profilePicture") && !payload.getString("profilePicture").equals("")) {
                setProfilePicture(new ProfilePicture(payload.getJSONObject("profilePicture")));
            }
            else {
                setProfilePicture(null);
            }
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    /**
     * The given flags are applied after the JSON constructor, so they replace whatever first and
     * parent the payload held; only 1 yields true.
     */
    public User(JSONObject payload, int isFirst, int isParent) {
        this(payload);
        setIsFirst(isFirst);
        setIsParent(isParent);
    }

    /**
     * Joins nombre and apellido with one space; with nombre "A" and no apellido key the result is
     * "A ", because apellido starts as "".
     */
    public String getFullName() {
        return getNombre()+" "+getApellido();
    }

    // ============== SETTERS AND GETTERS ================
    private String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getApellido() {
        return apellido;
    }

    private void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public String getDireccion() {
        return direccion;
    }

    private void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getNacimiento() {
        return nacimiento;
    }

    private void setNacimiento(String nacimiento) {
        this.nacimiento = nacimiento;
    }

    public ProfilePicture getProfilePicture() {
        return profilePicture;
    }

    private void setProfilePicture(ProfilePicture profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getTelefono() {
        return telefono;
    }

    private void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getTokenVal() {
        return tokenVal;
    }

    private void setTokenVal(String tokenVal) {
        this.tokenVal = tokenVal;
    }

    public String getTokenForgotVal() {
        return tokenForgotVal;
    }

    private void setTokenForgotVal(String tokenForgotVal) {
        this.tokenForgotVal = tokenForgotVal;
    }

    public String getEstadoUsuario() {
        return estadoUsuario;
    }

    private void setEstadoUsuario(String estadoUsuario) {
        this.estadoUsuario = estadoUsuario;
    }

    public String getPassword() {
        return password;
    }

    private void setPassword(String password) {
        this.password = password;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    private void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTituloId() {
        return tituloId;
    }

    private void setTituloId(String tituloId) {
        this.tituloId = tituloId;
    }

    public String getNombre() {
        return nombre;
    }

    private void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    private void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getGenero() {
        return genero;
    }

    private void setGenero(String genero) {
        this.genero = genero;
    }

    public String getHijosString() {
        return hijosString;
    }

    private void setHijosString(String hijosString) {
        this.hijosString = hijosString;
    }

    public String getEmail() {
        return email;
    }

    private void setEmail(String email) {
        this.email = email;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    private void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getPaisId() {
        return paisId;
    }

    private void setPaisId(String paisId) {
        this.paisId = paisId;
    }

    public String getEmailSecundario() {
        return emailSecundario;
    }

    private void setEmailSecundario(String emailSecundario) {
        this.emailSecundario = emailSecundario;
    }

    public String getDni() {
        return dni;
    }

    private void setDni(String dni) {
        this.dni = dni;
    }

    /**
     * The only public way to set the role; the JSON constructor never reads a rol key, so getRol
     * returns null until this is called.
     */
    public void setRol(String rol) {
        this.rol = rol;
    }

    public String getRol() {
        return rol;
    }

    public String getIsAdmin() {
        return isAdmin;
    }

    private void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * Only exactly 1 means true, so 0, 2 or -1 all give false; setIsParent follows the same rule.
     */
    private void setIsFirst(int isFirst) {
        this.isFirst = isFirst == 1;
    }

    public boolean getIsFirst() {
        return isFirst;
    }

    private void setIsParent(int isParent) {
        this.isParent = isParent == 1;
    }

    public boolean getIsParent() {
        return isParent;
    }

    private void setPadresString(String padresString) {
        this.padresString = padresString;
    }

    public String getPadresString() {
        return padresString;
    }

    /**
     * Copies every key of campos into a fresh map, each value as its getString text; a
     * JSONException on one key is logged and only that key is left out.
     */
    private void parseCamposCustom(JSONObject campos) {
        Iterator<String> keys = campos.keys();
        camposCustomMap = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                camposCustomMap.put(key, campos.getString(key));
            } catch (JSONException e) {
                Log.e("BLD", e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the field itself, or null when the payload had no camposCustom object.
     */
    public Map<String, String> getCamposCustomMap() {
        return camposCustomMap;
    }
    // =============== END SETTER/GETTERS ===============

    @Override
    public String getTitle() {
        return getFullName();
    }

    @Override
    public String getDescription() {
        // Falls back to "" so callers never get null when no role was set.
        return getRol() != null ? getRol() : "";
    }

    @Override
    public String getPictureUrl() {
        // Uses the picture's file URL only when both the picture and its URL exist; otherwise the
        // default image path is resolved through BlendedApiClient.getCdnUrl.
        if(getProfilePicture()!=null && getProfilePicture().getFileUrl()!=null) {
            return getProfilePicture().getFileUrl();
        } else {
            return BlendedApiClient.getCdnUrl("imgs/alumno-img.jpg");
        }
    }

    /**
     * Starts ProfileActivity from the fragment's BActivity with this user's id as userId and 4 as
     * type; the start goes through the fragment.
     */
    public void displayProfile(BlendedFragment fragment) {
        Intent intent = new Intent(fragment.getBActivity(), ProfileActivity.class);
        intent.putExtra("userId", this.getId());
        intent.putExtra("type", 4);
        fragment.startActivity(intent);
    }
}
