/*
 * String names for a preference store (PREF_NAME) and for the keys saved in it: login flag, active
 * user, user id, session token and an accelerometer file entry.
 */
package com.belvavia.utils.constants;

/**
 * Simply a list of preferences to save
 */
public class PreferencesConstants {

    public static final String PREF_NAME = "ClockitPreferences";

    public static final String LOGGED_IN = "com.clockit.eq.loggedIn";

    public static final String ACTIVE_USER = "user";

    public static final String USER_ID = "userId";

    public static final String SESSION_TOKEN = "sessionToken";

    public static final String ACCELEROMETER_FILE = "accelerometer file";
}
