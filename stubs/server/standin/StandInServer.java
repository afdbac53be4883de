package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in for the app's REST server (it is not the real server, which cannot be had here).
 * Plain Java on a localhost port: the data is loaded into memory from seed.json beside this file,
 * and each endpoint of BlendedApiInterface that the app calls works on that data and answers in
 * the shapes the app's parsing code reads. The routes live in the *Routes classes of this folder.
 *
 * The app reaches it through the system property blended.server (see BlendedApiClient), which
 * {@link #start(int)} sets to this server's root.
 */
public class StandInServer {

    /** One endpoint: returns a JsonElement (sent as JSON) or byte[] (sent as a file). */
    public interface Route {
        Object handle(Req req) throws Exception;
    }

    /** A file part of a multipart request. */
    public static class FilePart {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        FilePart(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A request: the query, form and multipart fields by name ("x[]" for lists), and the files. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, List<String>> fields = new LinkedHashMap<>();
        public final Map<String, List<FilePart>> files = new LinkedHashMap<>();

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        void add(String name, String value) {
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        public boolean has(String name) {
            return fields.containsKey(name);
        }

        public String str(String name) {
            List<String> values = fields.get(name);
            return values == null ? null : values.get(0);
        }

        public int num(String name) {
            return Integer.parseInt(str(name).trim());
        }

        /** The values sent as name[] (or a single name). */
        public List<String> list(String name) {
            List<String> values = fields.get(name + "[]");
            if (values == null) values = fields.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        /** Fields sent as name[key]=value, by key. */
        public Map<String, String> map(String name) {
            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : fields.entrySet()) {
                String k = e.getKey();
                if (k.startsWith(name + "[") && k.endsWith("]") && k.length() > name.length() + 2) {
                    result.put(k.substring(name.length() + 1, k.length() - 1), e.getValue().get(0));
                }
            }
            return result;
        }

        public List<FilePart> allFiles() {
            List<FilePart> all = new ArrayList<>();
            files.values().forEach(all::addAll);
            return all;
        }
    }

    private static final ThreadLocal<SimpleDateFormat> DATE = ThreadLocal.withInitial(() -> {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    });

    public final Gson gson = new GsonBuilder().serializeNulls().create();
    public final Map<String, Route> routes = new HashMap<>();
    /** Stored uploads by file name, served under uploads/prod/. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** All the data: the tables of seed.json, changed by the requests. */
    public JsonObject db;
    private HttpServer http;
    /** Requests being answered, and when the last one ended: tests wait for the network to be quiet. */
    public final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();
    public volatile long lastAnswer;

    /** Starts a server with the seed data on the port (0: any free one) and points the app at it. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        server.load();
        AuthRoutes.register(server);
        FeedRoutes.register(server);
        EventRoutes.register(server);
        ChatRoutes.register(server);
        NotificationRoutes.register(server);
        ProfileRoutes.register(server);
        GroupRoutes.register(server);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::serve);
        server.http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.http.start();
        System.setProperty("blended.server", server.root());
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.root());
    }

    /** Reloads the seed data: every test starts from the same data. */
    public synchronized void load() {
        InputStream in = StandInServer.class.getResourceAsStream("seed.json");
        db = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        uploads.clear();
        // the seed's pictures: a small image of one colour each
        for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("archivos").entrySet()) {
            uploads.put(e.getKey(), Png.solid(48, 48, Integer.parseInt(e.getValue().getAsString().substring(1), 16)));
        }
    }

    public void stop() {
        http.stop(0);
    }

    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void get(String path, Route route) {
        routes.put("GET " + path, route);
    }

    public void post(String path, Route route) {
        routes.put("POST " + path, route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            lastAnswer = System.currentTimeMillis();
            inFlight.decrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type = "application/json; charset=UTF-8";
            int status = 200;
            if (path.startsWith("/uploads/prod/") && uploads.containsKey(path.substring(14))) {
                body = uploads.get(path.substring(14));
                type = path.endsWith(".pdf") ? "application/pdf" : "image/png";
            } else {
                Route route = path.startsWith("/api/v4/")
                        ? routes.get(exchange.getRequestMethod() + " " + path.substring(8)) : null;
                if (route == null) {
                    status = 404;
                    body = "{}".getBytes(StandardCharsets.UTF_8);
                } else {
                    Req req = parse(exchange, path.substring(8));
                    Object result;
                    synchronized (this) {
                        result = route.handle(req);
                    }
                    if (result instanceof byte[]) {
                        body = (byte[]) result;
                        type = "application/octet-stream";
                    } else {
                        body = gson.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }
    }

    private static Req parse(HttpExchange exchange, String path) throws IOException {
        Req req = new Req(exchange.getRequestMethod(), path);
        parseForm(req, exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(req, body, type.substring(type.indexOf("boundary=") + 9));
        } else if (body.length > 0) {
            parseForm(req, new String(body, StandardCharsets.UTF_8));
        }
        return req;
    }

    private static void parseForm(Req req, String form) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            req.add(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(Req req, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            String contentType = "";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) contentType = line.substring(13).trim();
            }
            if (fileName != null) {
                req.files.computeIfAbsent(name, k -> new ArrayList<>()).add(new FilePart(fileName, contentType, content));
            } else if (name != null) {
                // Gson-converted parts are JSON text: "7", "true", "\"text\""
                String value = new String(content, StandardCharsets.UTF_8);
                if (contentType.startsWith("application/json") && value.startsWith("\"")) {
                    value = JsonParser.parseString(value).getAsString();
                }
                req.add(name, value);
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) i = headers.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int from = i + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ---- the data -------------------------------------------------------------------------

    public static String now() {
        return DATE.get().format(new Date());
    }

    public static String format(Date date) {
        return DATE.get().format(date);
    }

    public static Date parseDate(String text) {
        try {
            return DATE.get().parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    public JsonObject find(String table, int id) {
        for (JsonElement e : table(table)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** Adds a record with the next free id and returns it. */
    public JsonObject insert(String table, JsonObject record) {
        int max = 0;
        for (JsonElement e : table(table)) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        record.addProperty("id", max + 1);
        table(table).add(record);
        return record;
    }

    public static List<Integer> ints(JsonObject record, String key) {
        List<Integer> result = new ArrayList<>();
        if (record.has(key)) record.getAsJsonArray(key).forEach(e -> result.add(e.getAsInt()));
        return result;
    }

    public static JsonArray array(Iterable<? extends JsonElement> elements) {
        JsonArray array = new JsonArray();
        elements.forEach(array::add);
        return array;
    }

    public static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    public static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            String k = (String) keysAndValues[i];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    public String fileUrl(String name) {
        return root() + "uploads/prod/" + name;
    }

    /** Stores an uploaded file under a new name and returns it as the app's Adjunto/Archivo JSON. */
    public JsonObject store(FilePart part) {
        String extension = part.fileName.contains(".") ? part.fileName.substring(part.fileName.lastIndexOf('.') + 1) : "bin";
        JsonObject archivo = insert("adjuntos", new JsonObject());
        String name = "f" + archivo.get("id").getAsInt() + "." + extension;
        uploads.put(name, part.bytes);
        archivo.addProperty("fileName", name);
        archivo.addProperty("fileOrigName", part.fileName);
        archivo.addProperty("fileExtension", "." + extension); // with its dot, as AdjuntoAdapter matches it
        archivo.addProperty("fileMimeType", part.contentType);
        archivo.addProperty("fileType", isImage(extension) ? 0 : 1);
        archivo.addProperty("createdAt", now());
        archivo.addProperty("updatedAt", now());
        return archivo;
    }

    private static boolean isImage(String extension) {
        return extension.matches("(?i)png|jpe?g|gif|webp|bmp");
    }

    /** An Adjunto/Archivo as the app reads it, from a stored record (or the name of a seeded picture). */
    public JsonObject archivo(JsonElement ref) {
        JsonObject record;
        if (ref.isJsonPrimitive() && ref.getAsJsonPrimitive().isString()) {
            String name = ref.getAsString();
            record = obj("id", Math.abs(name.hashCode() % 100000), "fileName", name, "fileOrigName", name,
                    "fileExtension", name.substring(name.lastIndexOf('.')), "fileMimeType", "image/png",
                    "fileType", isImage(name.substring(name.lastIndexOf('.') + 1)) ? 0 : 1,
                    "createdAt", "01-03-2026 12:00:00", "updatedAt", "01-03-2026 12:00:00");
        } else {
            record = find("adjuntos", ref.getAsInt()).deepCopy();
        }
        record.addProperty("fileUrl", fileUrl(record.get("fileName").getAsString()));
        record.add("fileExternalEditUrl", JsonNull.INSTANCE);
        return record;
    }

    public JsonObject institucion(int id) {
        JsonObject i = find("instituciones", id);
        return obj("id", id, "archivoId", null, "nombre", i.get("nombre"), "telefono", i.get("telefono"),
                "direccion", i.get("direccion"), "descripcion", i.get("descripcion"), "codigoUnico", i.get("codigoUnico"),
                "premium", "0", "registroEstado", "1", "createdAt", "01-02-2026 12:00:00", "created_at", "01-02-2026 12:00:00",
                "updated_at", "01-02-2026 12:00:00");
    }

    public JsonObject nivel(int id) {
        JsonObject n = find("niveles", id);
        return obj("id", id, "nombre", n.get("nombre"), "orden", String.valueOf(id), "tipo", "1",
                "createdAt", "01-02-2026 12:00:00", "updatedAt", "01-02-2026 12:00:00",
                "institucion", institucion(n.get("institucion").getAsInt()));
    }

    public JsonObject curso(int id) {
        JsonObject c = find("cursos", id);
        return obj("id", id, "nombre", c.get("nombre"), "institucion", institucion(c.get("institucion").getAsInt()),
                "nivel", nivel(c.get("nivel").getAsInt()), "archivo", c.has("archivo") ? archivo(c.get("archivo")) : null,
                "esGrupo", c.get("esGrupo"), "esExtra", c.get("esExtra"), "esPrivado", c.get("esPrivado"),
                "createdAt", "01-02-2026 12:00:00", "created_at", "01-02-2026 12:00:00");
    }

    public JsonObject division(int id) {
        JsonObject d = find("divisiones", id);
        return obj("id", id, "nombre", d.get("nombre"), "created_at", "01-02-2026 12:00:00",
                "updated_at", "01-02-2026 12:00:00", "curso", curso(d.get("curso").getAsInt()));
    }

    public JsonObject materia(int id) {
        JsonObject m = find("materias", id);
        return obj("id", id, "nombre", m.get("nombre"), "createdAt", "01-02-2026 12:00:00",
                "updatedAt", "01-02-2026 12:00:00", "division", division(m.get("division").getAsInt()), "archivo", null);
    }

    public int institucionOfDivision(int divisionId) {
        return find("cursos", find("divisiones", divisionId).get("curso").getAsInt()).get("institucion").getAsInt();
    }

    /** The user as the app reads it (no password). */
    public JsonObject user(int id) {
        JsonObject u = find("users", id);
        JsonObject o = obj("id", id, "nombre", u.get("nombre"), "apellido", u.get("apellido"), "email", u.get("email"),
                "emailSecundario", null, "dni", u.get("dni"), "telefono", u.get("telefono"), "direccion", u.get("direccion"),
                "nacimiento", "01-01-1985 00:00:00", "genero", "", "paisId", u.get("paisId"), "tituloId", null,
                "estadoUsuario", "1", "tokenVal", null, "tokenForgorVal", null, "password", null,
                "lastLogin", "01-03-2026 12:00:00", "createdAt", "01-02-2026 12:00:00", "updatedAt", "01-02-2026 12:00:00",
                "hijosString", familyString(ints(u, "hijos")), "padresString", familyString(padres(id)),
                "first", u.get("first"), "parent", ints(u, "hijos").isEmpty() ? 0 : 1,
                "isAdmin", adminOf(id).isEmpty() ? "0" : "1",
                "camposCustom", u.has("camposCustom") ? u.get("camposCustom") : new JsonObject());
        o.add("profilePicture", u.has("foto") ? archivo(u.get("foto")) : new com.google.gson.JsonPrimitive(""));
        return o;
    }

    private String familyString(List<Integer> ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            JsonObject u = find("users", id);
            if (s.length() > 0) s.append(',');
            s.append(u.get("nombre").getAsString()).append('|').append(u.get("apellido").getAsString()).append(':').append(id);
        }
        return s.toString();
    }

    public List<Integer> padres(int userId) {
        List<Integer> result = new ArrayList<>();
        for (JsonElement e : table("users")) {
            if (ints(e.getAsJsonObject(), "hijos").contains(userId)) result.add(e.getAsJsonObject().get("id").getAsInt());
        }
        return result;
    }

    /** The institutions whose administrator the user is. */
    public List<Integer> adminOf(int userId) {
        List<Integer> result = new ArrayList<>();
        for (JsonElement e : table("instituciones")) {
            if (e.getAsJsonObject().get("admin").getAsInt() == userId) result.add(e.getAsJsonObject().get("id").getAsInt());
        }
        return result;
    }

    /** The user's memberships: {division, roles[], publica, eventos}. */
    public List<JsonObject> miembro(int userId) {
        List<JsonObject> result = new ArrayList<>();
        JsonObject u = find("users", userId);
        if (u != null && u.has("miembro")) u.getAsJsonArray("miembro").forEach(e -> result.add(e.getAsJsonObject()));
        return result;
    }

    /** The divisions of the institution the user belongs to (all of them for its administrator). */
    public List<Integer> divisionesDe(int userId, int institucionId) {
        List<Integer> result = new ArrayList<>();
        boolean admin = adminOf(userId).contains(institucionId);
        for (JsonElement e : table("divisiones")) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            if (institucionOfDivision(id) != institucionId) continue;
            if (admin || miembro(userId).stream().anyMatch(m -> m.get("division").getAsInt() == id)) result.add(id);
        }
        return result;
    }

    /** The institutions of the user: those of its divisions and those it administers. */
    public List<Integer> institucionesDe(int userId) {
        List<Integer> result = new ArrayList<>(adminOf(userId));
        for (JsonObject m : miembro(userId)) {
            int inst = institucionOfDivision(m.get("division").getAsInt());
            if (!result.contains(inst)) result.add(inst);
        }
        return result;
    }

    /** The user's role ids in the institution (4 for its administrator). */
    public List<Integer> roles(int userId, Integer institucionId) {
        List<Integer> result = new ArrayList<>();
        if (institucionId == null ? !adminOf(userId).isEmpty() : adminOf(userId).contains(institucionId)) result.add(4);
        for (JsonObject m : miembro(userId)) {
            if (institucionId != null && institucionOfDivision(m.get("division").getAsInt()) != institucionId) continue;
            for (int r : ints(m, "roles")) if (!result.contains(r)) result.add(r);
        }
        return result;
    }

    /** The divisions of the institution where the user may post (flag "publica") or make events ("eventos"). */
    public List<Integer> puede(int userId, int institucionId, String flag) {
        if (adminOf(userId).contains(institucionId)) return divisionesDe(userId, institucionId);
        List<Integer> result = new ArrayList<>();
        for (JsonObject m : miembro(userId)) {
            int d = m.get("division").getAsInt();
            if (institucionOfDivision(d) == institucionId && m.has(flag) && m.get(flag).getAsBoolean()) result.add(d);
        }
        return result;
    }

    /**
     * A post copy as the app reads it (Communication). A post record holds: id, grupo (the key
     * shared by the copies of one publication), user (author), posteadoPor?, division or materia,
     * texto, respuesta, createdAt, adjuntos[], likes[{user, createdAt}], vistos[{user, createdAt}],
     * roles[] (who may see it; empty: everyone).
     */
    public JsonObject post(JsonObject p, int viewerId) {
        JsonArray likes = new JsonArray();
        int n = 0;
        for (JsonElement e : p.getAsJsonArray("likes")) {
            JsonObject like = e.getAsJsonObject();
            likes.add(obj("id", p.get("id").getAsInt() * 1000 + ++n, "user", user(like.get("user").getAsInt()),
                    "createdAt", like.get("createdAt")));
        }
        JsonArray vistos = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("vistos")) {
            JsonObject visto = e.getAsJsonObject();
            vistos.add(obj("id", p.get("id").getAsInt() * 1000 + ++n, "user", user(visto.get("user").getAsInt()),
                    "createdAt", visto.get("createdAt")));
        }
        JsonArray adjuntos = new JsonArray();
        p.getAsJsonArray("adjuntos").forEach(a -> adjuntos.add(archivo(a)));
        int comentarios = 0;
        for (JsonElement e : table("comentarios")) {
            if (e.getAsJsonObject().get("post").getAsInt() == p.get("id").getAsInt()) comentarios++;
        }
        return obj("id", p.get("id"), "titulo", null, "tipo", 0, "user", user(p.get("user").getAsInt()),
                "posteadoPor", p.has("posteadoPor") ? user(p.get("posteadoPor").getAsInt()) : null,
                "createdAt", p.get("createdAt"),
                "division", p.has("division") ? division(p.get("division").getAsInt()) : "",
                "materia", p.has("materia") ? materia(p.get("materia").getAsInt()) : "",
                "texto", p.get("texto"), "visitas", p.getAsJsonArray("vistos").size(), "vistos", vistos,
                "adjuntos", adjuntos, "likes", likes, "comentariosCount", comentarios,
                "habilitarRespuestas", p.get("respuesta").getAsBoolean(),
                "favorite", ints(find("users", viewerId), "favoritos").contains(p.get("id").getAsInt()));
    }

    /**
     * An event as the app reads it (Evento). An event record holds: id, grupo (the key shared by
     * the copies of one event sent to several divisions), titulo, descripcion, fecha, fechaFin
     * ("dd-MM-yyyy HH:mm:ss" as sent), division (none for a personal event), user (creator),
     * posteadoPor?, personal, roles[]? (who may see it; empty: everyone). "asociados" holds the
     * ids of the other copies and "divisionesAgrupadas" the divisions of all of them.
     */
    public JsonObject evento(JsonObject e) {
        JsonArray asociados = new JsonArray();
        JsonArray divisiones = new JsonArray();
        if (e.has("division")) {
            for (JsonElement c : table("eventos")) {
                JsonObject copia = c.getAsJsonObject();
                if (!copia.has("division") || !copia.get("grupo").equals(e.get("grupo"))) continue;
                if (copia.get("id").getAsInt() != e.get("id").getAsInt()) asociados.add(copia.get("id").getAsString());
                divisiones.add(division(copia.get("division").getAsInt()));
            }
        }
        return obj("id", e.get("id").getAsString(), "titulo", e.get("titulo"), "descripcion", e.get("descripcion"),
                "fecha", e.get("fecha"), "fechaFin", e.get("fechaFin"),
                "personal", e.has("personal") && e.get("personal").getAsBoolean() ? "1" : "",
                "division", e.has("division") ? division(e.get("division").getAsInt()) : "",
                "user", user(e.get("user").getAsInt()), "asociados", asociados, "divisionesAgrupadas", divisiones);
    }

    /** The division a post copy is in (a subject's division for a subject post). */
    public int divisionOfPost(JsonObject p) {
        return p.has("division") ? p.get("division").getAsInt()
                : find("materias", p.get("materia").getAsInt()).get("division").getAsInt();
    }

    /** Whether the user sees the post copy: it is in one of the user's divisions, for one of its roles. */
    public boolean sees(int userId, JsonObject p) {
        int division = divisionOfPost(p);
        int inst = institucionOfDivision(division);
        if (!divisionesDe(userId, inst).contains(division)) return false;
        List<Integer> targets = ints(p, "roles");
        if (targets.isEmpty() || adminOf(userId).contains(inst) || p.get("user").getAsInt() == userId) return true;
        for (JsonObject m : miembro(userId)) {
            if (m.get("division").getAsInt() == division && ints(m, "roles").stream().anyMatch(targets::contains)) return true;
        }
        return false;
    }
}
