package com.belvavia.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed-in user or another user shown in lists. Gson reads and writes the fields by name, and
 * the org.json reader and writers use the same keys; the id travels as "userId".
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userId;
	private String firstName;
	private String lastName;
	private String state;
	private String country;
	private ClockitSettings settings;

	public User() {
	}

	/**
	 * Only "userId" is required; absent keys stay null, and absent "settings" leaves the units
	 * unset.
	 */
	public User(JSONObject in) throws JSONException {
		userId = in.getString("userId");
		firstName = in.optString("firstName", null);
		lastName = in.optString("lastName", null);
		state = in.optString("state", null);
		country = in.optString("country", null);
		if (in.has("settings")) {
			settings = new ClockitSettings(in.getJSONObject("settings"));
		} else {
			settings = new ClockitSettings();
		}
	}

	/**
	 * Null values are dropped. The settings are not written.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject result = toJSONObjectMinimal();
		result.put("firstName", firstName);
		result.put("lastName", lastName);
		result.put("state", state);
		result.put("country", country);
		return result;
	}

	public JSONObject toJSONObjectMinimal() throws JSONException {
		return new JSONObject().put("userId", userId);
	}

	public boolean isUsersID(String id) {
		return userId != null && userId.equals(id);
	}

	public String getId() {
		return userId;
	}

	public String getFullName() {
		return firstName + " " + lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}

	public ClockitSettings getSettings() {
		return settings;
	}
}
