/*
 * Turns one notification record from the server's JSON into an object, and turns its numeric type
 * code into display text. The constructor copies whichever fields are present, then fills two
 * static tables keyed by type code on the first construction: one with the message text and one
 * with a short prefix. getNotificacionAction and getNotificacionPrefix parse the stored type
 * string on each call and look it up in those tables. For some post and event types, the action
 * text is extended with the post's destination or the event's description. Equality and hashing go
 * by the notification id alone.
 */
package com.evnovio.android.free.model.entities;

import android.content.Context;
import android.util.Log;

import com.evnovio.android.free.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Notificacion {

    /**
     * Notification type codes, matched against the integer parsed from tipoNotificacion. They key
     * both static text tables.
     */
    public static final int BC_NOTIFICATION_ID_LIKEPOST = 1;//liked a post
    public static final int BC_NOTIFICATION_ID_LIKECOMMENT = 2;//liked a comment i commented
    public static final int BC_NOTIFICATION_ID_NEWCOMMENT = 3;//commented my post
    public static final int BC_NOTIFICATION_ID_NEWEVENT = 4;//added a new event
    public static final int BC_NOTIFICATION_ID_NEWREGISTERED = 5;//new user registered in the platform
    public static final int BC_NOTIFICATION_ID_POSTENGAGE = 6;//you haven't posted in a long time
    public static final int BC_NOTIFICATION_ID_BLOCKCONVERSATION = 7;//blocked the conversation
    public static final int BC_NOTIFICATION_ID_ASISTENCIAS = 10;//published new attendance
    public static final int BC_NOTIFICATION_ID_APASISTENCIAS = 23;//updated attendance
    public static final int BC_NOTIFICATION_ID_CALIFICACIONES = 11;//published new ratings
    public static final int BC_NOTIFICATION_ID_APCALIFICACIONES= 24;//updated qualifications
    public static final int BC_NOTIFICATION_ID_EVENTREMINDER= 20;//you have events for tomorrow!
    public static final int BC_NOTIFICATION_ID_EVENTEDITED= 25;//updated 1 event
    public static final int BC_NOTIFICATION_ID_EVENTDELETED= 26;//deleted 1 event

    public static final int BC_NOTIFICATION_ID_AUTHREMINDER1= 29; // Recordatorio de vencimiento de autorizaciones
    public static final int BC_NOTIFICATION_ID_NEWAUTH= 30; // Nueva autorización creada
    public static final int BC_NOTIFICATION_ID_AUTHREMINDER2= 31; // Recordatorio de vencimiento de autorizaciones

    public static final int BC_NOTIFICATION_ID_BOLETINASIST= 32; // Parte de asistencia

    public static final int BC_NOTIFICATION_ID_ALSOCOMMENT = 14;//also commented a post
    public static final int BC_NOTIFICATION_ID_NEWPOST = 0;//new post in the platform

    /**
     * Action codes are a separate numbering from the type codes above, so a value such as 6
     * appears in both groups.
     */
    public static final int BC_NOTIFICATION_ACTION_BADGEUPDATE = 6;
    public static final int BC_NOTIFICATION_ACTION_LOGOUT = 1;
    public static final int BC_NOTIFICATION_ACTION_CONVDELETE = 2;
    public static final int BC_NOTIFICATION_ACTION_EVENTEDIT = 3;
    public static final int BC_NOTIFICATION_ACTION_EVENTDELETE = 4;
    public static final int BC_NOTIFICATION_ACTION_DIVUPDATE = 5;
    public static final int BC_NOTIFICATION_ACTION_CONVBLOCK = 7;
    public static final int BC_NOTIFICATION_ACTION_CONVUNBLOCK = 8;
    public static final int BC_NOTIFICATION_ACTION_MESSAGEREAD = 9;
    public static final int BC_NOTIFICATION_ACTION_CONVREAD = 10;
    public static final int BC_NOTIFICATION_ACTION_PROFILEUPDATE = 11;

    /**
     * These private type codes can only be reached through the two text tables.
     */
    private static final int BC_NOTIFICATION_ID_NEWHOMEWORK = 17;
    private static final int BC_NOTIFICATION_ID_NEWHOMEWORKIN = 18;

    private static final int BC_NOTIFICATION_ID_NEWBEHAVIOUR = 39; // NUEVO PARTE DE CONDUCTA NO ORIGINADO POR MI
    private static final int BC_NOTIFICATION_ID_REMOVEBEHAVIOUR = 40; // ELIMINCIÓN DE PARTE DE CONDUCTA

    private static final int BC_NOTIFICATION_ID_NEWBOLETIN = 35; //Boletin de Asistencias Listo

    private String tag = "Notificacion class";

    private String id;
    private String createdAt;
    private String leido;
    private String updatedAt;
    /**
     * The type code is kept as the string received and is parsed with Integer.parseInt on each
     * lookup, so it must hold a decimal integer.
     */
    private String tipoNotificacion;
    private String grupo;
    private String lista;

    private Communication post;
    private User userOrigen;
    private User user;
    private String division;
    private Evento evento;
    private boolean isNew = false;


    /**
     * Kept per instance so getNotificacionAction can load fallback text for a deleted event that
     * has no Evento attached.
     */
    private final Context context;

    /**
     * Each key is read only when it is present and not JSON null. A JSONException stops parsing at
     * that point and is only logged, so fields read later stay null.
     */
    public Notificacion(Context context, JSONObject obj) {
        this.context = context;
        try {
            if(!obj.isNull("id")) {setId(obj.getString("id"));}
            if(!obj.isNull("tipoNotificacion")) {setTipoNotificacion(obj.getString("tipoNotificacion"));}
            if(!obj.isNull("leido")) {setLeido(obj.getString("leido"));}
            if(!obj.isNull("createdAt")) {setCreatedAt(obj.getString("createdAt"));}
            if(!obj.isNull("updatedAt")) {setUpdatedAt(obj.getString("updatedAt"));}
            if(!obj.isNull("grupo")) {setGrupo(obj.getString("grupo"));}
            if(!obj.isNull("lista")) {setLista(obj.getString("lista"));}
            // The post value has to be a nested JSON object for getJSONObject. The isEmpty check
            // skips a value that is an empty string.
            if(!obj.isNull("post") && !obj.getString("post").isEmpty()) {
                JSONObject objPost = obj.getJSONObject("post");
                setPost(new Communication(objPost));
            }
            if(!obj.isNull("userOrigen")) {
                // The user is rebuilt from the value's JSON text, so both a nested object and a
                // string that holds JSON are accepted.
                JSONObject objUser = new JSONObject(obj.getString("userOrigen"));
                setUserOrigen(new User(objUser));
            }
            if(!obj.isNull("user")) {
                JSONObject objUser = new JSONObject(obj.getString("user"));
                setUser(new User(objUser));
            }
            if(!obj.isNull("division") && !obj.getString("division").isEmpty()) {
                setDivision(obj.getString("division"));
            }
            // Like post, evento must be a nested object. An empty string leaves evento null, and
            // getNotificacionAction handles that case.
            if(!obj.isNull("evento") && !obj.getString("evento").isEmpty()) {
                JSONObject objEvento = obj.getJSONObject("evento");
                setEvento(new Evento(objEvento));
            }
        } catch (JSONException e) {
            Log.e("BLD", e.toString());
        }

        // The tables are static and filled only on the first construction, using that first
        // context's strings. Later instances reuse them, so text resolved in another locale is not
        // refreshed. They are plain maps, so they keep neither that instance nor its context.
        if(notificationMessageMap == null) {
        notificationMessageMap = new HashMap<>();
            notificationMessageMap.put(BC_NOTIFICATION_ID_NEWPOST, context.getString(R.string.has_published_a_post));
            notificationMessageMap.put(BC_NOTIFICATION_ID_LIKEPOST, context.getString(R.string.has_liked_a_post));
            notificationMessageMap.put(BC_NOTIFICATION_ID_LIKECOMMENT, context.getString(R.string.has_loked_your_comment));
            notificationMessageMap.put(BC_NOTIFICATION_ID_NEWCOMMENT, context.getString(R.string.has_commented_your_post));
            notificationMessageMap.put(BC_NOTIFICATION_ID_NEWEVENT, context.getString(R.string.has_published_a_new_event));
            notificationMessageMap.put(BC_NOTIFICATION_ID_POSTENGAGE, context.getString(R.string.you_have_not_published_in_a_long_time));
            notificationMessageMap.put(BC_NOTIFICATION_ID_ALSOCOMMENT, context.getString(R.string.has_also_commented_a_post));
            notificationMessageMap.put(BC_NOTIFICATION_ID_NEWHOMEWORK, context.getString(R.string.has_created_new_homework));
            notificationMessageMap.put(BC_NOTIFICATION_ID_NEWHOMEWORKIN, context.getString(R.string.has_handed_new_homework));
            notificationMessageMap.put(BC_NOTIFICATION_ID_EVENTREMINDER, context.getString(R.string.there_are_events_programmed_for_tomorrow));
            notificationMessageMap.put(BC_NOTIFICATION_ID_EVENTEDITED, context.getString(R.string.has_modified_an_event));
            notificationMessageMap.put(BC_NOTIFICATION_ID_CALIFICACIONES, context.getString(R.string.has_new_grades));
            notificationMessageMap.put(BC_NOTIFICATION_ID_APCALIFICACIONES, context.getString(R.string.has_a_new_grade));
            notificationMessageMap.put(BC_NOTIFICATION_ID_EVENTDELETED, context.getString(R.string.erased_an_event));
            notificationMessageMap.put(BC_NOTIFICATION_ID_BLOCKCONVERSATION, context.getString(R.string.dot));
            notificationMessageMap.put(BC_NOTIFICATION_ID_ASISTENCIAS, context.getString(R.string.has_new_assistances));
            notificationMessageMap.put(BC_NOTIFICATION_ID_APASISTENCIAS, context.getString(R.string.has_new_assistances));
            notificationMessageMap.put(BC_NOTIFICATION_ID_AUTHREMINDER1, context.getString(R.string.authorizations_will_evict));
            notificationMessageMap.put(BC_NOTIFICATION_ID_NEWAUTH, context.getString(R.string.has_created_a_new_authorization));
            notificationMessageMap.put(BC_NOTIFICATION_ID_AUTHREMINDER2, context.getString(R.string.authorizations_will_evict));
            notificationMessageMap.put(BC_NOTIFICATION_ID_BOLETINASIST, context.getString(R.string.has_new_assistance_report));
            notificationMessageMap.put(BC_NOTIFICATION_ID_NEWBOLETIN, context.getString(R.string.has_new_assistance_report));
            notificationMessageMap.put(BC_NOTIFICATION_ID_NEWBEHAVIOUR, context.getString(R.string.has_new_behavior_report));
            notificationMessageMap.put(BC_NOTIFICATION_ID_REMOVEBEHAVIOUR, context.getString(R.string.delete_behavior_report));
        }

        // Only the two "like" types get a non-empty prefix: the string resource A followed by a
        // space. Every other listed type maps to "".
        if(notificationMessageMapPrefix == null) {
            notificationMessageMapPrefix = new HashMap<>();
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_NEWPOST, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_LIKEPOST, context.getString(R.string.A) + " ");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_LIKECOMMENT, context.getString(R.string.A) + " ");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_NEWCOMMENT, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_NEWEVENT, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_EVENTREMINDER, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_POSTENGAGE, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_ALSOCOMMENT, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_NEWHOMEWORK, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_NEWHOMEWORKIN, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_CALIFICACIONES, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_APCALIFICACIONES, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_EVENTDELETED, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_BLOCKCONVERSATION, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_EVENTEDITED, "");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_ASISTENCIAS,"");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_APASISTENCIAS,"");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_AUTHREMINDER1,"");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_NEWAUTH,"");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_AUTHREMINDER2,"");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_BOLETINASIST,"");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_NEWBOLETIN,"");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_NEWBEHAVIOUR,"");
            notificationMessageMapPrefix.put(BC_NOTIFICATION_ID_REMOVEBEHAVIOUR,"");
        }
    }

    /**
     * The result starts from the message table entry for the parsed type. A type with no entry,
     * such as 5, yields null. A null or non-numeric type string throws NumberFormatException.
     */
    public String getNotificacionAction() {
        String actionStr;
        int tipoNotificacionInt = Integer.parseInt(getTipoNotificacion());
        actionStr = getNotificationMessageMap().get(tipoNotificacionInt);
        switch (tipoNotificacionInt) {

            // These four post types need post to be set, because its destination is read without a
            // check. For example, type 1 gives the "liked a post" text followed by " en " and the
            // destination. If the post has neither materia nor division, the text ends in " en ".
            case BC_NOTIFICATION_ID_NEWPOST:
            case BC_NOTIFICATION_ID_LIKEPOST:
            case BC_NOTIFICATION_ID_LIKECOMMENT:
            case BC_NOTIFICATION_ID_NEWCOMMENT:
                actionStr+= " en "+ post.getDestinatario();
                break;
            // With an event attached, type 26 gives the table text followed by a space and the
            // event's description. Without one, the same resource is loaded again through the
            // instance context, not the cached table.
            case BC_NOTIFICATION_ID_EVENTDELETED:
                if(evento != null) {
                    actionStr+= " " + evento.getDescripcion();
                } else {
                    actionStr = context.getString(R.string.erased_an_event);
                }
                break;
            default:
                // This reloads the same table entry, so every other type returns the plain message
                // unchanged.
                actionStr = getNotificationMessageMap().get(tipoNotificacionInt);
                break;
        }

        return actionStr;
    }
    private Map<Integer, String> getNotificationMessageMap() {
        return notificationMessageMap;
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getTipoNotificacion() {
        return tipoNotificacion;
    }

    private void setTipoNotificacion(String tipoNotificacion) {
        this.tipoNotificacion = tipoNotificacion;
    }


    public String getLeido() {
        return leido;
    }

    public void setLeido(String leido) {
        this.leido = leido;
    }


    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getGrupo() {
        return grupo;
    }

    private void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public String getLista() {
        return lista;
    }

    private void setLista(String lista) {
        this.lista = lista;
    }

    public Communication getPost() {
        return post;
    }

    private void setPost(Communication post) {
        this.post = post;
    }

    public User getUserOrigen() {
        return userOrigen;
    }

    private void setUserOrigen(User userOrigen) {
        this.userOrigen = userOrigen;
    }

    public User getUser() {
        return user;
    }

    private void setUser(User user) {
        this.user = user;
    }

    public String getDivision() {
        return division;
    }

    private void setDivision(String division) {
        this.division = division;
    }

    public Evento getEvento() {
        return evento;
    }

    private void setEvento(Evento eve) {
        this.evento = eve;
    }


    public boolean isNew() {
        return isNew;
    }

    public void isNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * Parses the type the same way as getNotificacionAction. Types missing from the prefix table,
     * such as 5, return null.
     */
    public String getNotificacionPrefix() {
        int tipoNotificacionInt = Integer.parseInt(getTipoNotificacion());
        return getNotificationPrefixMap().get(tipoNotificacionInt);
    }
    private Map<Integer, String> getNotificationPrefixMap() {
        return notificationMessageMapPrefix;
    }

    /**
     * Two notifications are equal when their ids match, and hashCode goes by the same id. The
     * receiver's id must be non-null when it is compared with another Notificacion.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Notificacion) {
            return getId().equals(((Notificacion) o).getId());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // A notification with a null id hashes to 0.
        return getId() == null ? 0 : getId().hashCode();
    }

    /**
     * Both tables stay null until the first Notificacion is constructed, so the lookup methods
     * depend on a constructor having run.
     */
    private static HashMap<Integer,String> notificationMessageMap;
    private static HashMap<Integer,String> notificationMessageMapPrefix;

}
