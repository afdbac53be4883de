/*
 * Resolves user role ids to display names loaded from a string-array resource. It can join several
 * names with "/". Names appear only after setNameMap has been called; before that, every lookup
 * gives an empty result.
 */
package com.evnovio.android.free.model.entities;

import android.annotation.SuppressLint;
import android.content.Context;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;

import java.util.HashMap;
import java.util.List;

public class Rol {

    public static int ALUMNO = 1;
    public static int DIRECTIVO = 2;
    public static final int PADRE = 3;
    public static int ADMINISTRADOR = 4;
    public static int PRECEPTOR = 5;
    public static int DOCENTE = 6;
    public static int TODOS = 0;

    @SuppressLint("UseSparseArrays")
    private static final HashMap<Integer, String> nameMap = new HashMap<>();

    /**
     * For example, an entry "X:6" stores 6 mapped to "X". Calling this again overwrites the same
     * keys. An entry without a colon throws ArrayIndexOutOfBoundsException.
     */
    public static void setNameMap(Context context) {
        // each entry has the form "name:id"
        String[] roles = context.getResources().getStringArray(R.array.tipos_usuario_array_singular);
        for(String rolname : roles) {
            nameMap.put(Integer.parseInt(rolname.split(":")[1]), rolname.split(":")[0]);
        }
    }

    /**
     * An unloaded map gives "", while an id missing from a loaded map gives null.
     */
    private static String getName(int rol) {
        if(nameMap.isEmpty()) {
            return "";
        } else {
            return nameMap.get(rol);
        }
    }

    /**
     * For example, roles [2, 6] give the two names joined as "name/name". An id with no name
     * appends the text "null". An unloaded map, or a null or empty list, returns "".
     */
    public static String getDisplayableRolesString(List<Integer> roles) {
        StringBuilder strRoles = new StringBuilder();
        if(!nameMap.isEmpty() && roles != null && !roles.isEmpty()) {
            List<String> roleList = Stream.of(roles).map(Rol::getName).collect(Collectors.toList());
            for(String r : roleList) {
                if(strRoles.length() > 0) {
                    strRoles.append("/");
                }
                strRoles.append(r);
            }
        }
        return strRoles.toString();
    }
}
