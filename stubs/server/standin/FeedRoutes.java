package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.error;
import static standin.StandInServer.obj;

/** The stand-in server's endpoints of the news feed and of what is done with a post. */
final class FeedRoutes {
    private FeedRoutes() {
    }

    static void register(StandInServer s) {
        // pages of the posts the user sees, newest first: grouped copies (general feed), or one
        // division or subject; limit and offset count groups or posts; "posts" is null on a page
        // with none (the app's empty state); the posts of the page are marked as seen by the user
        s.get("newsfeed", req -> {
            int userId = req.num("user_id");
            int inst = req.num("institucion_id");
            int limit = req.has("limit") ? req.num("limit") : 5;
            int offset = req.has("offset") ? req.num("offset") : 0;
            List<JsonObject> visibles = new ArrayList<>();
            for (JsonElement e : s.table("posts")) {
                JsonObject p = e.getAsJsonObject();
                if (s.institucionOfDivision(s.divisionOfPost(p)) != inst || !s.sees(userId, p)) continue;
                if (req.has("materia_id") && !(p.has("materia") && p.get("materia").getAsInt() == req.num("materia_id"))) continue;
                if (req.has("division_id") && !inDivision(s, p, req.num("division_id"))) continue;
                visibles.add(p);
            }
            visibles.sort(Comparator.comparing((JsonObject p) -> StandInServer.parseDate(p.get("createdAt").getAsString())).reversed());
            if (req.has("division_id") || req.has("materia_id")) {
                JsonArray posts = new JsonArray();
                visibles.stream().skip(offset).limit(limit).forEach(p -> posts.add(feedPost(s, p, userId)));
                posts.forEach(p -> visto(s.find("posts", p.getAsJsonObject().get("id").getAsInt()), userId));
                return obj("posts", posts.size() == 0 ? null : posts, "salteados", 0);
            }
            Map<String, JsonArray> groups = new LinkedHashMap<>();
            for (JsonObject p : visibles) {
                groups.computeIfAbsent(p.get("grupo").getAsString(), k -> new JsonArray()).add(feedPost(s, p, userId));
            }
            JsonObject postsIds = new JsonObject();
            JsonArray posts = new JsonArray();
            groups.entrySet().stream().skip(offset).limit(limit).forEach(g -> {
                postsIds.add(g.getKey(), g.getValue());
                posts.addAll(g.getValue());
            });
            posts.forEach(p -> visto(s.find("posts", p.getAsJsonObject().get("id").getAsInt()), userId));
            return obj("posts", posts.size() == 0 ? null : posts, "postsIds", postsIds, "salteados", 0);
        });

        s.get("favoritos", req -> {
            int userId = req.num("user_id");
            int inst = req.num("institucion_id");
            JsonArray favoritos = new JsonArray();
            for (int id : StandInServer.ints(s.find("users", userId), "favoritos")) {
                JsonObject p = s.find("posts", id);
                if (p != null && s.institucionOfDivision(s.divisionOfPost(p)) == inst) favoritos.add(s.post(p, userId));
            }
            return obj("favoritos", favoritos);
        });

        s.get("post", req -> {
            int userId = req.num("user_id");
            JsonObject p = s.find("posts", req.num("post_id"));
            if (p == null || !s.sees(userId, p)) return error("post not found");
            return obj("post", s.post(p, userId));
        });

        // toggles the user's like; a new like tells the post's author
        s.post("likepost", req -> {
            int userId = req.num("user_id");
            JsonObject p = s.find("posts", req.num("post_id"));
            if (p == null || !s.sees(userId, p)) return error("post not found");
            boolean liked = toggle(p.getAsJsonArray("likes"), userId);
            if (liked) notificar(s, autores(p), userId, 1, "post", p.get("id").getAsInt());
            return obj("liked", liked, "likes", p.getAsJsonArray("likes").size());
        });

        // toggles the post in the user's favoritos (Gson: FavoritoResponse, "favorito" a list of arrays)
        s.post("favorito", req -> {
            int userId = req.num("user_id");
            int postId = req.num("post_id");
            JsonObject p = s.find("posts", postId);
            if (p == null || !s.sees(userId, p)) return error("post not found");
            JsonObject u = s.find("users", userId);
            if (!u.has("favoritos")) u.add("favoritos", new JsonArray());
            JsonArray ids = u.getAsJsonArray("favoritos");
            boolean favorito = !remove(ids, postId);
            if (favorito) ids.add(postId);
            JsonArray lista = new JsonArray();
            lista.add(ids.deepCopy());
            return obj("favorito", lista, "favorite", favorito);
        });

        // delete_copy 0: this copy; 1: every copy of its publication (grupo)
        s.post("deletepost", req -> {
            int userId = req.num("user_id");
            JsonObject p = s.find("posts", req.num("post_id"));
            if (p == null) return error("post not found");
            boolean admin = s.adminOf(userId).contains(s.institucionOfDivision(s.divisionOfPost(p)));
            if (!admin && !autores(p).contains(userId)) return error("not allowed");
            List<Integer> ids = new ArrayList<>();
            for (JsonElement e : s.table("posts")) {
                JsonObject copia = e.getAsJsonObject();
                if (copia == p || (req.num("delete_copy") == 1 && copia.get("grupo").equals(p.get("grupo")))) {
                    ids.add(copia.get("id").getAsInt());
                }
            }
            removeWhere(s.table("posts"), r -> ids.contains(r.get("id").getAsInt()));
            removeWhere(s.table("comentarios"), r -> ids.contains(r.get("post").getAsInt()));
            removeWhere(s.table("notificaciones"), r -> r.has("post") && ids.contains(r.get("post").getAsInt()));
            for (JsonElement e : s.table("users")) {
                JsonObject u = e.getAsJsonObject();
                if (u.has("favoritos")) ids.forEach(id -> remove(u.getAsJsonArray("favoritos"), id));
            }
            JsonArray deleted = new JsonArray();
            ids.forEach(deleted::add);
            return obj("success", true, "deleted", deleted);
        });

        // pages of 5 comments of the post, newest first
        s.get("comments", req -> {
            int postId = req.num("post_id");
            int offset = req.has("offset") ? req.num("offset") : 0;
            List<JsonObject> delPost = new ArrayList<>();
            for (JsonElement e : s.table("comentarios")) {
                if (e.getAsJsonObject().get("post").getAsInt() == postId) delPost.add(e.getAsJsonObject());
            }
            delPost.sort(Comparator.comparing((JsonObject c) -> StandInServer.parseDate(c.get("createdAt").getAsString()))
                    .thenComparing(c -> c.get("id").getAsInt()).reversed());
            JsonArray comments = new JsonArray();
            delPost.stream().skip(offset).limit(5).forEach(c -> comments.add(comentario(s, c)));
            return obj("comments", comments);
        });

        s.post("addcomment", req -> {
            int userId = req.num("user_id");
            JsonObject p = s.find("posts", req.num("post_id"));
            String texto = req.str("texto");
            if (p == null || !s.sees(userId, p)) return error("post not found");
            if (!p.get("respuesta").getAsBoolean()) return error("replies are closed");
            if (texto == null || texto.trim().isEmpty()) return error("empty comment");
            JsonObject c = s.insert("comentarios", obj("post", p.get("id"), "user", userId, "texto", texto,
                    "createdAt", StandInServer.now(), "likes", new JsonArray()));
            notificar(s, autores(p), userId, 3, "post", p.get("id").getAsInt());
            return obj("comentario", comentario(s, c));
        });

        // toggles the user's like on the comment; a new like tells the comment's author
        s.post("likecomment", req -> {
            int userId = req.num("user_id");
            JsonObject c = s.find("comentarios", req.num("comment_id"));
            if (c == null) return error("comment not found");
            boolean liked = toggle(c.getAsJsonArray("likes"), userId);
            if (liked) {
                List<Integer> autor = new ArrayList<>();
                autor.add(c.get("user").getAsInt());
                notificar(s, autor, userId, 2, "post", c.get("post").getAsInt());
            }
            return obj("liked", liked, "likes", c.getAsJsonArray("likes").size());
        });

        // by the comment's author or an administrator of the post's institution
        s.post("deletecomment", req -> {
            int userId = req.num("user_id");
            JsonObject c = s.find("comentarios", req.num("comment_id"));
            if (c == null) return error("comment not found");
            JsonObject p = s.find("posts", c.get("post").getAsInt());
            boolean admin = p != null && s.adminOf(userId).contains(s.institucionOfDivision(s.divisionOfPost(p)));
            if (c.get("user").getAsInt() != userId && !admin) return error("not allowed");
            s.table("comentarios").remove(c);
            return obj("success", true);
        });

        // the user's role names in the institution, for display
        s.get("textoroles", req -> {
            StringBuilder roles = new StringBuilder();
            for (int rol : s.roles(req.num("user_id"), req.num("institucion_id"))) {
                if (roles.length() > 0) roles.append(" / ");
                roles.append(ROLES[rol - 1]);
            }
            return obj("roles", roles.toString());
        });

        // a new publication: one copy per target division, sharing a new grupo key
        s.post("post", req -> {
            int userId = req.num("user_id");
            int inst = req.num("institucion_id");
            String texto = req.str("texto") == null ? "" : req.str("texto").trim();
            List<Integer> divisiones = new ArrayList<>();
            for (String d : req.map("targets").values()) divisiones.add(Integer.parseInt(d.trim()));
            if (divisiones.isEmpty()) return error("no targets");
            if (texto.isEmpty() && req.allFiles().isEmpty()) return error("empty post");
            if (!s.puede(userId, inst, "publica").containsAll(divisiones)) return error("not allowed to post there");
            int autor = userId;
            Integer posteadoPor = null;
            String postAs = req.str("post_as");
            if (postAs != null && !postAs.trim().isEmpty() && !postAs.trim().equals("-1")) {
                if (Integer.parseInt(postAs.trim()) != inst) return error("cannot post as that institution");
                autor = s.find("instituciones", inst).get("admin").getAsInt();
                if (autor != userId) posteadoPor = userId;
            }
            JsonArray roles = new JsonArray();
            for (String r : req.map("extraTargets").values()) {
                int rol = Integer.parseInt(r.trim());
                if (rol > 0 && !roles.contains(new com.google.gson.JsonPrimitive(rol))) roles.add(rol);
            }
            JsonArray adjuntos = new JsonArray();
            for (StandInServer.FilePart part : req.allFiles()) adjuntos.add(s.store(part).get("id"));
            String grupo = nuevoGrupo(s.table("posts"), "g");
            String ahora = StandInServer.now();
            JsonArray posts = new JsonArray();
            List<Integer> avisados = new ArrayList<>();
            for (int division : divisiones) {
                JsonObject p = s.insert("posts", obj("grupo", grupo, "user", autor, "posteadoPor", posteadoPor,
                        "division", division, "texto", texto, "respuesta", "1".equals(req.str("respuesta")) || "true".equals(req.str("respuesta")),
                        "createdAt", ahora, "adjuntos", adjuntos.deepCopy(), "likes", new JsonArray(),
                        "vistos", new JsonArray(), "roles", roles.deepCopy()));
                if (posteadoPor == null) p.remove("posteadoPor");
                posts.add(s.post(p, userId));
                List<Integer> destinatarios = new ArrayList<>();
                for (JsonElement e : s.table("users")) {
                    int id = e.getAsJsonObject().get("id").getAsInt();
                    if (id != autor && id != userId && !avisados.contains(id) && s.sees(id, p)) destinatarios.add(id);
                }
                avisados.addAll(destinatarios);
                notificar(s, destinatarios, userId, 0, "post", p.get("id").getAsInt());
            }
            return obj("post", posts.get(0), "posts", posts);
        });
    }

