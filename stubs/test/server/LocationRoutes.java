package server;

import static server.StubServer.V1;
import static server.StubServer.ok;
import static server.StubServer.wrap;

/** Stands in for the server's location routes (LocationsService): a user's locations, {"locations":[...]}. */
final class LocationRoutes {
    static void register(final StubServer s) {
        s.collection(V1 + "/users/([^/]+)/locations", "locations", "locations");
        // an owner's (trainer's) locations, as another user reads them
        s.route("GET", V1 + "/users/([^/]+)/trainerLocations", c -> ok(wrap("locations", s.list("locations", c.group(1)))));
    }
}
