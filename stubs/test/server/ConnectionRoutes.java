package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.StubServer.ID;
import static server.StubServer.V1;
import static server.StubServer.find;
import static server.StubServer.newId;
import static server.StubServer.ok;
import static server.StubServer.remove;
import static server.StubServer.status;
import static server.StubServer.str;
import static server.StubServer.wrap;

/**
 * Stands in for the server's connection routes (ConnectionsService, ProtocolService) and the user
 * search. Trainer links (trainer/trainee) and rider links (horseOwner/rider) are kept server-wide
 * with each side's approval; a link is established once both sides approved. Each user reads them
 * named by the other side's role: established ones as trainerConnections/traineeConnections and
 * riderConnections/ownerConnections, pending ones awaiting their approval as trainerOffers,
 * traineeRequests, riderRequests and ownerOffers.
 */
final class ConnectionRoutes {
    static void register(final StubServer s) {
        s.route("GET", V1 + "/users/([^/]+)/allConnections", c -> {
            JsonObject all = new JsonObject();
            split(s.list("trainerConnections", null), c.group(1), all, "trainer", "trainee",
                    "traineeConnections", "traineeRequests", "trainerConnections", "trainerOffers");
            split(s.list("riderConnections", null), c.group(1), all, "horseOwner", "rider",
                    "riderConnections", "riderRequests", "ownerConnections", "ownerOffers");
            return ok(all);
        });
        // criteria matches any text of a user, case-insensitively
        s.route("GET", V1 + "/users/search", c -> {
            String criteria = String.valueOf(c.query.get("criteria")).toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject user : s.users.values()) {
                for (Map.Entry<String, JsonElement> e : user.entrySet()) {
                    if (e.getValue().isJsonPrimitive() && e.getValue().getAsString().toLowerCase(Locale.ROOT).contains(criteria)) {
                        found.add(user);
                        break;
                    }
                }
            }
            int first = Integer.parseInt(c.query.getOrDefault("firstResult", "0"));
            int max = Integer.parseInt(c.query.getOrDefault("maxResults", "1000"));
            return ok(wrap("users", found.subList(Math.min(first, found.size()), Math.min(first + max, found.size()))));
        });
        link(s, "/user/RiderConnections", "riderConnections", "horseOwner", "rider", "/Offer");
        link(s, "/user/TrainerConnections", "trainerConnections", "trainer", "trainee", "/Request");
    }

    /** Sorts the links of user into out[...]: first the lists for side a, then for side b. */
    private static void split(List<JsonObject> links, String user, JsonObject out, String a, String b, String... names) {
        for (String name : names) {
            out.add(name, new JsonArray());
        }
        for (JsonObject link : links) {
            boolean aOk = link.get(a + "Approved").getAsBoolean(), bOk = link.get(b + "Approved").getAsBoolean();
            for (int side = 0; side < 2; side++) {
                if (user.equals(str(link, side == 0 ? a : b, ID)) && (aOk && bOk || !(side == 0 ? aOk : bOk))) {
                    out.getAsJsonArray(names[side * 2 + (aOk && bOk ? 0 : 1)]).add(link.deepCopy());
                }
            }
        }
    }

    /**
     * POST base+create {a: user, b: user} makes a link approved by the caller's side; POST base/{id}
     * {"operation":"APPROVE"|"DECLINE"} approves for the caller's side or drops it; DELETE drops it.
     */
    private static void link(final StubServer s, String base, final String table, final String a, final String b, String create) {
        s.route("POST", V1 + base + create, c -> {
            JsonObject body = c.json(), link = new JsonObject();
            link.add(a, s.userRef(body.get(a)));
            link.add(b, s.userRef(body.get(b)));
            if (!s.users.containsKey(str(link, a, ID)) || !s.users.containsKey(str(link, b, ID))) {
                return status(404, "No such user");
            }
            link.add("initiator", s.userRef(s.users.get(c.user)));
            link.addProperty(a + "Approved", c.user.equals(str(link, a, ID)));
            link.addProperty(b + "Approved", c.user.equals(str(link, b, ID)));
            link.addProperty("externalId", newId());
            link.addProperty("guid", str(link, "externalId"));
            s.list(table, null).add(link);
            return ok(link);
        });
        s.route("POST", V1 + base + "/([^/]+)", c -> {
            JsonObject link = find(s.list(table, null), "externalId", c.group(1));
            String operation = str(c.json(), "operation");
            if (link == null) {
                return status(404, "No such connection");
            } else if ("DECLINE".equals(operation)) {
                s.list(table, null).remove(link);
            } else if ("APPROVE".equals(operation)) {
                link.addProperty((c.user.equals(str(link, a, ID)) ? a : b) + "Approved", true);
                if (link.get(a + "Approved").getAsBoolean() && link.get(b + "Approved").getAsBoolean()) {
                    link.addProperty("establishDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
                }
            } else {
                return status(400, "Unknown operation");
            }
            return status(200, null);
        });
        s.route("DELETE", V1 + base + "/([^/]+)", c -> remove(s.list(table, null), "externalId", c.group(1))
                ? status(200, null) : status(404, "No such connection"));
    }
}
