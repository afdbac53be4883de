package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.error;
import static standin.StandInServer.obj;

/**
 * The stand-in server's chat endpoints. A conversation record holds: id, remitente (who started
 * it), destinatario, institucion, createdAt and the flags borrado/bloqueado of each side
 * ("bloqueadoX": X may not send). A message record holds: id, conversacion, remitente, mensaje,
 * createdAt, adjuntos[] (ids of stored files) and leidos[{user, createdAt}]; the unread count of
 * a user is the other side's messages without a leido of that user.
 *
 * Who may talk: two different users who both belong to the institution, one of them at least
 * staff there (directivo, administrador, preceptor or docente); so a parent or a student may
 * write to staff, but not to another parent or student.
 */
final class ChatRoutes {
    /** Messages per page, as ChatFragment asks for them; a conversation carries its newest page. */
    private static final int PAGE = 15;
    private static final List<Integer> STAFF = Arrays.asList(2, 4, 5, 6);

    private ChatRoutes() {
    }

    static void register(StandInServer s) {
        // the user's conversations that its side has not deleted, latest message first
        s.get("conversaciones", req -> {
            int userId = req.num("user_id");
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement e : s.table("conversaciones")) {
                JsonObject c = e.getAsJsonObject();
                String lado = lado(c, userId);
                if (lado != null && !c.get("borrado" + lado).getAsBoolean()) mine.add(c);
            }
            mine.sort(Comparator.comparing((JsonObject c) -> ultima(s, c)).reversed());
            JsonArray conversaciones = new JsonArray();
            mine.forEach(c -> conversaciones.add(conversacion(s, c, userId)));
            return obj("conversaciones", conversaciones);
        });

        // gets or creates the conversation with one user (otheruser_id) or with each of a list
        // (otheruser_id[]), all or nothing
        s.get("newconversation", req -> {
            int userId = req.num("user_id");
            int inst = req.num("institucion_id");
            List<Integer> otros = new ArrayList<>();
            for (String id : req.list("otheruser_id")) otros.add(Integer.parseInt(id.trim()));
            if (otros.isEmpty()) return error("no user");
            for (int otro : otros) {
                if (!puedenHablar(s, userId, otro, inst)) return error("you may not chat with user " + otro);
            }
            JsonArray conversaciones = new JsonArray();
            for (int otro : otros) {
                JsonObject c = buscar(s, userId, otro, inst);
                if (c == null) {
                    c = s.insert("conversaciones", obj("remitente", userId, "destinatario", otro, "institucion", inst,
                            "createdAt", StandInServer.now(), "borradoRemitente", false, "borradoDestinatario", false,
                            "bloqueadoRemitente", false, "bloqueadoDestinatario", false));
                }
                c.addProperty("borrado" + lado(c, userId), false);
                conversaciones.add(conversacion(s, c, userId));
            }
            return req.has("otheruser_id[]") ? obj("conversaciones", conversaciones)
                    : obj("conversacion", conversaciones.get(0));
        });

        // a message into one conversation (conversation_id, files file0..n) or into several
        // (conversation_id[i], files all named "file"); refused where the sender's side is blocked
        s.post("message", req -> {
            int userId = req.num("user_id");
            Map<String, String> varias = req.map("conversation_id");
            if (varias.isEmpty() && !req.has("conversation_id")) return error("no conversation");
            List<JsonObject> destinos = new ArrayList<>();
            for (String id : varias.isEmpty() ? Arrays.asList(req.str("conversation_id")) : varias.values()) {
                JsonObject c = s.find("conversaciones", Integer.parseInt(id.trim()));
                if (c == null || lado(c, userId) == null) return error("conversation not found");
                if (c.get("bloqueado" + lado(c, userId)).getAsBoolean()) return error("blocked");
                destinos.add(c);
            }
            JsonArray adjuntos = new JsonArray();
            String hasAttach = req.has("has_attach") ? req.str("has_attach").trim() : "0";
            if (hasAttach.equals("1") || hasAttach.equals("true")) {
                req.allFiles().forEach(f -> adjuntos.add(s.store(f).get("id")));
            }
            String texto = req.has("message") ? req.str("message") : "";
            JsonArray mensajes = new JsonArray();
            for (JsonObject c : destinos) {
                JsonObject m = s.insert("mensajes", obj("conversacion", c.get("id"), "remitente", userId,
                        "mensaje", texto, "createdAt", StandInServer.now(), "adjuntos", adjuntos.deepCopy(),
                        "leidos", new JsonArray()));
                // a new message brings a deleted conversation back to both sides
                c.addProperty("borradoRemitente", false);
                c.addProperty("borradoDestinatario", false);
                mensajes.add(mensaje(s, m));
            }
            return obj("mensaje", varias.isEmpty() ? mensajes.get(0) : mensajes);
        });

