/*
 * Static helpers that read optional values out of an org.json object, returning a default when the
 * key is absent. Keys that are present but hold an unusable value make them throw JSONException,
 * so callers can stop at the first bad field and log it.
 */
package com.ralrevio.common.display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DisplayJsonUtil {

	public static DisplayButtonCfg getButtonCfg(JSONObject json) throws JSONException {
		// A missing "buttons" entry yields a default config, but a present one that fails to parse
		// is an error rather than a silent default.
		if (json.has("buttons")) {
			DisplayButtonCfg buttonCfg = DisplayButtonCfg.fromJson(json.get("buttons"));
			if (buttonCfg != null) {
				return buttonCfg;
			} else {
				throw new JSONException("buttons FAILED");
			}
			
		} else {
			return new DisplayButtonCfg();
		}
	}

	public static String getStringOr(JSONObject json, String key, String defaultValue) throws JSONException {
		String strValue = defaultValue;
		if (json.has(key)) {
			strValue = json.getString(key);
			// A null from getString falls back to the default as well, so the result is non-null
			// whenever the default is.
			if (strValue == null) {
				strValue = defaultValue;
			}
		}
		return strValue;
	}

	public static Map<String, String> getStringMap(JSONObject json, String key) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		// An absent key gives an empty, writable map rather than null.
		if (json.has(key)) {
			JSONObject metric = json.getJSONObject(key);
			Iterator<String> keys = metric.keys();
			while(keys.hasNext()) {
				String metricKey = keys.next();
				String metricValue = metric.getString(metricKey);
				map.put(metricKey, metricValue);
			}
		}
		return map;
	}

	public static boolean getBooleanOr(JSONObject json, String key, boolean defaultValue) throws JSONException {
		boolean boolValue = defaultValue;
		if (json.has(key)) {
			Object objVar = json.get(key);
			if (objVar instanceof Boolean) {
				Boolean boolVar = (Boolean)objVar;
				boolValue = boolVar.booleanValue();
				
			} else if (objVar instanceof Integer) {
				Integer intVar = (Integer)objVar;
				// Only positive integers count as true: 1 gives true, 0 and -1 give false.
				boolValue = (intVar.intValue() > 0) ? true : false;
				
			} else {
				// Any other type, such as the string "true", is rejected rather than guessed at.
				throw new JSONException("Unexpected type for " + key + " " + objVar.getClass().getSimpleName());
			}
		}
		return boolValue;
	}

	public static int getIntOr(JSONObject json, String key, int defaultValue) throws JSONException {
		int intValue = defaultValue;
		if (json.has(key)) {
			intValue = json.getInt(key);
		}
		return intValue;
	}
}