    /** Role names by id (res/values/arrays.xml tipos_usuario_array_singular). */
    private static final String[] ROLES = {"Alumno", "Directivo", "Padre", "Administrador", "Preceptor", "Docente"};

    /** A post of the general or division feed: a subject's post also carries its subject's division. */
    private static JsonObject feedPost(StandInServer s, JsonObject p, int viewerId) {
        JsonObject o = s.post(p, viewerId);
        if (p.has("materia")) o.add("division", s.division(s.divisionOfPost(p)));
        return o;
    }

    /** The author of a post and whoever posted it for the author. */
    private static List<Integer> autores(JsonObject p) {
        List<Integer> result = new ArrayList<>();
        result.add(p.get("user").getAsInt());
        if (p.has("posteadoPor") && !p.get("posteadoPor").isJsonNull()) result.add(p.get("posteadoPor").getAsInt());
        return result;
    }

    /** Records that the user has seen the post copy (its authors aside), once. */
    private static void visto(JsonObject p, int userId) {
        if (autores(p).contains(userId)) return;
        for (JsonElement e : p.getAsJsonArray("vistos")) {
            if (e.getAsJsonObject().get("user").getAsInt() == userId) return;
        }
        p.getAsJsonArray("vistos").add(obj("user", userId, "createdAt", StandInServer.now()));
    }

