package com.ralrevio.common.display;

import android.graphics.Color;
import android.util.SparseArray;

/**
 * An enum representing the different color modes.
 * 
 */
public enum DisplayColor {

	BLACK		(0, Color.BLACK),
	DARK_GREY	(1, Color.DKGRAY),
	LIGHT_GREY	(2, Color.LTGRAY),
	WHITE		(3, Color.WHITE),
	NONE		(4, Color.TRANSPARENT),
	/**
	 * NONE and INVALID both map to transparent. Only their codes differ.
	 */
	INVALID		(0xFF, Color.TRANSPARENT),
	;
	
	private final int code;
	private final int androidColor;
	
	private static SparseArray<DisplayColor> colorsByCode = new SparseArray<DisplayColor>();

	static {
		for (DisplayColor displayColor : DisplayColor.values()) {
			colorsByCode.put(displayColor.getCode(), displayColor);
		}
	}

	private DisplayColor(int code, int androidColor) {
		this.code = code;
		this.androidColor = androidColor;
	}

	public int getCode() {
		return code;
	}

	/*
	 * @return Android color code.
	 */
	public int getAndroidColorCode() {
		return androidColor;
	}

	/**
	 * @param code code to retrieve textColor
	 * @return textColor if found in color map, null otherwise
	 */
	public static DisplayColor fromCode(int code) {
		// Unlike DisplayAlignment.fromCode, an unknown code returns null here, not INVALID.
		return colorsByCode.get(code);
	}
	
	/**
	 * Return the Color for the passed string
	 * 
	 * @param strcol color name, case insensitive
	 * @return the matching color, NONE if not recognized
	 */
	public static DisplayColor fromString(String strcol) {
		
		if (strcol != null) {
			// Names use the "Gray" spelling. Null or unmatched input returns NONE, never INVALID.
			if (strcol.equalsIgnoreCase("Black")) {
				return DisplayColor.BLACK;
			} else if (strcol.equalsIgnoreCase("DarkGray")) {
				return DisplayColor.DARK_GREY;
			} else if (strcol.equalsIgnoreCase("LightGray")) {
				return DisplayColor.LIGHT_GREY;
			} else if (strcol.equalsIgnoreCase("White")) {
				return DisplayColor.WHITE;
			}
		}
		return DisplayColor.NONE;
	}
}
