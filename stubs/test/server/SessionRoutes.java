package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import static server.StubServer.ID;
import static server.StubServer.V1;
import static server.StubServer.V2;
import static server.StubServer.find;
import static server.StubServer.ok;
import static server.StubServer.remove;
import static server.StubServer.status;
import static server.StubServer.str;
import static server.StubServer.wrap;

/**
 * Stands in for the server's session routes: the multipart upload of a recorded session
 * (UploadRequestFactory) and the session history (SessionHistoryService). An upload is kept in
 * "uploads" as {userId, horseId (the path's ids), session, accelero, records (the unzipped file
 * texts)}, and the session, with its records, joins the history of its rider (or of the caller).
 */
final class SessionRoutes {
    /** The columns of a line of the records file, as the app writes them. */
    private static final String[] RECORD_KEYS = "al|ala|be|hr|hra|dh|ha|va|lat|lon|sp|spa|ds|o|tg|ts".split("\\|");

    static void register(final StubServer s) {
        s.route("POST", V2 + "/users/([^/]+)/horses/([^/]+)/sessions", c -> {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(c.headers.getFirst("Content-Type"));
            Map<String, byte[]> parts = multipart(c.body, b.find() ? b.group(1).trim() : "");
            JsonObject session = JsonParser.parseString(new String(parts.get("sessJson"), StandardCharsets.ISO_8859_1)).getAsJsonObject();
            JsonObject upload = new JsonObject();
            upload.addProperty(ID, c.group(1));
            upload.addProperty("horseId", c.group(2));
            upload.add("session", session);
            upload.addProperty("accelero", gunzip(parts.get("accelero")));
            upload.addProperty("records", gunzip(parts.get("records")));
            s.list("uploads", null).add(upload);

            JsonObject held = session.deepCopy();
            held.add("records", records(str(upload, "records")));
            String rider = str(session, "rider", ID);
            List<JsonObject> history = s.list("sessions", rider != null ? rider : c.user);
            remove(history, "externalId", str(held, "externalId"));
            history.add(held);
            return status(200, null);
        });

        final String sessions = V1 + "/users/([^/]+)/sessions";
        s.route("GET", sessions, c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject held : s.list("sessions", c.group(1))) {
                JsonObject item = held.deepCopy();
                item.remove("records");
                list.add(item);
            }
            return ok(wrap("sessions", list));
        });
        s.route("GET", sessions + "/([^/]+)", c -> {
            JsonObject held = find(s.list("sessions", c.group(1)), "externalId", c.group(2));
            return held != null ? ok(held) : status(404, "No such session");
        });
        s.route("DELETE", sessions + "/([^/]+)", c -> remove(s.list("sessions", c.group(1)), "externalId", c.group(2))
                ? status(200, null) : status(404, "No such session"));
    }

    /** name -> content of each part; bytes pass through ISO-8859-1 unchanged. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(part);
            if (head >= 0 && m.find() && m.start() < head) {
                // the content ends with the CRLF that precedes the next delimiter
                parts.put(m.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    static String gunzip(byte[] zipped) throws IOException {
        if (zipped == null || zipped.length == 0) {
            return "";
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The records file's lines as records with the short keys; values that are no number are left out. */
    static JsonArray records(String text) {
        JsonArray records = new JsonArray();
        for (String line : text.split("\r?\n")) {
            String[] values = line.split("\\|");
            if (values.length != RECORD_KEYS.length) {
                continue;
            }
            JsonObject r = new JsonObject();
            for (int i = 0; i < values.length; i++) {
                try {
                    double v = Double.parseDouble(values[i]);
                    if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                        r.addProperty(RECORD_KEYS[i], RECORD_KEYS[i].equals("ts") ? (Number) (long) v : v);
                    }
                } catch (NumberFormatException e) {
                    // left out
                }
            }
            records.add(r);
        }
        return records;
    }
}
