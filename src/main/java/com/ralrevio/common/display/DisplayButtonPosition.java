package com.ralrevio.common.display;

/**
 * A convenience enum for the button positions.
 */
public enum DisplayButtonPosition {

	/**
	 * Each corner has its own bit (1, 2, 4, 8). SCREEN and FRONT share 0, so masks cannot tell
	 * them apart.
	 */
	NORTH_WEST(2), NORTH_EAST(1), SOUTH_WEST(8), SOUTH_EAST(4), SCREEN(0), FRONT(0);

	/**
	 * This single array is shared by all callers, so it must not be modified.
	 */
	public static final DisplayButtonPosition[] VALUES = DisplayButtonPosition.values();

	private final int mask;

	/**
	 * Constructor.
	 * 
	 * @param mask bit mask of the button
	 */
	private DisplayButtonPosition(int mask) {
		this.mask = mask;
	}

	/**
	 * Returns the mask value.
	 * 
	 * @return bit mask of the button
	 */
	public int getMask() {
		return mask;
	}

}
