package com.belvavia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belvavia.model.User;
import com.belvavia.utils.constants.PreferencesConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the signed-in user from the PREF_NAME preferences.
 */
public class PrefUtils {
	private static final String TAG = PrefUtils.class.getSimpleName();

	// Sign-in stores ACTIVE_USER as the user's JSON text (read by User(JSONObject)), USER_ID and SESSION_TOKEN as strings.

	/**
	 * Returns null when no user is stored.
	 */
	public static User getActiveUser(Context context) {
		String json = getPreferences(context).getString(PreferencesConstants.ACTIVE_USER, null);
		if (json == null) {
			return null;
		}
		try {
			return new User(new JSONObject(json));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static String getUserID(Context context) {
		return getPreferences(context).getString(PreferencesConstants.USER_ID, null);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PreferencesConstants.PREF_NAME, Context.MODE_PRIVATE);
	}
}
