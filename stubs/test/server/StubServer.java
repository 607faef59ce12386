package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's REST server (the one at Constants.HOST_ROOT, which can't be had here).
 * Listens on 127.0.0.1 only and keeps everything in memory: accounts (users and their session
 * tokens) and named tables of JSON objects, each held per owner. Every route needs the
 * X-ClockitUserId / X-ClockitSessionToken headers of a known account, or it answers 401.
 * <p>
 * Route groups live in files of their own and are registered with one line in the constructor.
 * The app reads the host once, from the system property "clockit.host", when Constants loads:
 * start() binds the port that property names (the test build sets it, see pom.xml), or a free
 * port that it then writes to the property.
 */
public final class StubServer {
    public static final String PROPERTY = "clockit.host";
    public static final String V1 = "/api/v1", V2 = "/api/v2";
    /** The key of a user's id in the User JSON. */
    public static final String ID = "userId";

    public interface Handler {
        Reply handle(Call call) throws IOException;
    }

    /** One request: method, path groups of the matched route, query, headers, body, signed-in user. */
    public static final class Call {
        public final String method, path, user;
        public final Map<String, String> query;
        public final Headers headers;
        public final byte[] body;
        private final Matcher match;

        Call(HttpExchange ex, Matcher match, String user, byte[] body) {
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.headers = ex.getRequestHeaders();
            this.match = match;
            this.user = user;
            this.body = body;
            this.query = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        public String group(int i) {
            return match.group(i);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonObject json() {
            return JsonParser.parseString(text()).getAsJsonObject();
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    public static final class Reply {
        final int status;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static Reply ok(JsonElement body) {
        return new Reply(200, body.toString());
    }

    /** A reply without a body; a message goes into the X-ClockitMessage header. */
    public static Reply status(int code, String message) {
        Reply r = new Reply(code, null);
        return message == null ? r : r.header("X-ClockitMessage", message);
    }

    /** Copies of the items, as an array. */
    public static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray array = new JsonArray();
        for (JsonElement e : items) {
            array.add(e.deepCopy());
        }
        return array;
    }

    /** {key: array} */
    public static JsonObject wrap(String key, Iterable<? extends JsonElement> items) {
        JsonObject o = new JsonObject();
        o.add(key, array(items));
        return o;
    }

    /** The string at a path of keys, or null where any step is missing. */
    public static String str(JsonObject o, String... keys) {
        JsonElement e = o;
        for (String k : keys) {
            if (e == null || !e.isJsonObject()) {
                return null;
            }
            e = e.getAsJsonObject().get(k);
        }
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (value != null && value.equals(str(o, key))) {
                return o;
            }
        }
        return null;
    }

    public static boolean remove(List<JsonObject> list, String key, String value) {
        return list.remove(find(list, key, value));
    }

    public static String newId() {
        return UUID.randomUUID().toString();
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;
        final boolean open;

        Route(String method, String regex, Handler handler, boolean open) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
            this.open = open;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    /** userId -> session token, and userId -> the user's JSON (as the app's User reads it). */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private HttpServer http;

    public StubServer() {
        ActiveSessionRoutes.register(this);
        SessionRoutes.register(this);
        DisciplineRoutes.register(this);
        ConnectionRoutes.register(this);
        IceRoutes.register(this);
        LocationRoutes.register(this);
        TagRoutes.register(this);
        ProtocolRoutes.register(this);
        SpindownRoutes.register(this);
        FirmwareRoutes.register(this);
        AccountRoutes.register(this);
        HorseRoutes.register(this);
    }

    /** A route that needs a signed-in account; regex is matched against the whole path. */
    public void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler, false));
    }

    /** A route open without a session token (sign-in, registration). */
    public void openRoute(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler, true));
    }

    /** The live table of one owner (owner may be null for server-wide tables). */
    public synchronized List<JsonObject> list(String table, String owner) {
        String key = table + "/" + owner;
        List<JsonObject> list = tables.get(key);
        if (list == null) {
            tables.put(key, list = new ArrayList<>());
        }
        return list;
    }

    /** Seeds an account; the user JSON is kept as given. */
    public synchronized JsonObject addAccount(JsonObject user, String token) {
        users.put(str(user, ID), user);
        tokens.put(str(user, ID), token);
        return user;
    }

    public JsonObject account(String id, String token, String firstName, String lastName) {
        JsonObject user = new JsonObject();
        user.addProperty(ID, id);
        user.addProperty("firstName", firstName);
        user.addProperty("lastName", lastName);
        return addAccount(user, token);
    }

    /** Seeds an established link between two accounts (a and b are the sides' keys), as ConnectionRoutes keeps them. */
    public synchronized JsonObject link(String table, String a, String idA, String b, String idB) {
        JsonObject link = new JsonObject();
        link.addProperty("externalId", newId());
        link.add(a, users.get(idA).deepCopy());
        link.add(b, users.get(idB).deepCopy());
        link.addProperty(a + "Approved", true);
        link.addProperty(b + "Approved", true);
        list(table, null).add(link);
        return link;
    }

    /** The account's copy of a user the app sent, or the sent one if the account is unknown. */
    public synchronized JsonObject userRef(JsonElement sent) {
        JsonObject known = sent != null && sent.isJsonObject() ? users.get(str(sent.getAsJsonObject(), ID)) : null;
        return known != null ? known.deepCopy() : sent == null || !sent.isJsonObject() ? null : sent.getAsJsonObject();
    }

    /**
     * GET base -> {key: [...]}, POST base adds (or replaces, by externalId) the posted object,
     * DELETE base/{externalId}. The base's first group is the owner.
     */
    public void collection(String base, final String table, final String key) {
        route("GET", base, c -> ok(wrap(key, list(table, c.group(1)))));
        route("POST", base, c -> {
            JsonObject item = c.json();
            if (str(item, "externalId") == null) {
                item.addProperty("externalId", newId());
            }
            List<JsonObject> list = list(table, c.group(1));
            remove(list, "externalId", str(item, "externalId"));
            list.add(item);
            return ok(item);
        });
        route("DELETE", base + "/([^/]+)", c -> remove(list(table, c.group(1)), "externalId", c.group(2))
                ? status(200, null) : status(404, "No such item"));
    }

    public StubServer start() throws IOException {
        String host = System.getProperty(PROPERTY);
        String here = "http://127.0.0.1:";
        return start(host != null && host.startsWith(here) ? Integer.parseInt(host.substring(here.length())) : 0);
    }

    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::dispatch);
        http.start();
        if (System.getProperty(PROPERTY) == null || port == 0) {
            System.setProperty(PROPERTY, host());
        }
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = status(404, "No such route");
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(ex.getRequestURI().getPath());
                if (r.method.equals(ex.getRequestMethod()) && m.matches()) {
                    String user = ex.getRequestHeaders().getFirst("X-ClockitUserId");
                    synchronized (this) {
                        String token = tokens.get(user);
                        boolean signedIn = token != null && token.equals(ex.getRequestHeaders().getFirst("X-ClockitSessionToken"));
                        reply = r.open || signedIn ? r.handler.handle(new Call(ex, m, signedIn ? user : null, body))
                                : status(401, "Not signed in");
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = status(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        byte[] out = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Runs alone: StubServer [port] [userId:token ...]; prints the host to point the app at. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            server.account(account[0], account[1], account[0], "");
        }
        System.out.println("Replacement server on " + server.host() + " (run the app with -D" + PROPERTY + "=" + server.host() + ")");
    }
}