    /** A comment as the app reads it (Comentario). */
    private static JsonObject comentario(StandInServer s, JsonObject c) {
        JsonArray likes = new JsonArray();
        int n = 0;
        for (JsonElement e : c.getAsJsonArray("likes")) {
            JsonObject like = e.getAsJsonObject();
            likes.add(obj("id", c.get("id").getAsInt() * 1000 + ++n, "user", s.user(like.get("user").getAsInt()),
                    "createdAt", like.get("createdAt")));
        }
        return obj("id", c.get("id"), "post_id", c.get("post"), "texto", c.get("texto"),
                "user", s.user(c.get("user").getAsInt()), "likes", likes, "createdAt", c.get("createdAt"));
    }

    /** Adds the user's like {user, createdAt}, or takes it away; true when it was added. */
    private static boolean toggle(JsonArray likes, int userId) {
        for (JsonElement e : likes) {
            if (e.getAsJsonObject().get("user").getAsInt() == userId) {
                likes.remove(e);
                return false;
            }
        }
        likes.add(obj("user", userId, "createdAt", StandInServer.now()));
        return true;
    }

    private static boolean remove(JsonArray ids, int id) {
        for (JsonElement e : ids) {
            if (e.getAsInt() == id) return ids.remove(e);
        }
        return false;
    }

