/*
 * Publishing replaces any earlier session with the same activeSessionId, and its rider is swapped
 * for the server's reference when s.userRef returns one. Each posted batch is appended to every
 * subscription of that session, and a poll returns the gathered updates and then empties them, so
 * a subscriber gets each update once. Ending a session first clears its subscriptions, so later
 * polls find none and answer 410.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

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
 * Stands in for the server's live-session routes: the recording app publishes a session, posts
 * batches of updates and ends it (ActiveSessionManager); watchers list the sessions of the riders
 * they are connected with (an established link in ConnectionRoutes' tables), subscribe, poll the
 * updates posted since their last poll, and unsubscribe (ActiveSessionService,
 * SessionUpdatesService). Tables: "activeSessions" (server-wide) and "subscriptions" per session
 * id ({subscriptionId, userId, updates}).
 */
final class ActiveSessionRoutes {
    static void register(final StubServer s) {
        final String session = V1 + "/users/([^/]+)/horses/([^/]+)/activeSessions";
        s.route("POST", session, c -> {
            JsonObject published = c.json();
            JsonObject rider = s.userRef(published.get("rider"));
            if (rider != null) {
                published.add("rider", rider);
            }
            List<JsonObject> all = s.list("activeSessions", null);
            remove(all, "activeSessionId", str(published, "activeSessionId"));
            all.add(published);
            return ok(published);
        });
        s.route("POST", session + "/([^/]+)", c -> {
            if (find(s.list("activeSessions", null), "activeSessionId", c.group(3)) == null) {
                return status(404, "No such active session");
            }
            JsonArray updates = c.json().getAsJsonArray("updates");
            for (JsonObject sub : s.list("subscriptions", c.group(3))) {
                sub.getAsJsonArray("updates").addAll(updates);
            }
            return status(200, null);
        });
        s.route("DELETE", session + "/([^/]+)", c -> {
            s.list("subscriptions", c.group(3)).clear();
            return remove(s.list("activeSessions", null), "activeSessionId", c.group(3))
                    ? status(200, null) : status(404, "No such active session");
        });

        s.route("GET", V1 + "/users/([^/]+)/activeSessions", c -> {
            List<JsonObject> seen = new ArrayList<>();
            for (JsonObject published : s.list("activeSessions", null)) {
                if (connected(s, c.group(1), str(published, "rider", ID))) {
                    seen.add(published);
                }
            }
            return ok(wrap("activeSessions", seen));
        });
        s.route("POST", session + "/([^/]+)/subscribe", c -> {
            if (find(s.list("activeSessions", null), "activeSessionId", c.group(3)) == null) {
                return status(404, "No such active session");
            }
            JsonObject sub = new JsonObject();
            sub.addProperty("subscriptionId", newId());
            sub.addProperty(ID, c.group(1));
            sub.add("updates", new JsonArray());
            s.list("subscriptions", c.group(3)).add(sub);
            JsonObject reply = new JsonObject();
            reply.addProperty("subscriptionId", str(sub, "subscriptionId"));
            return ok(reply);
        });
        s.route("DELETE", session + "/([^/]+)/subscriptions/([^/]+)", c ->
                remove(s.list("subscriptions", c.group(3)), "subscriptionId", c.group(4))
                        ? status(200, null) : status(404, "No such subscription"));
        // ?topic={activeSessionId}&id={subscriptionId}: 410 once the session or subscription is gone
        s.route("GET", V1 + "/active", c -> {
            JsonObject sub = find(s.list("subscriptions", c.query.get("topic")), "subscriptionId", c.query.get("id"));
            if (sub == null) {
                return status(410, "Session ended");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("subscriptionId", str(sub, "subscriptionId"));
            reply.add("updates", sub.getAsJsonArray("updates"));
            sub.add("updates", new JsonArray());
            return ok(reply);
        });
    }

    /** Whether both sides approved a trainer or rider link between the two users. */
    private static boolean connected(StubServer s, String user, String other) {
        String[][] tables = {{"trainerConnections", "trainer", "trainee"}, {"riderConnections", "horseOwner", "rider"}};
        for (String[] t : tables) {
            for (JsonObject link : s.list(t[0], null)) {
                String a = str(link, t[1], ID), b = str(link, t[2], ID);
                if (link.get(t[1] + "Approved").getAsBoolean() && link.get(t[2] + "Approved").getAsBoolean()
                        && (user.equals(a) && other.equals(b) || user.equals(b) && other.equals(a))) {
                    return true;
                }
            }
        }
        return false;
    }
}
