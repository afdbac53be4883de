package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static standin.StandInServer.error;
import static standin.StandInServer.ints;
import static standin.StandInServer.obj;

/** The stand-in server's endpoints of profiles, children, passwords, signatures and authorizations. */
final class ProfileRoutes {
    private ProfileRoutes() {
    }

    /** The roles that see the private fields of the people of their institution: directivo, admin, preceptor, docente. */
    private static final List<Integer> STAFF = Arrays.asList(2, 4, 5, 6);

    /** The fields of a user that POST dataperfil may change. */
    private static final String[] EDITABLE = {"nombre", "apellido", "telefono", "direccion", "email"};

    static void register(StandInServer s) {
        // another user's profile: an error when they share no institution (and are not family);
        // "mostrar" when the viewer may see its private fields
        s.get("viewprofile", req -> {
            int viewer = req.num("mi_id");
            int id = req.num("id");
            if (s.find("users", viewer) == null || s.find("users", id) == null) return error("user not found");
            boolean familia = viewer == id || family(s, viewer, id);
            List<Integer> compartidas = new ArrayList<>(s.institucionesDe(viewer));
            compartidas.retainAll(s.institucionesDe(id));
            if (!familia && compartidas.isEmpty()) return error("no access to this profile");
            boolean mostrar = familia;
            for (int inst : compartidas) {
                for (int rol : s.roles(viewer, inst)) mostrar |= STAFF.contains(rol);
            }
            return obj("user", s.user(id), "mostrar", mostrar);
        });

        // a new profile picture (multipart, file part "image"), or the changed fields (form); by
        // the user itself, a parent, or an administrator of one of its institutions
        s.post("dataperfil", req -> {
            int id = req.num("user_id");
            int editor = req.num("editing_user_id");
            JsonObject u = s.find("users", id);
            if (u == null || s.find("users", editor) == null) return error("user not found");
            boolean admin = s.institucionesDe(id).stream().anyMatch(inst -> s.adminOf(editor).contains(inst));
            if (editor != id && !ints(s.find("users", editor), "hijos").contains(id) && !admin) return error("not allowed");
            if ("true".equals(req.str("has_attach")) && !req.files.containsKey("image")) return error("no image");
            if (req.files.containsKey("image")) {
                JsonObject archivo = s.store(req.files.get("image").get(0));
                u.add("foto", archivo.get("id"));
                return obj("user", s.user(id));
            }
            for (String name : EDITABLE) {
                String value = req.str(name);
                if (value == null) continue;
                value = value.trim();
                if ((name.equals("nombre") || name.equals("apellido")) && value.isEmpty()) return error("empty " + name);
                if (name.equals("email")) {
                    if (!value.contains("@")) return error("invalid email");
                    for (JsonElement e : s.table("users")) {
                        JsonObject other = e.getAsJsonObject();
                        if (other != u && other.get("email").getAsString().equalsIgnoreCase(value)) return error("email in use");
                    }
                }
            }
            for (String name : EDITABLE) {
                if (req.str(name) != null) u.addProperty(name, req.str(name).trim());
            }
            return obj("user", s.user(id));
        });

        // old_pass and new_pass come in Base64 (with a line break at the end)
        s.post("changepassword", req -> {
            JsonObject u = s.find("users", req.num("user_id"));
            if (u == null) return error("user not found");
            String actual = base64(req.str("old_pass"));
            String nueva = base64(req.str("new_pass"));
            if (actual == null || !actual.equals(u.get("password").getAsString())) return error("wrong password");
            if (nueva == null || nueva.isEmpty()) return error("empty password");
            u.addProperty("password", nueva);
            return obj("success", true);
        });

        // the students with those DNIs, for a parent to take as its children
        s.get("searchhijos", req -> {
            int userId = req.num("user_id");
            JsonArray usuarios = new JsonArray();
            List<Integer> found = new ArrayList<>();
            for (String dni : req.list("lista_dni")) {
                for (JsonElement e : s.table("users")) {
                    int id = e.getAsJsonObject().get("id").getAsInt();
                    if (id != userId && !found.contains(id) && e.getAsJsonObject().get("dni").getAsString().equals(dni.trim())
                            && s.roles(id, null).contains(1)) {
                        found.add(id);
                        usuarios.add(s.user(id));
                    }
                }
            }
            return obj("usuarios", usuarios);
        });

        s.post("asociarhijos", req -> {
            int padre = req.num("padre_id");
            JsonObject u = s.find("users", padre);
            if (u == null) return error("user not found");
            List<Integer> nuevos = new ArrayList<>();
            for (String value : req.list("hijos_id")) {
                int hijo = Integer.parseInt(value.trim());
                if (hijo == padre || s.find("users", hijo) == null || !s.roles(hijo, null).contains(1)) return error("not a student: " + hijo);
                nuevos.add(hijo);
            }
            if (nuevos.isEmpty()) return error("no children");
            if (!u.has("hijos")) u.add("hijos", new JsonArray());
            for (int hijo : nuevos) {
                if (!ints(u, "hijos").contains(hijo)) u.getAsJsonArray("hijos").add(hijo);
            }
            return obj("success", true, "user", s.user(padre));
        });

        // the end of the first-login steps
        s.post("firstlogin", req -> {
            JsonObject u = s.find("users", req.num("user_id"));
            if (u == null) return error("user not found");
            u.addProperty("first", 0);
            return obj("success", true);
        });

        // the authorizations of the user's divisions and its children's in the institution, newest
        // first; old=false leaves out those past their deadline; from/to ("dd-MM-yyyy") bound the
        // day of creation; "autorizaciones_estado" tells for each one whether the user approved it
        s.get("autorizaciones", req -> {
            int userId = req.num("user_id");
            int inst = req.num("institucion_id");
            boolean old = !"false".equals(req.str("old"));
            String search = req.str("search") == null ? "" : req.str("search").trim().toLowerCase();
            String from = req.has("from") ? day(req.str("from") + " 00:00:00") : null;
            String to = req.has("to") ? day(req.str("to") + " 00:00:00") : null;
            if (from != null && to != null && from.compareTo(to) > 0) {
                String swap = from;
                from = to;
                to = swap;
            }
            Date now = new Date();
            List<JsonObject> lista = new ArrayList<>();
            for (JsonElement e : s.table("autorizaciones")) {
                JsonObject a = e.getAsJsonObject();
                if (s.institucionOfDivision(a.get("division").getAsInt()) != inst || !sees(s, userId, a)) continue;
                if (!old && !StandInServer.parseDate(a.get("fechaLimite").getAsString()).after(now)) continue;
                if (!search.isEmpty() && !(a.get("titulo").getAsString() + " " + a.get("descripcion").getAsString())
                        .toLowerCase().contains(search)) continue;
                String dia = day(a.get("createdAt").getAsString());
                if ((from != null && dia.compareTo(from) < 0) || (to != null && dia.compareTo(to) > 0)) continue;
                lista.add(a);
            }
            lista.sort(Comparator.comparing((JsonObject a) -> StandInServer.parseDate(a.get("createdAt").getAsString()))
                    .thenComparing(a -> a.get("id").getAsInt()).reversed());
            int offset = req.has("offset") ? req.num("offset") : 0;
            int limit = req.has("limit") ? req.num("limit") : Integer.MAX_VALUE;
            JsonArray autorizaciones = new JsonArray();
            JsonObject estado = new JsonObject();
            lista.stream().skip(offset).limit(limit).forEach(a -> {
                autorizaciones.add(autorizacion(s, a, userId));
                estado.addProperty(a.get("id").getAsString(), aprobada(a, userId));
            });
            return obj("autorizaciones", autorizaciones, "autorizaciones_estado", estado);
        });

        s.get("autorizacion", req -> {
            int userId = req.num("user_id");
            JsonObject a = s.find("autorizaciones", req.num("auth_id"));
            if (a == null || !sees(s, userId, a)) return error("authorization not found");
            return obj("autorizacion", autorizacion(s, a, userId));
        });

        // approves the authorization for the user's children in its division, or takes the
        // approval back; only with a stored signature
        s.post("aprobarautorizacion", req -> {
            int userId = req.num("user_id");
            JsonObject a = s.find("autorizaciones", req.num("autorizacion_id"));
            if (a == null || !sees(s, userId, a)) return error("authorization not found");
            if (!firmas(s).has(String.valueOf(userId))) return error("Sign not found");
            if (!StandInServer.parseDate(a.get("fechaLimite").getAsString()).after(new Date())) return error("authorization expired");
            List<Integer> hijos = hijosEn(s, userId, a.get("division").getAsInt());
            if (hijos.isEmpty()) return error("no children in that division");
            if (!a.has("aprobaciones")) a.add("aprobaciones", new JsonObject());
            JsonObject aprobaciones = a.getAsJsonObject("aprobaciones");
            boolean aprobar = !aprobada(a, userId);
            if (aprobar) {
                JsonObject porHijo = new JsonObject();
                for (int hijo : hijos) porHijo.addProperty(String.valueOf(hijo), StandInServer.now());
                aprobaciones.add(String.valueOf(userId), porHijo);
            } else {
                aprobaciones.remove(String.valueOf(userId));
            }
            return obj("aprobada", aprobar, "autorizacion_id", a.get("id"));
        });

        // the signed authorization as a PDF, stored among the uploads; only once approved
        s.post("createauth", req -> {
            int userId = req.num("user_id");
            JsonObject a = s.find("autorizaciones", req.num("auth_id"));
            if (a == null || !sees(s, userId, a)) return error("authorization not found");
            if (!aprobada(a, userId)) return error("authorization not approved");
            JsonObject u = s.find("users", userId);
            JsonObject porHijo = a.getAsJsonObject("aprobaciones").getAsJsonObject(String.valueOf(userId));
            List<String> lineas = new ArrayList<>();
            lineas.add("Autorización: " + a.get("titulo").getAsString());
            lineas.add("Institución: " + s.find("instituciones", s.institucionOfDivision(a.get("division").getAsInt())).get("nombre").getAsString());
            lineas.add("Curso: " + nombreDivision(s, a.get("division").getAsInt()));
            lineas.add("Fecha límite: " + a.get("fechaLimite").getAsString());
            lineas.add("");
            lineas.addAll(wrap(a.get("descripcion").getAsString(), 80));
            lineas.add("");
            for (String hijo : porHijo.keySet()) {
                JsonObject h = s.find("users", Integer.parseInt(hijo));
                lineas.add("Alumno: " + h.get("nombre").getAsString() + " " + h.get("apellido").getAsString()
                        + " (DNI " + h.get("dni").getAsString() + "), autorizado el " + porHijo.get(hijo).getAsString() + " UTC");
            }
            lineas.add("");
            lineas.add("Firmado digitalmente por " + u.get("nombre").getAsString() + " " + u.get("apellido").getAsString()
                    + " (DNI " + u.get("dni").getAsString() + ")");
            String archivo = "autorizacion-" + a.get("id").getAsInt() + "-" + userId + ".pdf";
            s.uploads.put(archivo, pdf(lineas));
            String titulo = "Autorizacion " + a.get("titulo").getAsString().replaceAll("[\\\\/:*?\"<>|]", "-") + ".pdf";
            JsonArray archivos = new JsonArray();
            archivos.add(s.fileUrl(archivo));
            JsonArray titulos = new JsonArray();
            titulos.add(URLEncoder.encode(titulo, "UTF-8"));
            return obj("archivos", archivos, "titulos", titulos);
        });

        s.get("mysign", req -> {
            JsonElement firma = firmas(s).get(String.valueOf(req.num("user_id")));
            if (firma == null) return error("Sign not found");
            return obj("firma", s.archivo(firma));
        });

        // the user's signature picture (file part signImg), replacing the one before
        s.post("firmaautorizacion", req -> {
            int userId = req.num("user_id");
            if (s.find("users", userId) == null) return error("user not found");
            if (!req.files.containsKey("signImg")) return error("no signature");
            JsonObject archivo = s.store(req.files.get("signImg").get(0));
            firmas(s).add(String.valueOf(userId), archivo.get("id"));
            return obj("success", true, "firma", s.archivo(archivo.get("id")));
        });
    }

