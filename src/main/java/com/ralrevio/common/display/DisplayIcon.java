package com.ralrevio.common.display;

import java.util.Locale;

/**
 * The icon shown beside a data type.
 */
public enum DisplayIcon {
	PEDAL,
	LIGHTNING,
	MAP_ARROW,
	HEART,
	LAP,
	SPEEDO,
	QUESTION_MARK,
	CLOCK,
	WORKOUT,
	NONE;

	/**
	 * The icon's name in lower case, e.g. "map_arrow".
	 */
	public String encode() {
		return name().toLowerCase(Locale.US);
	}
}
