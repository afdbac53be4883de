package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static standin.StandInServer.array;
import static standin.StandInServer.error;
import static standin.StandInServer.obj;

/** The stand-in server's endpoints of logging in and of the start-up that follows it. */
final class AuthRoutes {
    private AuthRoutes() {
    }

    static void register(StandInServer s) {
        s.get("countries", req -> obj("countries", s.table("countries")));

        // the user by DNI or e-mail, with its password, in the chosen country
        s.post("login", req -> {
            for (JsonElement e : s.table("users")) {
                JsonObject u = e.getAsJsonObject();
                String login = req.str("user").trim();
                if ((login.equalsIgnoreCase(u.get("dni").getAsString()) || login.equalsIgnoreCase(u.get("email").getAsString()))
                        && req.str("password").equals(u.get("password").getAsString())
                        && req.str("country").equals(u.get("paisId").getAsString())) {
                    int id = u.get("id").getAsInt();
                    JsonObject user = s.user(id);
                    return obj("user", user, "first", u.get("first"), "parent", s.roles(id, null).contains(3) ? 1 : 0,
                            "student", s.roles(id, null).contains(1) ? 1 : 0);
                }
            }
            return error("bad credentials");
        });

        s.post("recover", req -> {
            for (JsonElement e : s.table("users")) {
                JsonObject u = e.getAsJsonObject();
                String dni = req.str("email").trim();
                if (dni.equalsIgnoreCase(u.get("dni").getAsString()) || dni.equalsIgnoreCase(u.get("email").getAsString())) {
                    s.table("correos").add(obj("para", u.get("email"), "asunto", "recover", "fecha", StandInServer.now()));
                    return obj("success", true);
                }
            }
            return error("not found");
        });

        s.get("user", req -> obj("user", s.user(req.num("user_id"))));

        s.get("rolesusuario", req -> {
            JsonArray roles = new JsonArray();
            s.roles(req.num("user_id"), null).forEach(roles::add);
            return obj("roles", roles);
        });

        s.get("instituciones", req -> {
            int userId = req.num("user_id");
            JsonArray instituciones = new JsonArray();
            JsonObject admins = new JsonObject();
            for (int id : s.institucionesDe(userId)) {
                instituciones.add(s.institucion(id));
                admins.add(String.valueOf(id), s.user(s.find("instituciones", id).get("admin").getAsInt()));
            }
            return obj("instituciones", instituciones, "admins", admins);
        });

        s.get("institucion", req -> {
            int id = req.num("institucion_id");
            return obj("institucion", s.institucion(id), "admin", s.user(s.find("instituciones", id).get("admin").getAsInt()));
        });

        // every division of the user, in all its institutions (Gson: DivisionesResponse)
        s.get("divisiones", req -> {
            int userId = req.num("user_id");
            JsonArray divisiones = new JsonArray();
            for (int inst : s.institucionesDe(userId)) {
                for (int d : s.divisionesDe(userId, inst)) divisiones.add(s.division(d));
            }
            return obj("divisiones", divisiones);
        });

        // the institution's colour (type 1) and its modules per level (8 subjects, 10 authorizations)
        s.get("configuraciones", req -> {
            int id = req.num("institucion_id");
            JsonObject inst = s.find("instituciones", id);
            JsonArray rows = new JsonArray();
            rows.add(obj("id", id * 100 + 1, "valor", inst.get("color"), "createdAt", "01-02-2026 12:00:00",
                    "updatedAt", "01-02-2026 12:00:00", "curso", null, "tipoConfiguracion", obj("id", "1", "nombre", "color"),
                    "institucion", s.institucion(id), "nivel", ""));
            for (JsonElement e : s.table("niveles")) {
                JsonObject nivel = e.getAsJsonObject();
                if (nivel.get("institucion").getAsInt() != id) continue;
                for (String tipo : new String[]{"8", "10"}) {
                    rows.add(obj("id", id * 100 + rows.size() + 1, "valor", inst.getAsJsonObject("modulos").get(tipo),
                            "createdAt", "01-02-2026 12:00:00", "updatedAt", "01-02-2026 12:00:00", "curso", null,
                            "tipoConfiguracion", obj("id", tipo, "nombre", tipo.equals("8") ? "aula virtual" : "autorizaciones"),
                            "institucion", s.institucion(id), "nivel", s.nivel(nivel.get("id").getAsInt())));
                }
            }
            return obj("configuraciones", rows);
        });

        s.get("canpost", req -> {
            JsonArray result = new JsonArray();
            result.add(array(ints(s.puede(req.num("user_id"), req.num("institucion_id"), "publica"))));
            return obj("result", result);
        });

        s.get("canpostevent", req -> obj("result", array(ints(s.puede(req.num("user_id"), req.num("institucion_id"), "eventos")))));
    }

    static Iterable<JsonElement> ints(java.util.List<Integer> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }
}