    /** Whether one is the other's parent. */
    private static boolean family(StandInServer s, int a, int b) {
        return ints(s.find("users", a), "hijos").contains(b) || ints(s.find("users", b), "hijos").contains(a);
    }

    /** Stored signatures: user id → a stored file (adjuntos id) or a seeded picture name. */
    private static JsonObject firmas(StandInServer s) {
        if (!s.db.has("firmas")) s.db.add("firmas", new JsonObject());
        return s.db.getAsJsonObject("firmas");
    }

    /** The user's children that are members of the division. */
    private static List<Integer> hijosEn(StandInServer s, int userId, int division) {
        List<Integer> result = new ArrayList<>();
        for (int hijo : ints(s.find("users", userId), "hijos")) {
            if (s.miembro(hijo).stream().anyMatch(m -> m.get("division").getAsInt() == division)) result.add(hijo);
        }
        return result;
    }

    /** An authorization is seen in its division's institution by the division's people and by the parents of its students. */
    private static boolean sees(StandInServer s, int userId, JsonObject a) {
        int division = a.get("division").getAsInt();
        return s.divisionesDe(userId, s.institucionOfDivision(division)).contains(division) || !hijosEn(s, userId, division).isEmpty();
    }

    private static boolean aprobada(JsonObject a, int userId) {
        return a.has("aprobaciones") && a.getAsJsonObject("aprobaciones").has(String.valueOf(userId));
    }

