package server;

import static server.StubServer.V1;
import static server.StubServer.array;
import static server.StubServer.ok;

/** Stands in for the server's reference data (PreloadService): the disciplines, a top-level array. */
final class DisciplineRoutes {
    static void register(final StubServer s) {
        s.route("GET", V1 + "/Disciplines", c -> ok(array(s.list("disciplines", null))));
    }
}
