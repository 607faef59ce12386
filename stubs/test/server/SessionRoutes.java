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
 * "uploads" of the path's user (the session's rider) as {userId, horseId (the path's ids), session,
 * accelero, records (the unzipped file texts)}, and the session, with its records, joins the
 * history of its rider (or of the caller).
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
            s.list("uploads", c.group(1)).add(upload);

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
                JsonObject item = dated(held);
                item.remove("records");
                list.add(item);
            }
            return ok(wrap("sessions", list));
        });
        s.route("GET", sessions + "/([^/]+)", c -> {
            JsonObject held = find(s.list("sessions", c.group(1)), "externalId", c.group(2));
            if (held == null) {
                return status(404, "No such session");
            }
            JsonObject item = dated(held);
            item.add("tzInfo", trainingZones(held.has("records") ? held.getAsJsonArray("records") : new JsonArray()));
            return ok(item);
        });
        s.route("DELETE", sessions + "/([^/]+)", c -> remove(s.list("sessions", c.group(1)), "externalId", c.group(2))
                ? status(200, null) : status(404, "No such session"));
    }

    /**
     * A copy of a held session with its GMT start and end: the uploaded start and end, which are
     * epoch seconds (the app adds the session's tzOffset to show them).
     */
    static JsonObject dated(JsonObject held) {
        JsonObject item = held.deepCopy();
        item.add("gmtStartTime", held.get("startTime"));
        item.add("gmtEndTime", held.get("endTime"));
        return item;
    }

    /** Heart-rate zones, from fractions of the maximum heart rate, and gaits, from speeds in km/h. */
    private static final String[] ZONES = {"zone0", "zone50", "zone60", "zone70", "zone80", "zone90Plus"};
    private static final double[] ZONE_BOUNDS = {0.5, 0.6, 0.7, 0.8, 0.9};
    private static final double MAX_HR = 220;
    private static final String[] GAITS = {"slow", "walk", "trot", "canter", "gallop", "fast"};
    private static final double[] GAIT_BOUNDS = {3.6, 7.2, 18, 28.8, 43.2};

    /**
     * The training-zone figures (TrainingZoneInfo) of records in time order. Each record counts
     * from its "ts" to the next one's: that time (ms) goes to the heart-rate zone of its "hr" (by
     * fractions of the maximum heart rate, 220 as the app takes when none is known) and to the
     * gait of its "sp" (km/h), and the odometer's advance (m) to that gait's distance. Heart-rate
     * averages take the readings above 0; ascent and descent add up the altitude's steps.
     */
    static JsonObject trainingZones(JsonArray records) {
        long[] zoneTime = new long[ZONES.length], gaitTime = new long[GAITS.length];
        double[] gaitDist = new double[GAITS.length], gaitHr = new double[GAITS.length];
        int[] gaitReadings = new int[GAITS.length];
        double hrMax = 0, hrSum = 0, speedMax = 0, speedSum = 0, ascent = 0, descent = 0;
        double altMax = records.size() > 0 ? -Double.MAX_VALUE : 0, altMin = records.size() > 0 ? Double.MAX_VALUE : 0;
        int readings = 0;
        for (int i = 0; i < records.size(); i++) {
            JsonObject r = records.get(i).getAsJsonObject();
            double hr = num(r, "hr"), sp = num(r, "sp"), al = num(r, "al");
            int gait = band(sp, GAIT_BOUNDS, 1);
            if (i + 1 < records.size()) {
                JsonObject next = records.get(i + 1).getAsJsonObject();
                long time = Math.round((num(next, "ts") - num(r, "ts")) * 1000);
                zoneTime[band(hr, ZONE_BOUNDS, MAX_HR)] += time;
                gaitTime[gait] += time;
                gaitDist[gait] += num(next, "o") - num(r, "o");
                double step = num(next, "al") - al;
                ascent += Math.max(step, 0);
                descent += Math.max(-step, 0);
            }
            if (hr > 0) {
                hrMax = Math.max(hrMax, hr);
                hrSum += hr;
                readings++;
                gaitHr[gait] += hr;
                gaitReadings[gait]++;
            }
            speedMax = Math.max(speedMax, sp);
            speedSum += sp;
            altMax = Math.max(altMax, al);
            altMin = Math.min(altMin, al);
        }
        JsonObject tz = new JsonObject();
        for (int z = 0; z < ZONES.length; z++) {
            tz.addProperty(ZONES[z], zoneTime[z]);
        }
        for (int g = 0; g < GAITS.length; g++) {
            tz.addProperty(GAITS[g] + "Time", gaitTime[g]);
            tz.addProperty(GAITS[g] + "Dist", Math.round(gaitDist[g]));
            tz.addProperty(GAITS[g] + "AvgHr", gaitReadings[g] > 0 ? Math.round(gaitHr[g] / gaitReadings[g]) : 0);
        }
        tz.addProperty("totalAscent", ascent);
        tz.addProperty("totalDescent", descent);
        tz.addProperty("maxAltitude", altMax);
        tz.addProperty("minAltitude", altMin);
        tz.addProperty("maxHeartrate", MAX_HR);
        tz.addProperty("hrMax", hrMax);
        tz.addProperty("hrAvg", readings > 0 ? (double) Math.round(hrSum / readings) : 0);
        tz.addProperty("speedMax", speedMax);
        tz.addProperty("speedAvg", records.size() > 0 ? speedSum / records.size() : 0);
        return tz;
    }

    /** The band of a value: 0 below the first bound (times scale), then one more per bound reached. */
    private static int band(double value, double[] bounds, double scale) {
        int i = 0;
        while (i < bounds.length && value >= bounds[i] * scale) {
            i++;
        }
        return i;
    }

    private static double num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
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
