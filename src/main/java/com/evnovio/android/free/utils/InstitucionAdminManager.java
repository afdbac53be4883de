/*
 * Caches institution admin users as JSON in the private SharedPreferences file named by the
 * cache_objects string resource, and answers admin questions from that cache. Writers serialize a
 * User with Gson under keys built from an id, and getInstitucionAdmin rebuilds one through the
 * User JSONObject constructor. The three lookup methods walk the institutions the activity
 * reports, read each cached admin and stop at the first whose id equals the given user's id.
 */
package com.evnovio.android.free.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InstitucionAdminManager {

    /**
     * Reads the entry under "admin_" plus the institution id. A missing or malformed entry makes
     * the JSONObject constructor throw, which is logged and leaves the result null, so callers
     * must check for null.
     */
    public static User getInstitucionAdmin(Context context, String institucionId) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.cache_objects), Context.MODE_PRIVATE);
        User admin = null;
        try {
            JSONObject adminJson = new JSONObject(settings.getString("admin_" + institucionId, ""));
            admin = new User(adminJson);
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
        return admin;
    }

    /**
     * Returns the id stored by the single-argument setInstitucionAdmin, or an empty string if none
     * was saved.
     */
    public static String getInstitucionAdminId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.cache_objects), Context.MODE_PRIVATE);
        return settings.getString("admin_id", "");
    }

    /**
     * Stores the user under "is_admin_" plus its own id and records that id as "admin_id"; apply()
     * writes in the background.
     */
    public static void setInstitucionAdmin(Context context, User user) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.cache_objects), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("is_admin_"+user.getId(), new Gson().toJson(user));
        editor.putString("admin_id", user.getId());
        editor.apply();
    }

    /**
     * Overwrites the admin cached for one institution under the same "admin_" key that
     * getInstitucionAdmin reads.
     */
    public static void setInstitucionAdmin(Context context, String institucionId, User user) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.cache_objects), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("admin_"+institucionId, new Gson().toJson(user));
        editor.apply();
    }

    /**
     * A null or empty institution list yields false; otherwise the result is true as soon as any
     * institution's cached admin has the user's id.
     */
    public static boolean isAdmin(BlendedActivity activity, User user) {
        List<Institucion> userInstituciones = activity.getUserInstituciones();
        if (userInstituciones != null && !userInstituciones.isEmpty()) {
            for (Institucion institucion : userInstituciones) {
                User r = getInstitucionAdmin(activity, institucion.getId());
                if (r != null && r.getId().equals(user.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as isAdmin, but returns the name of the first matching institution, or null.
     */
    public static String getAdminInstitutionName(BlendedActivity activity, User user) {
        List<Institucion> userInstituciones = activity.getUserInstituciones();
        if (userInstituciones != null && !userInstituciones.isEmpty()) {
            for (Institucion i : userInstituciones) {
                User r = getInstitucionAdmin(activity, i.getId());
                if (r != null && r.getId().equals(user.getId())) {
                    return i.getNombre();
                }
            }
        }
        return null;
    }

    /**
     * Same scan again, returning the first matching Institucion itself, or null.
     */
    public static Institucion getAdminInstitution(BlendedActivity activity, User user) {
        List<Institucion> userInstituciones = activity.getUserInstituciones();
        if (userInstituciones != null && !userInstituciones.isEmpty()) {
            for (Institucion i : userInstituciones) {
                User r = getInstitucionAdmin(activity, i.getId());
                if (r != null && r.getId().equals(user.getId())) {
                    return i;
                }
            }
        }
        return null;
    }
}
