/*
 * Stores an action string for each of six button positions and converts it to and from JSON. The
 * two switch methods read and write fields by position; getCode reads through getButtonFunction to
 * turn an action into a byte. fromJson takes either an object keyed by the "...Touched" names that
 * toJson writes, or an array of key/action pairs, and gives null on any JSON error. clearButtons
 * sets every action to an empty string.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayButtonCfg {

	private final static Logger logger = new Logger(DisplayButtonCfg.class);

	/**
	 * Each field stays null until set; getCode treats null like any unrecognized action and
	 * returns 0x00.
	 */
	private String buttonNorthEast;
	private String buttonNorthWest;
	private String buttonSouthEast;
	private String buttonSouthWest;
	private String buttonScreen;
	private String buttonFront;
	
	public DisplayButtonCfg() { }
	
	public String getButtonFunction(DisplayButtonPosition position) {
		switch (position) {
		case NORTH_EAST:
			return buttonNorthEast;
		case NORTH_WEST:
			return buttonNorthWest;
		case SOUTH_EAST:
			return buttonSouthEast;
		case SOUTH_WEST:
			return buttonSouthWest;
		case SCREEN:
			return buttonScreen;
		case FRONT:
			return buttonFront;
		default:
			// Every DisplayButtonPosition constant has a case above, so this branch runs only for
			// a constant with no case here.
			throw new AssertionError("Unexpected enum constant " + position);
		}
	}
	
	/**
	 * Return the byte code representation for this button.
	 * 
	 * @param buttonPos The button to get a byte representation of.
	 * @return A byte representation of the button.
	 */
	public byte getCode(DisplayButtonPosition buttonPos) {
		String function = getButtonFunction(buttonPos);
		if(function != null) {
			// Matching ignores case and surrounding whitespace, so " HardwarePageRight " gives
			// 0x02.
			function = function.toLowerCase(Locale.US).trim();
			if(function.equals("hardwarepageleft")) {
				return (byte)0x01;
			} else if(function.equals("hardwarepageright")) {
				return (byte)0x02;
			} else {
				return (byte)0x00;
			}
		}
		
		return (byte)0x00;
	}

	public void setButtonFunction(DisplayButtonPosition position, String action) {
		switch (position) {
		case NORTH_EAST:
			buttonNorthEast = action;
			break;
		case NORTH_WEST:
			buttonNorthWest = action;
			break;
		case SOUTH_EAST:
			buttonSouthEast = action;
			break;
		case SOUTH_WEST:
			buttonSouthWest = action;
			break;
		case SCREEN:
			buttonScreen = action;
			break;
		case FRONT:
			buttonFront = action;
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + position);
		}
	}
	
	public JSONObject toJson() {
		try {
			JSONObject jhdr = new JSONObject();
			
			// With org.json, a null value removes the key, so unset buttons are left out and
			// fromJson leaves them null on reading back.
			jhdr.put("buttonNorthEastTouched", 		buttonNorthEast);
			jhdr.put("buttonNorthWestTouched", 		buttonNorthWest);
			jhdr.put("buttonSouthEastTouched", 		buttonSouthEast);
			jhdr.put("buttonSouthWestTouched", 		buttonSouthWest);
			jhdr.put("buttonFrontTouched", 			buttonFront);
			jhdr.put("buttonScreenTouched", 		buttonScreen);

			return jhdr;
		} catch (JSONException e) {
			logger.e("toJson " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	public static DisplayButtonCfg fromJson(Object jorg) {
		try {
			DisplayButtonCfg config = new DisplayButtonCfg();
			
			if (jorg instanceof JSONObject) {
				JSONObject jhdr = (JSONObject) jorg;
				// Object form: only keys that are present overwrite the default null fields.
				if (jhdr.has("buttonNorthEastTouched"))
					config.buttonNorthEast = jhdr.getString("buttonNorthEastTouched");
				if (jhdr.has("buttonNorthWestTouched"))
					config.buttonNorthWest = jhdr.getString("buttonNorthWestTouched");
				if (jhdr.has("buttonSouthEastTouched"))
					config.buttonSouthEast = jhdr.getString("buttonSouthEastTouched");
				if (jhdr.has("buttonSouthWestTouched"))
					config.buttonSouthWest = jhdr.getString("buttonSouthWestTouched");
				if (jhdr.has("buttonFrontTouched"))
					config.buttonFront = jhdr.getString("buttonFrontTouched");
				if (jhdr.has("buttonScreenTouched"))
					config.buttonScreen = jhdr.getString("buttonScreenTouched");

			} else if (jorg instanceof JSONArray) {

				JSONArray jbtns = (JSONArray) jorg;

				// Array form: entries without both "key" and "action" are skipped, and a later
				// entry for the same key overwrites an earlier one. An element that is not a
				// JSONObject throws and makes the whole result null.
				for (int i=0; i<jbtns.length(); i++) {
					JSONObject jbtn = jbtns.getJSONObject(i);
					
					if (jbtn.has("key") && jbtn.has("action")) {
						
						String key    = jbtn.getString("key");
						String action = jbtn.getString("action");
						
						if      (key.equals("buttonNorthEastTouched")) config.buttonNorthEast = action;
						else if (key.equals("buttonNorthWestTouched")) config.buttonNorthWest = action;
						else if (key.equals("buttonSouthEastTouched")) config.buttonSouthEast = action;
						else if (key.equals("buttonSouthWestTouched")) config.buttonSouthWest = action;
						else if (key.equals("buttonFrontTouched")) 	   config.buttonFront = action;
						else if (key.equals("buttonScreenTouched")) 	   config.buttonScreen = action;
						else 								   logger.e("fromJson unrecognized button key", key);
						
					}
				}
			} else {
				throw new JSONException("Unexpected DisplayButtonCfg json data " + jorg.getClass().getSimpleName());
			}
			
			return config;
		} catch (JSONException e) {
			// No partial configuration is returned; a failure at any point gives null.
			logger.e("fromJson " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	public void clearButtons() {
		logger.i("clearButtons");
		
		// Empty strings, not null, so toJson still writes every key after clearing.
		buttonNorthEast = "";
		buttonNorthWest = "";
		buttonSouthEast = "";
		buttonSouthWest = "";
		buttonScreen = "";
		buttonFront = "";
	}

}
