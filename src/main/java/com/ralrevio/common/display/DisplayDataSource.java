package com.ralrevio.common.display;

/**
 * Where the device takes an object's value from: the object itself (DEFAULT, the 0 that the
 * version 1 and 2 string layout always writes), the device's system strings and sounds (SYSTEM),
 * or the configuration's global strings and sounds (GLOBAL).
 */
public enum DisplayDataSource {

	WF_DISPLAY_DATA_SOURCE_DEFAULT(0),
	WF_DISPLAY_DATA_SOURCE_SYSTEM(1),
	WF_DISPLAY_DATA_SOURCE_GLOBAL(2),
	WF_DISPLAY_DATA_SOURCE_INVALID(0xFF);

	private final int code;

	private DisplayDataSource(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
