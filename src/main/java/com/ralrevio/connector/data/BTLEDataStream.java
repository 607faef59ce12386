package com.ralrevio.connector.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums of a data stream sent to a device: the hash that tells whether the device already
 * holds the data, and the CRC that ends a transfer.
 */
public class BTLEDataStream {

	/**
	 * The MD5 digest of the data: 16 bytes, one CONFIG_HASH packet's worth.
	 */
	public static byte[] computeHash(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	/**
	 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR)
	 * of the data, in the low 16 bits.
	 */
	public static int computeCRC16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}
}
