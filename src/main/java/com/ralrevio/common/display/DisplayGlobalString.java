/*
 * Holds one global string, with its key, source and constant flag, and converts it to and from
 * JSON, to a framed binary record and to an update packet. fromJson builds an instance through the
 * private readFromJson. binaryRepresentationForVersion and updateData both need a non-null value,
 * which readFromJson ensures by defaulting it to "".
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a global string display object.
 */
public class DisplayGlobalString extends DisplayObject {
	
	private static final Logger log = new Logger(DisplayGlobalString.class);
			
	private boolean constant;
	private String value;
	/**
	 * Written in the binary record only when the string is not constant; it is never read from or
	 * written to JSON.
	 */
	private byte format = 18;
	
	
	@Override
	public JSONObject toJson() {
		try {
			JSONObject json = super.toJson();
			json.put("constant", constant);
			json.put("value", value);
			return json;
			
		} catch (JSONException e) {
			log.e("toJson " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Named differently from the inherited populateFromJson, so the key is filled by the parent
	 * first and only then the two local fields.
	 */
	private void readFromJson(JSONObject json) {
		super.populateFromJson(json);
		
		try {
			constant = DisplayJsonUtil.getBooleanOr(json, "constant", false);
			value = DisplayJsonUtil.getStringOr(json, "value", "");
			
		} catch (JSONException e) {
			log.e("populateWithJson " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static DisplayGlobalString fromJson(JSONObject json) {
		DisplayGlobalString globalString = new DisplayGlobalString();
		globalString.readFromJson(json);
		return globalString;
	}

	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The payload is built separately so that its size is known before the header is written.
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		
		byte[] valueData = value.getBytes("UTF8");
		
		// Each single-byte write keeps only the low eight bits, so the source code, binary key and
		// string length each take one byte.
		payload.write(getSource().getCode());
		payload.write(getBinaryKey());
		// For example, a non-constant "Hi" gives the payload source, key, 18, 2, 'H', 'i', so 6 is
		// written as the payload length.
		payload.write(constant ? 0 : format);
		payload.write(valueData.length);
		payload.write(valueData);
		
		output.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_STRING.getCode());
		output.write(payload.size());
		output.write(payload.toByteArray());
		
		return output.toByteArray();
	}

	public ByteArrayOutputStream updateData() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		output.write(getSource().getCode());
		output.write(getBinaryKey());
		// The string bytes and the format byte are laid out by DisplayElementString, not here.
		output.write(DisplayElementString.updateDataForString(value, format));
		
		return output;
	}
	
}
