package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static server.StubServer.V1;
import static server.StubServer.find;
import static server.StubServer.ok;
import static server.StubServer.status;
import static server.StubServer.str;
import static server.StubServer.wrap;

/**
 * Stands in for the server's training-protocol routes (ProtocolService). A user reads all of their
 * own protocols, and of another user's (a coach's) only those shared with them.
 */
final class ProtocolRoutes {
    static void register(final StubServer s) {
        s.route("GET", V1 + "/users/([^/]+)/TrainingProtocols", c -> {
            List<JsonObject> visible = new ArrayList<>();
            for (JsonObject p : s.list("protocols", c.group(1))) {
                if (c.group(1).equals(c.user) || find(s.list("protocolShares", c.user), "protocolGuid", str(p, "externalId")) != null) {
                    visible.add(p);
                }
            }
            return ok(wrap("protocols", visible));
        });
        // {"userGuid","protocolGuid"}: the caller shares one of their protocols with a user
        s.route("POST", V1 + "/TrainingProtocolShare", c -> {
            JsonObject share = c.json();
            if (find(s.list("protocols", c.user), "externalId", str(share, "protocolGuid")) == null
                    || !s.users.containsKey(str(share, "userGuid"))) {
                return status(404, "No such protocol or user");
            }
            s.list("protocolShares", str(share, "userGuid")).add(share);
            return status(200, null);
        });
    }
}
