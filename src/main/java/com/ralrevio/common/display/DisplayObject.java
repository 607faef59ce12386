package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract root class for all display objects.
 */
public abstract class DisplayObject {
	
	private static final Logger log = new Logger(DisplayObject.class);
			
	/**
	 * Starts at the default source so encoding always has a code to write, even if setSource is
	 * never called.
	 */
	private DisplayDataSource source = DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT;
	/**
	 * Subclasses write this with ByteArrayOutputStream.write(int), so only its low 8 bits reach
	 * the binary form.
	 */
	private int binaryKey;
	private String key;
	
	/**
	 * Returns the binary key of this object.
	 */
	public final int getBinaryKey() {
		return binaryKey;
	}

	/**
	 * Returns the key for this object.
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * Returns the source for this object.
	 */
	public final DisplayDataSource getSource() {
		return source;
	}
	
	/**
	 * Sets the binary key for this object.
	 */
	public final void setBinaryKey(int binaryKey) {
		this.binaryKey = binaryKey;
	}

	/**
	 * Sets the key for this object.
	 */
	public final void setKey(String key) {
		this.key = key;
	}

	/**
	 * Sets the source for this object.
	 */
	public final void setSource(DisplayDataSource source) {
		this.source = source;
	}

	/**
	 * Returns the JSON representation of this object.
	 */
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			// Only key is written, so binaryKey and source fall back to their defaults after a
			// JSON round trip.
			json.put("key", key);
			return json;
			
		} catch (JSONException e) {
			throw new AssertionError("fromJson " + e.getMessage());
		}
	}
	
	/**
	 * Populates this object from the given JSON object.
	 */
	public void populateFromJson(JSONObject json) {
		try {
			// A missing "key" becomes "" rather than null.
			key = DisplayJsonUtil.getStringOr(json, "key", "");
			
		} catch (JSONException e) {
			log.e("populateFromJson " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a binary representation of this object for the given version.
	 */
	public abstract byte[] binaryRepresentationForVersion(int version) throws Exception;
}
