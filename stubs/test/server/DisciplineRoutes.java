package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static server.StubServer.V1;
import static server.StubServer.ok;

/** Stands in for the server's reference data (PreloadService): the disciplines, a top-level array. */
final class DisciplineRoutes {
    static void register(final StubServer s) {
        s.route("GET", V1 + "/Disciplines", c -> {
            JsonArray all = new JsonArray();
            for (JsonObject d : s.list("disciplines", null)) {
                all.add(d.deepCopy());
            }
            return ok(all);
        });
    }
}
