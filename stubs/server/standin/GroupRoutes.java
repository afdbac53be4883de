package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static standin.StandInServer.error;
import static standin.StandInServer.obj;

/** The stand-in server's endpoints of search, groups and subjects. */
final class GroupRoutes {
    private GroupRoutes() {
    }

    static void register(StandInServer s) {
        // the people of the user's institutions and the courses of its divisions whose name holds
        // the term (any case); an empty term finds nothing
        s.get("search", req -> {
            int userId = req.num("user_id");
            String term = req.str("term") == null ? "" : req.str("term").trim().toLowerCase();
            JsonArray usuarios = new JsonArray();
            JsonArray cursos = new JsonArray();
            if (term.isEmpty()) return obj("usuarios", usuarios, "cursos", cursos);
            List<Integer> instituciones = s.institucionesDe(userId);
            for (JsonElement e : s.table("users")) {
                JsonObject u = e.getAsJsonObject();
                int id = u.get("id").getAsInt();
                if (id == userId || s.institucionesDe(id).stream().noneMatch(instituciones::contains)) continue;
                if ((u.get("nombre").getAsString() + " " + u.get("apellido").getAsString()).toLowerCase().contains(term)) {
                    usuarios.add(s.user(id));
                }
            }
            List<Integer> vistos = new ArrayList<>();
            for (int inst : instituciones) {
                for (int d : s.divisionesDe(userId, inst)) {
                    int curso = s.find("divisiones", d).get("curso").getAsInt();
                    if (vistos.contains(curso)) continue;
                    vistos.add(curso);
                    if (s.find("cursos", curso).get("nombre").getAsString().toLowerCase().contains(term)) cursos.add(s.curso(curso));
                }
            }
            return obj("usuarios", usuarios, "cursos", cursos);
        });

        // the group divisions the user is in, in the institution
        s.get("grupos", req -> {
            int userId = req.num("user_id");
            JsonArray grupos = new JsonArray();
            for (int d : s.divisionesDe(userId, req.num("institucion_id"))) {
                if (esGrupo(s, d)) grupos.add(s.division(d));
            }
            return obj("grupos", grupos);
        });

        // the subjects of the user's divisions in the institution
        s.get("materiasdivision", req -> {
            List<Integer> divisiones = s.divisionesDe(req.num("user_id"), req.num("institucion_id"));
            JsonArray materias = new JsonArray();
            for (JsonElement e : s.table("materias")) {
                JsonObject m = e.getAsJsonObject();
                if (divisiones.contains(m.get("division").getAsInt())) materias.add(s.materia(m.get("id").getAsInt()));
            }
            return obj("materias", materias);
        });

        // the public group divisions of the institution (the app leaves out those the user is in)
        s.get("grupos_publicos", req -> {
            int inst = req.num("institucion_id");
            if (!s.institucionesDe(req.num("user_id")).contains(inst)) return error("not a member of the institution");
            JsonArray divisiones = new JsonArray();
            for (JsonElement e : s.table("divisiones")) {
                int d = e.getAsJsonObject().get("id").getAsInt();
                if (s.institucionOfDivision(d) == inst && esGrupo(s, d) && !privado(s, d)) divisiones.add(s.division(d));
            }
            return obj("divisiones", divisiones);
        });

        // grupo_id is the group's course: the user joins its division with its main role
        s.post("grupo_publico_join", req -> {
            int userId = req.num("user_id");
            JsonObject curso = s.find("cursos", req.num("grupo_id"));
            if (curso == null || curso.get("esGrupo").getAsInt() != 1) return error("group not found");
            int inst = curso.get("institucion").getAsInt();
            if (!s.institucionesDe(userId).contains(inst)) return error("not a member of the institution");
            if (curso.get("esPrivado").getAsInt() == 1) return error("private group");
            List<Integer> divisiones = divisionesDelCurso(s, curso.get("id").getAsInt());
            if (divisiones.stream().anyMatch(d -> esMiembro(s, userId, d))) return error("already in the group");
            int rol = rolPrincipal(s, userId, inst);
            JsonObject u = s.find("users", userId);
            if (!u.has("miembro")) u.add("miembro", new JsonArray());
            JsonArray unidas = new JsonArray();
            for (int d : divisiones) {
                JsonArray roles = new JsonArray();
                roles.add(rol);
                u.getAsJsonArray("miembro").add(obj("division", d, "roles", roles, "publica", false, "eventos", false));
                unidas.add(s.division(d));
            }
            return obj("success", true, "divisiones", unidas);
        });

        // leaving: the user's memberships of the group course's divisions go (privado=1 is sent
        // for a private group, which the user cannot join again by itself)
        s.post("grupo_publico_remove", req -> {
            int userId = req.num("user_id");
            JsonObject curso = s.find("cursos", req.num("grupo_id"));
            if (curso == null || curso.get("esGrupo").getAsInt() != 1) return error("group not found");
            List<Integer> divisiones = divisionesDelCurso(s, curso.get("id").getAsInt());
            JsonObject u = s.find("users", userId);
            if (u == null || !u.has("miembro")) return error("not in the group");
            JsonArray miembro = u.getAsJsonArray("miembro");
            boolean salio = false;
            for (int i = miembro.size() - 1; i >= 0; i--) {
                if (divisiones.contains(miembro.get(i).getAsJsonObject().get("division").getAsInt())) {
                    miembro.remove(i);
                    salio = true;
                }
            }
            if (!salio) return error("not in the group");
            return obj("success", true);
        });
    }

    private static boolean esGrupo(StandInServer s, int division) {
        return s.find("cursos", s.find("divisiones", division).get("curso").getAsInt()).get("esGrupo").getAsInt() == 1;
    }

    private static boolean privado(StandInServer s, int division) {
        return s.find("cursos", s.find("divisiones", division).get("curso").getAsInt()).get("esPrivado").getAsInt() == 1;
    }

    private static List<Integer> divisionesDelCurso(StandInServer s, int curso) {
        List<Integer> result = new ArrayList<>();
        for (JsonElement e : s.table("divisiones")) {
            if (e.getAsJsonObject().get("curso").getAsInt() == curso) result.add(e.getAsJsonObject().get("id").getAsInt());
        }
        return result;
    }

    private static boolean esMiembro(StandInServer s, int userId, int division) {
        return s.miembro(userId).stream().anyMatch(m -> m.get("division").getAsInt() == division);
    }

    /** The user's first role in the institution other than administrator (else anywhere; else administrator). */
    private static int rolPrincipal(StandInServer s, int userId, int inst) {
        for (int rol : s.roles(userId, inst)) if (rol != 4) return rol;
        for (int rol : s.roles(userId, null)) if (rol != 4) return rol;
        return 4;
    }
}
