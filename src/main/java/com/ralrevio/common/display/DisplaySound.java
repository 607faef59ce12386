package com.ralrevio.common.display;

import android.util.Pair;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes value as (value, delay) pairs, each written as two little-endian uint16 values.
 */
public class DisplaySound extends DisplayObject {
	
	private static final Logger log = new Logger(DisplaySound.class);
			
	private String value;
	
	public DisplaySound() {
		
	}
	
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		
		List<Pair<Integer, Integer>> valsAndDelays = parseSpacedPairs();
		int numValsAndDelays = valsAndDelays.size();
		
		payload.write(getSource().getCode());
		payload.write(getBinaryKey());
		payload.write(Encode.uint16_LE(numValsAndDelays));
		for(Pair<Integer, Integer> valAndDelay : valsAndDelays) {
			payload.write(Encode.uint16_LE(valAndDelay.first));
			payload.write(Encode.uint16_LE(valAndDelay.second));
		}
		
		output.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_SOUND.getCode());
		// The length here is a uint16, not one byte. With two pairs the payload is 1 + 1 + 2 + 2 ×
		// 4 = 12 bytes.
		output.write(Encode.uint16_LE(payload.size()));
		output.write(payload.toByteArray());

		return output.toByteArray();
	}
	
	/**
	 * A value with no space, such as "1,100,2,200" or "", goes to the alternating comma form.
	 * Otherwise each comma-separated entry is "value delay" split on one space. An entry that
	 * doesn't split into exactly two parts, such as one with double spaces, is skipped.
	 */
	private List<Pair<Integer, Integer>> parseSpacedPairs() {
		if(!value.contains(" ")) {
			return parseCommaPairs();
		}
		
		List<Pair<Integer, Integer>> valAndDelayList = new ArrayList<Pair<Integer, Integer>>();

		// Replace "/s" placeholders with 0
		String valAndDelayArray[] = value.replaceAll("/s", "0").trim().split(",");
		
		for(String valAndDelayStr : valAndDelayArray) {
			String valDelay[] = valAndDelayStr.trim().split(" ");
			int val = 0; 
			int delay = 0;
			if(valDelay.length != 2) {
				continue;
			}
			String valStr = valDelay[0];
			// A name whose lookup code is 0 is retried as a plain integer. A value or delay that
			// doesn't parse becomes 0.
			val = DisplayLookupEnum.fromName(valStr).getCode();
			if(0 == val) {
				// Value not a lookup enum, maybe the value is the desired index directly
				try {
					val = Integer.valueOf(valStr);
				} catch (Exception e) {
				}
			}
			try {
				delay = Integer.valueOf(valDelay[1]);
			} catch (Exception e) {
			}
			valAndDelayList.add(new Pair<Integer, Integer>(val, delay));
		}
		return valAndDelayList;
	}

	/**
	 * Expects alternating value,delay fields; an odd field count yields an empty list. Fields are
	 * not trimmed, so " 5" fails to parse and becomes 0.
	 */
	private List<Pair<Integer, Integer>> parseCommaPairs() {
		List<Pair<Integer, Integer>> valAndDelayList = new ArrayList<Pair<Integer, Integer>>();

		// Replace "/s" placeholders with 0
		String valDelayArray[] = value.replaceAll("/s", "0").split(",");

		if (0 == (valDelayArray.length % 2)) {
			for (int i = 0; i < valDelayArray.length; i += 2) {
				String valStr = valDelayArray[i];
				int val = DisplayLookupEnum.fromName(valStr).getCode();
				if (0 == val) {
					// Value not a lookup enum, maybe the value is the desired
					// index directly
					try {
						val = Integer.valueOf(valStr);
					} catch (Exception e) {
					}
				}
				int delay = 0;
				try {
					delay = Integer.valueOf(valDelayArray[i + 1]);
				} catch (Exception e) {
				}
				valAndDelayList.add(new Pair<Integer, Integer>(val, delay));
			}
		}
		return valAndDelayList;
	}
	
	@Override
	public JSONObject toJson() {
		try {
			JSONObject json = super.toJson();
			json.put("value", value);
			return json;
			
		} catch (JSONException e) {
			log.e("toJson" + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public void populateFromJson(JSONObject json) {
		super.populateFromJson(json);
		try {
			value = DisplayJsonUtil.getStringOr(json, "value", "");
			
		} catch (JSONException e) {
			log.e("populateFromJson" + e.getMessage());
			e.printStackTrace();
		}
	}
}
