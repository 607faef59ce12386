/*
 * The contact list puts each link the path user is on under emergencyContacts when approved, under
 * sentOffers when that user offered and under receivedOffers when that user was asked. An offer
 * answers 404 for an unknown contact and 409 when the caller already offered that contact. A
 * request is visible to its author and to anyone joined to the author by an approved link in
 * either direction; others get 404 from GET /ICE/{id}, as for an unknown id.
 */
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static server.StubServer.ID;
import static server.StubServer.V1;
import static server.StubServer.array;
import static server.StubServer.find;
import static server.StubServer.newId;
import static server.StubServer.ok;
import static server.StubServer.remove;
import static server.StubServer.status;
import static server.StubServer.str;
import static server.StubServer.wrap;

/**
 * Stands in for the server's ICE routes: emergency contacts (IceContactsService), kept
 * server-wide in "emergencyContacts" as {externalId, user, emergencyContact, approved}, and ICE
 * (emergency) requests (IceRequestsService) in "iceRequests". A request is seen by its author and
 * by the author's approved emergency contacts.
 */
final class IceRoutes {
    static void register(final StubServer s) {
        s.route("GET", V1 + "/users/([^/]+)/allEmergencyContacts", c -> {
            List<JsonObject> contacts = new ArrayList<>(), sent = new ArrayList<>(), received = new ArrayList<>();
            for (JsonObject link : s.list("emergencyContacts", null)) {
                boolean mine = c.group(1).equals(str(link, "user", ID)), theirs = c.group(1).equals(str(link, "emergencyContact", ID));
                if (mine || theirs) {
                    (link.get("approved").getAsBoolean() ? contacts : mine ? sent : received).add(link);
                }
            }
            JsonObject all = wrap("emergencyContacts", contacts);
            all.add("sentOffers", array(sent));
            all.add("receivedOffers", array(received));
            return ok(all);
        });
        // {"user": offering user, "emergencyContact": the user asked}
        s.route("POST", V1 + "/user/EmergencyContacts/Offer", c -> {
            JsonObject body = c.json(), link = new JsonObject();
            String contact = str(body, "emergencyContact", ID);
            if (!s.users.containsKey(contact)) {
                return status(404, "No such user");
            }
            for (JsonObject old : s.list("emergencyContacts", null)) {
                if (c.user.equals(str(old, "user", ID)) && contact.equals(str(old, "emergencyContact", ID))) {
                    return status(409, "Already offered");
                }
            }
            link.addProperty("externalId", newId());
            link.add("user", s.userRef(s.users.get(c.user)));
            link.add("emergencyContact", s.userRef(body.get("emergencyContact")));
            link.addProperty("approved", false);
            s.list("emergencyContacts", null).add(link);
            return ok(link);
        });
        s.route("POST", V1 + "/user/EmergencyContacts/([^/]+)", c -> {
            JsonObject link = find(s.list("emergencyContacts", null), "externalId", c.group(1));
            String operation = str(c.json(), "operation");
            if (link == null) {
                return status(404, "No such offer");
            } else if ("APPROVE".equals(operation)) {
                link.addProperty("approved", true);
            } else if ("DECLINE".equals(operation)) {
                s.list("emergencyContacts", null).remove(link);
            } else {
                return status(400, "Unknown operation");
            }
            return status(200, null);
        });
        s.route("DELETE", V1 + "/user/EmergencyContacts/([^/]+)", c -> remove(s.list("emergencyContacts", null), "externalId", c.group(1))
                ? status(200, null) : status(404, "No such contact"));

        s.route("PUT", V1 + "/ICE", c -> {
            JsonObject request = c.json();
            request.addProperty("externalId", newId());
            request.add("author", s.userRef(s.users.get(c.user)));
            s.list("iceRequests", null).add(request);
            return ok(request);
        });
        s.route("GET", V1 + "/ICE", c -> {
            List<JsonObject> seen = new ArrayList<>();
            for (JsonObject request : s.list("iceRequests", null)) {
                if (sees(s, c.user, request)) {
                    seen.add(request);
                }
            }
            return ok(wrap("iceRequests", seen));
        });
        s.route("GET", V1 + "/ICE/([^/]+)", c -> {
            JsonObject request = find(s.list("iceRequests", null), "externalId", c.group(1));
            if (request == null || !sees(s, c.user, request)) {
                return status(404, "No such request");
            }
            JsonObject reply = new JsonObject();
            reply.add("iceRequest", request.deepCopy());
            return ok(reply);
        });
    }

    private static boolean sees(StubServer s, String user, JsonObject request) {
        String author = str(request, "author", ID);
        for (JsonObject link : s.list("emergencyContacts", null)) {
            String a = str(link, "user", ID), b = str(link, "emergencyContact", ID);
            if (link.get("approved").getAsBoolean() && (author.equals(a) && user.equals(b) || author.equals(b) && user.equals(a))) {
                return true;
            }
        }
        return user.equals(author);
    }
}
