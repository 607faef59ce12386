package server;

import static server.StubServer.V1;

/** Stands in for the server's work-type tag routes (WorktypeService): a user's tags, {"tags":[...]}. */
final class TagRoutes {
    static void register(final StubServer s) {
        s.collection(V1 + "/users/([^/]+)/tags", "tags", "tags");
    }
}