    static void removeWhere(JsonArray table, java.util.function.Predicate<JsonObject> test) {
        for (int i = table.size() - 1; i >= 0; i--) {
            if (test.test(table.get(i).getAsJsonObject())) table.remove(i);
        }
    }

    /** A grupo key not used yet in the table: prefix and a number. */
    static String nuevoGrupo(JsonArray table, String prefix) {
        int n = table.size();
        while (true) {
            String key = prefix + ++n;
            boolean used = false;
            for (JsonElement e : table) used |= e.getAsJsonObject().get("grupo").getAsString().equals(key);
            if (!used) return key;
        }
    }

    /** A notification record (type 0 new post, 1 like post, 2 like comment, 3 comment, 4 event) for each recipient but the actor. */
    static void notificar(StandInServer s, List<Integer> destinatarios, int origen, int tipo, String clave, int id) {
        String ahora = StandInServer.now();
        for (int user : destinatarios) {
            if (user == origen) continue;
            s.insert("notificaciones", obj("user", user, "userOrigen", origen, "tipoNotificacion", String.valueOf(tipo),
                    clave, id, "leido", "0", "createdAt", ahora, "updatedAt", ahora));
        }
    }

    /** A division's posts; a course's id (as a search result sends it) stands for all its divisions. */
    private static boolean inDivision(StandInServer s, JsonObject p, int id) {
        int division = s.divisionOfPost(p);
        return division == id || (s.find("divisiones", id) == null
                && s.find("divisiones", division).get("curso").getAsInt() == id);
    }
}
