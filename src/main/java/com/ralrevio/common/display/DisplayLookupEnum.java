package com.ralrevio.common.display;

/**
 * Names that a sound value may use in place of a number, looked up like SystemSound. No such
 * names are defined yet, so every name gives UNKNOWN, whose code 0 tells DisplaySound to read the
 * value as a number.
 */
enum DisplayLookupEnum {

	UNKNOWN(0x00);

	private final byte code;

	DisplayLookupEnum(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}

	/**
	 * Needs the exact constant name; an unknown or null name gives UNKNOWN (code 0).
	 */
	public static DisplayLookupEnum fromName(String name) {
		try {
			return DisplayLookupEnum.valueOf(DisplayLookupEnum.class, name);
		} catch (Exception e) {
			return DisplayLookupEnum.UNKNOWN;
		}
	}
}