        // older pages: newest first, skipping the offset messages already loaded
        s.get("messages", req -> {
            JsonObject c = s.find("conversaciones", req.num("conversation_id"));
            if (c == null) return error("conversation not found");
            int limit = req.has("limit") ? req.num("limit") : PAGE;
            int offset = req.has("offset") ? req.num("offset") : 0;
            List<JsonObject> todos = mensajesDe(s, c.get("id").getAsInt());
            JsonArray mensajes = new JsonArray();
            for (int i = todos.size() - 1 - offset; i >= 0 && mensajes.size() < limit; i--) {
                mensajes.add(mensaje(s, todos.get(i)));
            }
            return obj("mensajes", mensajes);
        });

        s.get("message", req -> {
            JsonObject m = s.find("mensajes", req.num("message_id"));
            return m == null ? error("message not found") : obj("mensaje", mensaje(s, m));
        });

        s.get("conversacion", req -> {
            int userId = req.num("user_id");
            JsonObject c = s.find("conversaciones", req.num("conversacion_id"));
            if (c == null || lado(c, userId) == null) return error("conversation not found");
            return obj("conversacion", conversacion(s, c, userId));
        });

        s.post("messageread", req -> {
            int userId = req.num("user_id");
            JsonObject m = s.find("mensajes", req.num("mensaje_id"));
            if (m == null || lado(s.find("conversaciones", m.get("conversacion").getAsInt()), userId) == null) {
                return error("message not found");
            }
            leer(m, userId, StandInServer.now());
            return obj("success", true);
        });

        s.post("conversationread", req -> {
            int userId = req.num("user_id");
            JsonObject c = s.find("conversaciones", req.num("conversation_id"));
            if (c == null || lado(c, userId) == null) return error("conversation not found");
            String ahora = StandInServer.now();
            for (JsonObject m : mensajesDe(s, c.get("id").getAsInt())) leer(m, userId, ahora);
            return obj("success", true);
        });

        // toggles as InboxFragment does: with no block, the other side gets blocked; else the
        // block is lifted (the destinatario's first). Only for those who may post.
        s.post("blockconversacion", req -> {
            int userId = req.num("user_id");
            JsonObject c = s.find("conversaciones", req.num("conversacion_id"));
            if (c == null || lado(c, userId) == null) return error("conversation not found");
            if (s.puede(userId, c.get("institucion").getAsInt(), "publica").isEmpty()) return error("not allowed");
            boolean bloquear = !c.get("bloqueadoDestinatario").getAsBoolean() && !c.get("bloqueadoRemitente").getAsBoolean();
            if (bloquear) {
                c.addProperty(lado(c, userId).equals("Remitente") ? "bloqueadoDestinatario" : "bloqueadoRemitente", true);
            } else {
                c.addProperty(c.get("bloqueadoDestinatario").getAsBoolean() ? "bloqueadoDestinatario" : "bloqueadoRemitente", false);
            }
            return obj("success", true, "bloqueado", bloquear, "conversacion", conversacion(s, c, userId));
        });

        s.post("deleteconversation", req -> {
            int userId = req.num("user_id");
            JsonObject c = s.find("conversaciones", req.num("conversacion_id"));
            if (c == null || lado(c, userId) == null) return error("conversation not found");
            c.addProperty("borrado" + lado(c, userId), true);
            return obj("success", true);
        });

