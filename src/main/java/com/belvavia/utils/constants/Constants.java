/*
 * Holds shared constants: server addresses built from one host root, broadcast filter names,
 * integer codes for new-session screens, and two HTTP header names. HOST_ROOT is read from a
 * system property once, when the class is initialized, so all three routes below take on that
 * choice and a later change to the property has no effect.
 */
package com.belvavia.utils.constants;

/**
 * All constants including web api URIs and activity filters
 */
public class Constants {

    // The system property "clockit.host" (e.g. http://127.0.0.1:8080) points the app at another server.
    public static final String HOST_ROOT = System.getProperty("clockit.host", "https://app.sessiontimer.example");

    /**
     * Built by plain string concatenation, so HOST_ROOT must not end with a slash or the path gets
     * a double slash.
     */
    public static final String API_V1_ROUTE = HOST_ROOT + "/api/v1";

    public static final String URL_SIGN_IN = API_V1_ROUTE + "/ApiSessions";

    public static final String API_V2_ROUTE = HOST_ROOT + "/api/v2";

    //Intent filter names
    public static final String FILTER_TIMER_UPDATE = "FILTER_TIMER_UPDATE";
    public static final String FILTER_TTS_TIMER_UPDATE = "FILTER_TTS_TIMER_UPDATE";

    public static final String FILTER_ICE_NOTIFICATION = "FILTER_ICE_NOTIFICATION";

    //Session activity filter names

    public static final String FILTER_SESSION_ACTIVITY_SPLIT_TIMES = "SessionActivitySplitTimes";
    public static final String FILTER_SESSION_ACTIVITY_SESSION_VALID = "SessionActivitySessionValid";
    public static final String FILTER_SESSION_ACTIVITY_DATA = "SessionActivityData";
    public static final String FILTER_NEW_SESSION_STEP_1_ACTIVITY = "NewSessionStep1Activity";

    public static final int NEW_SESSION_HORSE_CODE = 200;
    public static final int NEW_SESSION_LOCATION_CODE = 201;
    public static final int NEW_SESSION_TAG_CODE = 202;
    public static final int NEW_SESSION_PROTOCOL_CODE = 203;

    public static final String HEADER_USER_ID = "X-ClockitUserId";

    public static final String HEADER_SESSION_TOKEN = "X-ClockitSessionToken";
}
