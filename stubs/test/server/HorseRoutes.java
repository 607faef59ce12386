package server;

import com.google.gson.JsonObject;

import java.util.List;

import static server.StubServer.V1;
import static server.StubServer.find;
import static server.StubServer.ok;
import static server.StubServer.status;

/**
 * Stands in for the server's horse writes (HorsesService): a horse is added to the user's horses
 * by POST and replaced by PUT, kept as the app wrote it. The lists, {"horses":[...]}, are read
 * from the same table by GET /users/{id}/horses (AccountRoutes), the owner's and a connected
 * rider's alike.
 */
final class HorseRoutes {
    static void register(final StubServer s) {
        String horses = V1 + "/users/([^/]+)/horses";
        s.route("POST", horses, c -> {
            JsonObject horse = c.json();
            s.list("horses", c.group(1)).add(horse);
            return ok(horse);
        });
        s.route("PUT", horses + "/([^/]+)", c -> {
            List<JsonObject> list = s.list("horses", c.group(1));
            int at = list.indexOf(find(list, "externalId", c.group(2)));
            if (at < 0) {
                return status(404, "No such horse");
            }
            list.set(at, c.json());
            return ok(list.get(at));
        });
    }
}