        // the people of the institution the user may talk to whose name holds the term; a blank
        // term finds no one
        s.get("searchchat", req -> {
            int userId = req.num("user_id");
            int inst = req.num("institucion_id");
            String term = plano(req.has("term") ? req.str("term") : "");
            List<JsonObject> hallados = new ArrayList<>();
            if (!term.isEmpty()) {
                for (JsonElement e : s.table("users")) {
                    JsonObject u = e.getAsJsonObject();
                    String nombre = plano(u.get("nombre").getAsString() + " " + u.get("apellido").getAsString());
                    if (nombre.contains(term) && puedenHablar(s, userId, u.get("id").getAsInt(), inst)) hallados.add(u);
                }
            }
            hallados.sort(Comparator.comparing((JsonObject u) -> plano(u.get("apellido").getAsString()))
                    .thenComparing(u -> plano(u.get("nombre").getAsString())));
            JsonArray usuarios = new JsonArray();
            hallados.forEach(u -> usuarios.add(s.user(u.get("id").getAsInt())));
            return obj("usuarios", usuarios);
        });
    }

    /** The side of the conversation the user is on ("Remitente" or "Destinatario"), or null. */
    private static String lado(JsonObject c, int userId) {
        if (c == null) return null;
        if (c.get("remitente").getAsInt() == userId) return "Remitente";
        return c.get("destinatario").getAsInt() == userId ? "Destinatario" : null;
    }

    /** The talk rule (see the class comment). */
    static boolean puedenHablar(StandInServer s, int a, int b, int inst) {
        if (a == b || s.find("users", a) == null || s.find("users", b) == null) return false;
        if (!s.institucionesDe(a).contains(inst) || !s.institucionesDe(b).contains(inst)) return false;
        return s.roles(a, inst).stream().anyMatch(STAFF::contains) || s.roles(b, inst).stream().anyMatch(STAFF::contains);
    }

    /** The conversation of the two users in the institution, whoever started it. */
    private static JsonObject buscar(StandInServer s, int a, int b, int inst) {
        for (JsonElement e : s.table("conversaciones")) {
            JsonObject c = e.getAsJsonObject();
            int r = c.get("remitente").getAsInt();
            int d = c.get("destinatario").getAsInt();
            if (c.get("institucion").getAsInt() == inst && ((r == a && d == b) || (r == b && d == a))) return c;
        }
        return null;
    }

    /** The conversation's messages, oldest first. */
    private static List<JsonObject> mensajesDe(StandInServer s, int conversacionId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : s.table("mensajes")) {
            if (e.getAsJsonObject().get("conversacion").getAsInt() == conversacionId) result.add(e.getAsJsonObject());
        }
        result.sort(Comparator.comparing((JsonObject m) -> StandInServer.parseDate(m.get("createdAt").getAsString()))
                .thenComparing(m -> m.get("id").getAsInt()));
        return result;
    }

    private static java.util.Date ultima(StandInServer s, JsonObject c) {
        List<JsonObject> mensajes = mensajesDe(s, c.get("id").getAsInt());
        return StandInServer.parseDate((mensajes.isEmpty() ? c : mensajes.get(mensajes.size() - 1)).get("createdAt").getAsString());
    }

    /** Adds the user's leido to a message of the other side, once. */
    private static void leer(JsonObject m, int userId, String fecha) {
        if (m.get("remitente").getAsInt() == userId) return;
        for (JsonElement e : m.getAsJsonArray("leidos")) {
            if (e.getAsJsonObject().get("user").getAsInt() == userId) return;
        }
        m.getAsJsonArray("leidos").add(obj("user", userId, "createdAt", fecha));
    }

    /** A message as the app reads it (Mensaje). */
    static JsonObject mensaje(StandInServer s, JsonObject m) {
        JsonArray leidos = new JsonArray();
        int n = 0;
        for (JsonElement e : m.getAsJsonArray("leidos")) {
            JsonObject leido = e.getAsJsonObject();
            leidos.add(obj("id", m.get("id").getAsInt() * 1000 + ++n, "user", s.user(leido.get("user").getAsInt()),
                    "createdAt", leido.get("createdAt")));
        }
        JsonArray adjuntos = new JsonArray();
        m.getAsJsonArray("adjuntos").forEach(a -> adjuntos.add(s.archivo(a)));
        return obj("id", m.get("id"), "mensaje", m.get("mensaje"), "remitente", s.user(m.get("remitente").getAsInt()),
                "conversacion_id", m.get("conversacion"), "leidos", leidos, "adjuntos", adjuntos, "createdAt", m.get("createdAt"));
    }

    /** A conversation as the app reads it (Conversacion), from the user's side: its newest page of messages, oldest first. */
    static JsonObject conversacion(StandInServer s, JsonObject c, int userId) {
        List<JsonObject> todos = mensajesDe(s, c.get("id").getAsInt());
        JsonArray mensajes = new JsonArray();
        todos.subList(Math.max(0, todos.size() - PAGE), todos.size()).forEach(m -> mensajes.add(mensaje(s, m)));
        int nuevos = 0;
        for (JsonObject m : todos) {
            if (m.get("remitente").getAsInt() == userId) continue;
            boolean leido = false;
            for (JsonElement e : m.getAsJsonArray("leidos")) leido |= e.getAsJsonObject().get("user").getAsInt() == userId;
            if (!leido) nuevos++;
        }
        return obj("id", c.get("id"), "remitente", s.user(c.get("remitente").getAsInt()),
                "destinatario", s.user(c.get("destinatario").getAsInt()), "mensajes", mensajes,
                "createdAt", c.get("createdAt"), "cantMensajesNuevos", nuevos,
                "borradoRemitente", c.get("borradoRemitente"), "borradoDestinatario", c.get("borradoDestinatario"),
                "bloqueadoRemitente", c.get("bloqueadoRemitente"), "bloqueadoDestinatario", c.get("bloqueadoDestinatario"));
    }

    /** Lower case without accents, for name search. */
    private static String plano(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }
}
