package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static standin.StandInServer.error;
import static standin.StandInServer.obj;

/** The stand-in server's event endpoints. */
final class EventRoutes {
    private EventRoutes() {
    }

    static void register(StandInServer s) {
        // the events of the user's divisions in the institutions (and its personal events) that
        // last into the days date_start..date_end ("dd-MM-yyyy", both included), by start
        s.get("eventos", req -> {
            int userId = req.num("user_id");
            List<Integer> instituciones = new ArrayList<>();
            for (String id : req.list("institucion_id")) instituciones.add(Integer.parseInt(id.trim()));
            Date desde;
            Date hasta;
            try {
                desde = req.has("date_start") ? dia(req.str("date_start")) : null;
                hasta = req.has("date_end") ? dia(req.str("date_end")) : null;
            } catch (ParseException e) {
                return error("bad dates");
            }
            if (hasta != null) hasta = new Date(hasta.getTime() + 24L * 60 * 60 * 1000);
            List<JsonObject> eventos = new ArrayList<>();
            for (JsonElement e : s.table("eventos")) {
                JsonObject ev = e.getAsJsonObject();
                if (!ev.has("division") ? ev.get("user").getAsInt() != userId
                        : !instituciones.contains(s.institucionOfDivision(ev.get("division").getAsInt())) || !ve(s, userId, ev)) {
                    continue;
                }
                Date inicio = StandInServer.parseDate(ev.get("fecha").getAsString());
                Date fin = StandInServer.parseDate(ev.get("fechaFin").getAsString());
                if ((hasta == null || inicio.before(hasta)) && (desde == null || !fin.before(desde))) eventos.add(ev);
            }
            eventos.sort(Comparator.comparing((JsonObject ev) -> StandInServer.parseDate(ev.get("fecha").getAsString()))
                    .thenComparing(ev -> ev.get("id").getAsInt()));
            JsonArray result = new JsonArray();
            eventos.forEach(ev -> result.add(s.evento(ev)));
            return obj("eventos", result);
        });

        s.get("evento", req -> {
            JsonObject ev = s.find("eventos", req.num("event_id"));
            if (ev == null || !ve(s, req.num("user_id"), ev)) return error("event not found");
            return obj("evento", s.evento(ev));
        });

        // the events (copies of a group included) by their ids, if the user made them
        s.post("deleteeventos", req -> {
            int userId = req.num("user_id");
            List<Integer> ids = new ArrayList<>();
            for (String id : req.list("eventos_ids")) {
                JsonObject ev = s.find("eventos", Integer.parseInt(id.trim()));
                if (ev == null) continue;
                if (ev.get("user").getAsInt() != userId
                        && !(ev.has("posteadoPor") && ev.get("posteadoPor").getAsInt() == userId)) {
                    return error("not allowed");
                }
                ids.add(ev.get("id").getAsInt());
            }
            if (ids.isEmpty()) return error("event not found");
            FeedRoutes.removeWhere(s.table("eventos"), ev -> ids.contains(ev.get("id").getAsInt()));
            FeedRoutes.removeWhere(s.table("notificaciones"), n -> n.has("evento") && ids.contains(n.get("evento").getAsInt()));
            JsonArray deleted = new JsonArray();
            ids.forEach(deleted::add);
            return obj("success", true, "deleted", deleted);
        });

        // a public event: one copy per division (escuelas_id[i]) sharing a new grupo, seen by the
        // user types personas_id[i] (none: everyone)
        s.post("evento", req -> {
            int userId = req.num("user_id");
            String titulo = req.str("titulo") == null ? "" : req.str("titulo").trim();
            if (titulo.isEmpty()) return error("no title");
            String[] fechas = fechas(req.str("date"), req.str("date_fin"));
            if (fechas == null) return error("bad dates");
            List<Integer> divisiones = new ArrayList<>();
            for (String d : req.map("escuelas_id").values()) divisiones.add(Integer.parseInt(d.trim()));
            if (divisiones.isEmpty()) return error("no targets");
            for (int d : divisiones) {
                if (s.find("divisiones", d) == null || !s.puede(userId, s.institucionOfDivision(d), "eventos").contains(d)) {
                    return error("not allowed to make events there");
                }
            }
            int autor = userId;
            Integer posteadoPor = null;
            String postAs = req.str("post_as");
            if (postAs != null && !postAs.trim().isEmpty() && !postAs.trim().equals("-1")) {
                int inst = Integer.parseInt(postAs.trim());
                for (int d : divisiones) {
                    if (s.institucionOfDivision(d) != inst) return error("cannot post as that institution");
                }
                autor = s.find("instituciones", inst).get("admin").getAsInt();
                if (autor != userId) posteadoPor = userId;
            }
            JsonArray roles = new JsonArray();
            for (String r : req.map("personas_id").values()) {
                int rol = Integer.parseInt(r.trim());
                if (rol > 0 && !roles.contains(new com.google.gson.JsonPrimitive(rol))) roles.add(rol);
            }
            String grupo = FeedRoutes.nuevoGrupo(s.table("eventos"), "e");
            List<JsonObject> copias = new ArrayList<>();
            for (int d : divisiones) {
                JsonObject ev = s.insert("eventos", obj("grupo", grupo, "titulo", titulo, "descripcion", texto(req.str("descripcion")),
                        "fecha", fechas[0], "fechaFin", fechas[1], "division", d, "user", autor, "personal", false,
                        "roles", roles.deepCopy(), "createdAt", StandInServer.now()));
                if (posteadoPor != null) ev.addProperty("posteadoPor", posteadoPor);
                copias.add(ev);
            }
            List<Integer> avisados = new ArrayList<>();
            JsonArray result = new JsonArray();
            for (JsonObject ev : copias) {
                result.add(s.evento(ev));
                List<Integer> destinatarios = new ArrayList<>();
                for (JsonElement e : s.table("users")) {
                    int id = e.getAsJsonObject().get("id").getAsInt();
                    if (id != autor && id != userId && !avisados.contains(id) && ve(s, id, ev)) destinatarios.add(id);
                }
                avisados.addAll(destinatarios);
                FeedRoutes.notificar(s, destinatarios, userId, 4, "evento", ev.get("id").getAsInt());
            }
            return obj("evento", result.get(0), "eventos", result);
        });

        // an event only the user sees
        s.post("eventopersonal", req -> {
            int userId = req.num("user_id");
            String titulo = req.str("titulo") == null ? "" : req.str("titulo").trim();
            if (titulo.isEmpty()) return error("no title");
            String[] fechas = fechas(req.str("fecha"), req.str("fecha_fin"));
            if (fechas == null) return error("bad dates");
            JsonObject ev = s.insert("eventos", obj("grupo", FeedRoutes.nuevoGrupo(s.table("eventos"), "e"), "titulo", titulo,
                    "descripcion", texto(req.str("texto")), "fecha", fechas[0], "fechaFin", fechas[1], "user", userId,
                    "personal", true, "createdAt", StandInServer.now()));
            return obj("evento", s.evento(ev));
        });
    }

    /** Whether the user sees the event: its own personal one, or one of its divisions for one of its roles. */
    private static boolean ve(StandInServer s, int userId, JsonObject ev) {
        if (!ev.has("division")) return ev.get("user").getAsInt() == userId;
        return s.sees(userId, ev) || (ev.has("posteadoPor") && ev.get("posteadoPor").getAsInt() == userId);
    }

    private static String texto(String value) {
        return value == null ? "" : value.trim();
    }

    /** Start and end as sent ("dd-MM-yyyy HH:mm:ss"); null when one does not parse or the end comes first. */
    private static String[] fechas(String inicio, String fin) {
        try {
            if (inicio == null || fin == null) return null;
            if (StandInServer.parseDate(fin.trim()).before(StandInServer.parseDate(inicio.trim()))) return null;
            return new String[]{inicio.trim(), fin.trim()};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A day "dd-MM-yyyy" (a time after it is ignored), at its start. */
    private static Date dia(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format.parse(text.trim());
    }
}
