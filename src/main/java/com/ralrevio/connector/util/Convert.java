/*
 * Static helpers that format bytes as uppercase hex and assemble unsigned little-endian integers
 * from one to four bytes.
 */
package com.ralrevio.connector.util;

public class Convert {
	public static String byteToHexString(byte value) {
		return String.format("%02X", value);
	}

	/**
	 * Every byte is followed by a comma, including the last: {0x0A, 0xFF} gives "0A,FF,", and a
	 * null array gives "null".
	 */
	public static String bytesToHexString(byte[] values) {
		if (values != null) {
			StringBuilder builder = new StringBuilder();
			for (byte value : values) {
				builder.append(byteToHexString(value));
				builder.append(",");
			}
			return builder.toString();
		} else {
			return "null";
		}
	}

	public static int decode1Byte(byte value) {
		return (value & 0xFF);
	}

	/**
	 * The first argument is the low byte: (0x34, 0x12) gives 0x1234 = 4660.
	 */
	public static int decode2Bytes(byte value0, byte value1) {
		return ((value0 & 0xFF) << 0) | ((value1 & 0xFF) << 8);
	}

	public static long decode3Bytes(byte value0, byte value1, byte value2) {
		return ((value0 & 0x0000000FFL) << 0) | ((value1 & 0x0000000FFL) << 8) | ((value2 & 0x0000000FFL) << 16);
	}

	/**
	 * Long masks keep the result non-negative: four 0xFF bytes give 4294967295.
	 */
	public static long decode4Bytes(byte value0, byte value1, byte value2, byte value3) {
		return ((value0 & 0x0000000FFL) << 0) | ((value1 & 0x0000000FFL) << 8) | ((value2 & 0x0000000FFL) << 16)
				| ((value3 & 0x0000000FFL) << 24);
	}
}