    /**
     * An authorization as the app reads it: Autorizacion(JSONObject), and Gson into Autorizacion
     * when a push opens it (so "isAprobada" is its approval for the user, and the author's
     * profilePicture is an object with no fileType, which ProfilePicture holds as a Boolean).
     */
    private static JsonObject autorizacion(StandInServer s, JsonObject a, int userId) {
        JsonObject autor = s.user(a.get("user").getAsInt());
        JsonElement foto = autor.get("profilePicture");
        if (foto.isJsonObject()) foto.getAsJsonObject().remove("fileType");
        else autor.add("profilePicture", JsonNull.INSTANCE);
        return obj("id", a.get("id"), "titulo", a.get("titulo"), "descripcion", a.get("descripcion"),
                "fechaLimite", a.get("fechaLimite"), "createdAt", a.get("createdAt"), "user", autor,
                "division", s.division(a.get("division").getAsInt()), "isAprobada", aprobada(a, userId));
    }

    private static String nombreDivision(StandInServer s, int division) {
        JsonObject d = s.find("divisiones", division);
        return s.find("cursos", d.get("curso").getAsInt()).get("nombre").getAsString() + " '" + d.get("nombre").getAsString() + "'";
    }

    /** "dd-MM-yyyy HH:mm:ss" → "yyyyMMdd", which sorts by day. */
    private static String day(String date) {
        return date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2);
    }

    /** Base64 text (whitespace ignored) decoded as UTF-8; null when it is not Base64. */
    private static String base64(String text) {
        if (text == null) return null;
        try {
            return new String(Base64.getDecoder().decode(text.replaceAll("\\s", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /** A one-page PDF with the lines in Helvetica (WinAnsi, so Spanish letters show). */
    private static byte[] pdf(List<String> lineas) {
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 16 TL 50 790 Td\n");
        for (String linea : lineas) {
            content.append('(').append(linea.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        content.append("ET\n");
        byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                null};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] offsets = new int[objects.length];
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            if (objects[i] != null) {
                write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
            } else {
                write(out, (i + 1) + " 0 obj\n<< /Length " + stream.length + " >>\nstream\n");
                out.write(stream, 0, stream.length);
                write(out, "endstream\nendobj\n");
            }
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format("%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
