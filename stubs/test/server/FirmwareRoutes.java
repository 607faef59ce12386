package server;

import static server.StubServer.find;
import static server.StubServer.ok;
import static server.StubServer.status;
import static server.StubServer.str;
import static server.StubServer.wrap;

import com.google.gson.JsonObject;

/**
 * Stands in for the firmware catalogue and files that the sensor SDK reads (FirmwareChecker2,
 * AsyncFileDownload). Open routes: the SDK sends no sign-in headers. A test publishes releases in
 * the table "firmware" ({"productId", "name", "version", "file"}) and the files' text in
 * "firmwareFiles" ({"file", "text"}).
 */
final class FirmwareRoutes {
    static void register(final StubServer s) {
        s.openRoute("GET", "/firmware/catalogue", c -> ok(wrap("firmware", s.list("firmware", null))));
        s.openRoute("GET", "/firmware/files/([^/]+)\\.wffirmware", c -> {
            JsonObject file = find(s.list("firmwareFiles", null), "file", c.group(1));
            return file == null ? status(404, "No such firmware") : new StubServer.Reply(200, str(file, "text"));
        });
    }
}
