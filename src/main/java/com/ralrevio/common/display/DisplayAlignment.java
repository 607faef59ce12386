package com.ralrevio.common.display;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An enumeration used to describe the alignment of displayed text.
 * 
 */
public enum DisplayAlignment {
	
	LEFT(0, "left"),
	CENTER(1, "center"),
	RIGHT(2, "right"),
	INVALID(0xFF, "");
	
	private final int code;
	private final String string;
	
	// Convert code into code enum 
	private static final SparseArray<DisplayAlignment> alignmentsByCode = new SparseArray<DisplayAlignment>();
	
	// Convert string into string enum
	private static final Map<String, DisplayAlignment> alignmentsByString = new HashMap<String, DisplayAlignment>();
	
	static {
		// The maps are filled here, not in the constructor, because enum constants are built
		// before these static fields exist. Keys are the lowercased strings, so "" maps to
		// INVALID.
		for (DisplayAlignment alignment : DisplayAlignment.values()) {
			alignmentsByCode.put(alignment.getCode(), alignment);
			alignmentsByString.put(alignment.getString(), alignment);
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param code - alignment code
	 * @param string - alignment name, stored in lower case
	 */
	private DisplayAlignment(int code, String string) {
		this.code = code;
		// Locale.US keeps lowercasing the same on every device locale, so lookup keys stay stable.
		this.string = string.toLowerCase(Locale.US);
	}

	public int getCode() {
		return code;
	}

	public String getString() {
		return string;
	}
	
	public static DisplayAlignment fromCode(int code) {
		DisplayAlignment alignment = alignmentsByCode.get(code);
		return alignment != null ? alignment : INVALID;
	}
	
	public static DisplayAlignment fromString(String string) {
		// Matching ignores case, so "Center" gives CENTER. The argument must not be null. Unknown
		// names give INVALID.
		DisplayAlignment alignment = alignmentsByString.get(string.toLowerCase(Locale.US));
		return alignment != null ? alignment : INVALID;
	}
	
}
