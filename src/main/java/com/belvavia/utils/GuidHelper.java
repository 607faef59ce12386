/*
 * Gives a fresh random version 4 UUID as 36-character hyphenated text.
 */
package com.belvavia.utils;

import java.util.UUID;

public class GuidHelper {

	public static String newGuid() {
		return UUID.randomUUID().toString();
	}
}
