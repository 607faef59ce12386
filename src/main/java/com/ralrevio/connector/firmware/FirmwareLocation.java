package com.ralrevio.connector.firmware;

/**
 * The flash side a firmware image runs from.
 */
public enum FirmwareLocation {
	A_SIDE,
	B_SIDE,
	UNKNOWN;

	/**
	 * The other side; UNKNOWN stays UNKNOWN.
	 */
	public FirmwareLocation opposite() {
		switch (this) {
		case A_SIDE:
			return B_SIDE;
		case B_SIDE:
			return A_SIDE;
		default:
			return UNKNOWN;
		}
	}
}
