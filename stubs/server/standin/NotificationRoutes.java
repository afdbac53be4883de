package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static standin.StandInServer.error;
import static standin.StandInServer.ints;
import static standin.StandInServer.obj;

/** The stand-in server's notification endpoints, and the weekly summary of a user's children. */
final class NotificationRoutes {
    private NotificationRoutes() {
    }

    /** The five flags of a user's notification settings, as POST notificationsettings names them. */
    private static final String[] FLAGS = {"post", "like", "answer", "message", "event"};

    static void register(StandInServer s) {
        // the user's notifications, newest first; with notificacion_id only the newer ones, oldest
        // first (the app puts each one at the top of its list). Read flags are left as stored: a
        // tap marks a notification read in the app only, and the app has no call to tell the server
        s.get("notificaciones", req -> {
            int userId = req.num("user_id");
            if (s.find("users", userId) == null) return error("user not found");
            Integer after = req.has("notificacion_id") ? req.num("notificacion_id") : null;
            JsonObject anchor = after == null ? null : s.find("notificaciones", after);
            Comparator<JsonObject> byTime = Comparator.comparing((JsonObject n) -> StandInServer.parseDate(n.get("createdAt").getAsString()))
                    .thenComparing(n -> n.get("id").getAsInt());
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement e : s.table("notificaciones")) {
                JsonObject n = e.getAsJsonObject();
                if (n.get("user").getAsInt() != userId) continue;
                // newer than the anchor (by id when the anchor is gone)
                if (after != null && (anchor != null ? byTime.compare(n, anchor) <= 0 : n.get("id").getAsInt() <= after)) continue;
                // a post notification needs its post; one whose post is gone cannot be shown
                if (n.has("post") && s.find("posts", n.get("post").getAsInt()) == null) continue;
                mine.add(n);
            }
            mine.sort(byTime.reversed());
            if (after != null) Collections.reverse(mine);
            JsonArray notificaciones = new JsonArray();
            for (JsonObject n : mine) notificaciones.add(notificacion(s, n, userId));
            return obj("notificaciones", notificaciones);
        });

        // read back as ints under the names post, like, answer, mensaje, evento
        s.get("notificationsettings", req -> {
            JsonObject u = s.find("users", req.num("user_id"));
            if (u == null) return error("user not found");
            JsonObject flags = settings(u);
            return obj("post", flag(flags, "post"), "like", flag(flags, "like"), "answer", flag(flags, "answer"),
                    "mensaje", flag(flags, "message"), "evento", flag(flags, "event"));
        });

        // all five flags sent as true/false
        s.post("notificationsettings", req -> {
            JsonObject u = s.find("users", req.num("user_id"));
            if (u == null) return error("user not found");
            JsonObject flags = settings(u);
            for (String name : FLAGS) {
                String value = req.str(name);
                if (value != null) flags.addProperty(name, "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
            }
            return obj("success", true, "notificaciones", flags.deepCopy());
        });

        // the week card: the user's children in the institution with their grades and absences,
        // or the user itself (is_me 1) when it is a student there; else no result
        s.get("hijos_data", req -> {
            int userId = req.num("user_id");
            int inst = req.num("institucion_id");
            JsonObject u = s.find("users", userId);
            if (u == null) return error("user not found");
            List<Integer> hijos = new ArrayList<>();
            for (int hijo : ints(u, "hijos")) {
                if (s.institucionesDe(hijo).contains(inst)) hijos.add(hijo);
            }
            int isMe = 0;
            if (hijos.isEmpty() && s.roles(userId, inst).contains(1)) {
                hijos.add(userId);
                isMe = 1;
            }
            if (hijos.isEmpty()) return obj("result", null);
            JsonObject porHijo = new JsonObject();
            for (int hijo : hijos) porHijo.add(String.valueOf(hijo), resumen(s, hijo));
            return obj("result", obj("is_me", isMe, "hijos", porHijo));
        });
    }

    /** A notification as the app reads it (Notificacion): users and post/event as objects. */
    private static JsonObject notificacion(StandInServer s, JsonObject n, int userId) {
        JsonObject o = obj("id", n.get("id"), "tipoNotificacion", n.get("tipoNotificacion").getAsString(),
                "leido", n.get("leido").getAsString(), "createdAt", n.get("createdAt"), "updatedAt", n.get("updatedAt"),
                "userOrigen", s.user(n.get("userOrigen").getAsInt()), "user", s.user(n.get("user").getAsInt()));
        if (n.has("post")) o.add("post", s.post(s.find("posts", n.get("post").getAsInt()), userId));
        JsonObject evento = n.has("evento") ? s.find("eventos", n.get("evento").getAsInt()) : null;
        if (evento != null) o.add("evento", s.evento(evento));
        return o;
    }

    /** The user's stored flags (every one on until the user changes them). */
    private static JsonObject settings(JsonObject u) {
        if (!u.has("notificaciones")) u.add("notificaciones", new JsonObject());
        JsonObject flags = u.getAsJsonObject("notificaciones");
        for (String name : FLAGS) if (!flags.has(name)) flags.addProperty(name, true);
        return flags;
    }

    private static int flag(JsonObject flags, String name) {
        return flags.get(name).getAsBoolean() ? 1 : 0;
    }

    /** One child's card: the user, its grades, and its absences added up (by scale value when there is one). */
    private static JsonObject resumen(StandInServer s, int hijo) {
        JsonObject u = s.find("users", hijo);
        JsonArray notas = u.has("notas") ? u.getAsJsonArray("notas").deepCopy() : new JsonArray();
        JsonArray detalle = u.has("inasistencias") ? u.getAsJsonArray("inasistencias").deepCopy() : new JsonArray();
        double total = 0;
        double justificadas = 0;
        for (JsonElement e : detalle) {
            JsonObject falta = e.getAsJsonObject();
            JsonElement escala = falta.get("escala");
            double valor = escala != null && escala.isJsonObject() && escala.getAsJsonObject().has("valor")
                    ? escala.getAsJsonObject().get("valor").getAsDouble()
                    : falta.has("valor") && !falta.get("valor").isJsonNull() ? falta.get("valor").getAsDouble() : 0;
            total += valor;
            if (falta.has("justificada") && "1".equals(falta.get("justificada").getAsString())) justificadas += valor;
        }
        return obj("hijo", s.user(hijo), "notas", notas, "inasistencias", obj("total", total,
                "justificadas", justificadas, "no_justificadas", total - justificadas, "detalle", detalle));
    }
}
