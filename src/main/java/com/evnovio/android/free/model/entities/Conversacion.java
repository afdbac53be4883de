/*
 * Builds a conversation between a sender and a recipient from a JSON object. The id is required.
 * Every other key is optional and keeps its default when it is absent or JSON null. Nested users
 * and messages are parsed by their own constructors. A JSONException escaping a field read ends
 * parsing, but fields already set keep their values. getUpdatedDate takes its date from the last
 * message, and equality depends on the id alone.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.evnovio.android.free.utils.BlendedDateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversacion {
    private int id;
    private boolean borradoRemitente;
    private boolean borradoDestinatario;
    private boolean bloqueadoRemitente;
    private boolean bloqueadoDestinatario;
    private User destinatario;
    private User remitente;
    /**
     * Null until the JSON carries a mensajes key; getUpdatedDate treats null and empty the same
     * way.
     */
    private List<Mensaje> mensajes;
    private String createdAt;
    /**
     * Stays 0 when the key is missing.
     */
    private int cantMensajesNuevos;
    /**
     * Never read from JSON; only setIsBlock changes it, and it is independent of the two bloqueado
     * flags.
     */
    private boolean isBlock = false;

    public Conversacion(JSONObject jsonObject, boolean mensajeConDetalle) {
        try {
            // getInt throws when id is missing or not numeric, and the outer catch then skips
            // every later key.
            setId(jsonObject.getInt("id"));

            if (!jsonObject.isNull("borradoRemitente")) setBorradoRemitente(jsonObject.getBoolean("borradoRemitente"));
            if (!jsonObject.isNull("borradoDestinatario")) setBorradoDestinatario(jsonObject.getBoolean("borradoDestinatario"));
            // The nested object is read back as text and reparsed into a fresh JSONObject for
            // User.
            if (!jsonObject.isNull("destinatario")) setDestinatario(new User(new JSONObject(jsonObject.getString("destinatario"))));
            if (!jsonObject.isNull("remitente")) setRemitente(new User(new JSONObject(jsonObject.getString("remitente"))));
            if (!jsonObject.isNull("mensajes")) {
                // Starts as an empty array. If mensajes is not an array, the loop runs zero times
                // and mensajes becomes an empty list instead of staying null.
                JSONArray jsonArray = new JSONArray();
                try {
                    jsonArray = jsonObject.getJSONArray("mensajes");
                } catch (JSONException e) {
                    Log.e("BLD", e.getMessage(), e);
                }
                List<Mensaje> mensajes = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is read in its own try, so one unreadable entry is logged and
                    // the rest are still added in order.
                    try {
                        JSONObject jsonObjectDetails = (JSONObject) jsonArray.get(i);
                        Mensaje mensaje = new Mensaje(jsonObjectDetails, mensajeConDetalle);
                        mensajes.add(mensaje);
                    } catch (JSONException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                }
                setMensajes(mensajes);
            }
            // Stores the string after the helper has converted it from UTC; the raw value is not
            // kept.
            if (!jsonObject.isNull("createdAt")) setCreatedAt(BlendedDateTime.convertDateStringFromUTC(jsonObject.getString("createdAt")));
            if (!jsonObject.isNull("cantMensajesNuevos")) setCantMensajesNuevos(jsonObject.getInt("cantMensajesNuevos"));
            if (!jsonObject.isNull("bloqueadoDestinatario")) setBloqueadoDestinatario(jsonObject.getBoolean("bloqueadoDestinatario"));
            if (!jsonObject.isNull("bloqueadoRemitente")) setBloqueadoRemitente(jsonObject.getBoolean("bloqueadoRemitente"));
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    /**
     * Parses the last message's createdAt with pattern dd-MM-yyyy HH:mm:ss in the device locale.
     * With no messages it returns Date(0), which comes before any real date. When the text does
     * not match the pattern it returns null, so callers must handle both cases.
     */
    public Date getUpdatedDate() {
        final List<Mensaje> mensajes = getMensajes();
        if (mensajes != null && mensajes.size() > 0)
        {
            final Mensaje mensaje = mensajes.get(mensajes.size() - 1);
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            Date convertedCurrentDate = null;
            try {
                convertedCurrentDate = format.parse(mensaje.getCreatedAt());
            } catch (ParseException e) {
                Log.e("BLD", e.getMessage(), e);
            }
            return convertedCurrentDate;
        }
        else
            return new Date(0);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isBorradoRemitente() {
        return borradoRemitente;
    }

    /**
     * Private, so the borrado flags change only in the constructor.
     */
    private void setBorradoRemitente(boolean borradoRemitente) {
        this.borradoRemitente = borradoRemitente;
    }

    public boolean isBorradoDestinatario() {
        return borradoDestinatario;
    }

    private void setBorradoDestinatario(boolean borradoDestinatario) {
        this.borradoDestinatario = borradoDestinatario;
    }

    public User getDestinatario() {
        return destinatario;
    }

    private void setDestinatario(User destinatario) {
        this.destinatario = destinatario;
    }

    public User getRemitente() {
        return remitente;
    }

    private void setRemitente(User remitente) {
        this.remitente = remitente;
    }

    public List<Mensaje> getMensajes() {
        return mensajes;
    }

    public void setMensajes(List<Mensaje> mensajes) {
        this.mensajes = mensajes;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    private void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getCantMensajesNuevos() {
        return cantMensajesNuevos;
    }

    public void setCantMensajesNuevos(int cantMensajesNuevos) {
        this.cantMensajesNuevos = cantMensajesNuevos;
    }

    public void setIsBlock(boolean isBlock) {
        this.isBlock = isBlock;
    }

    public boolean getIsBlock() {
        return this.isBlock;
    }

    public boolean isBloqueadoRemitente() {
        return bloqueadoRemitente;
    }

    public void setBloqueadoRemitente(boolean bloqueadoRemitente) {
        this.bloqueadoRemitente = bloqueadoRemitente;
    }

    public boolean isBloqueadoDestinatario() {
        return bloqueadoDestinatario;
    }

    public void setBloqueadoDestinatario(boolean bloqueadoDestinatario) {
        this.bloqueadoDestinatario = bloqueadoDestinatario;
    }

    /**
     * Two conversations are equal when their ids match, whatever their other fields hold; any
     * other object falls back to Object.equals identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Conversacion)
            return getId() == ((Conversacion) obj).getId();
        else
            return super.equals(obj);
    }
}
