package com.belvavia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvavia.utils.constants.Constants;
import com.belvavia.utils.constants.PreferencesConstants;
import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * The request headers that identify the signed-in user to the server, from the stored user id and
 * session token. Before sign-in both values are empty.
 */
public class ClockitPreferences {

	public static Map<String, String> getRequestHeaders(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PreferencesConstants.PREF_NAME,
				Context.MODE_PRIVATE);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(Constants.HEADER_USER_ID, prefs.getString(PreferencesConstants.USER_ID, ""));
		headers.put(Constants.HEADER_SESSION_TOKEN,
				prefs.getString(PreferencesConstants.SESSION_TOKEN, ""));
		return headers;
	}

	public static void addOkHeaders(Context context, Request.Builder builder) {
		for (Map.Entry<String, String> header : getRequestHeaders(context).entrySet()) {
			builder.addHeader(header.getKey(), header.getValue());
		}
	}
}
