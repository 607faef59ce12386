package com.belvavia.utils;

public class MathUtil {

	/**
	 * Rounds to two decimals for display, e.g. 12.346 gives 12.35.
	 */
	public static double round(double value) {
		return Math.round(value * 100d) / 100d;
	}
}
