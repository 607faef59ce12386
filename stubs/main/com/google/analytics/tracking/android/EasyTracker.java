// Stand-in for com.google.analytics.tracking.android.EasyTracker (Google Analytics v3, not served
// here): instead of sending hits to the analytics service it keeps them, in order, for a run to read.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    private final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void send(Map<String, String> params) {
        sent.add(params);
    }

    /** A copy of every hit sent so far. */
    public synchronized List<Map<String, String>> getSent() {
        return new ArrayList<Map<String, String>>(sent);
    }
}
