package server;

import static server.StubServer.status;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the web form that takes a trainer's spindown result (KICKRSpindownFormSubmitter):
 * POST /forms/spindown with a URL-encoded form (name, serial, time, temp, offset, firmware). It
 * needs no sign-in; each form is kept, its fields as strings, in the server-wide "spindowns".
 */
final class SpindownRoutes {
    static void register(final StubServer s) {
        s.openRoute("POST", "/forms/spindown", c -> {
            JsonObject form = new JsonObject();
            for (String pair : c.text().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            if (form.get("serial") == null || form.get("time") == null) {
                return status(400, "Missing serial or time");
            }
            s.list("spindowns", null).add(form);
            return status(200, null);
        });
    }
}
