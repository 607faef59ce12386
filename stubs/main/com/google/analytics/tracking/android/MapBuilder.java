// Stand-in for com.google.analytics.tracking.android.MapBuilder (Google Analytics v3, not served here):
// builds an event hit as a map of its fields ("t" = "event", category "ec", action "ea", label "el",
// value "ev"; a null label or value is left out).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> params = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.params.put("t", "event");
        builder.params.put("ec", category);
        builder.params.put("ea", action);
        if (label != null) {
            builder.params.put("el", label);
        }
        if (value != null) {
            builder.params.put("ev", value.toString());
        }
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(params);
    }
}
