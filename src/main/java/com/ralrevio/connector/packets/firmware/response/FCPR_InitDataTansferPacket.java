/*
 * Decodes the reply to a data-transfer start command. The base class takes the raw bytes, then
 * byte 2 gives encryption support and byte 3 a bootloader command version. Each value has a
 * companion Known flag, which is false when the reply is too short, so callers must check the flag
 * before trusting the value.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class FCPR_InitDataTansferPacket extends FCPR_Packet {

	private static final Logger logger = new Logger(FCPR_InitDataTansferPacket.class);

	private final boolean supportsEncryption;
	private final boolean supportsEncryptionKnown;
	private final byte bootloaderCommandVersion;
	private final boolean bootloaderCommandVersionKnown;

	public FCPR_InitDataTansferPacket(byte[] value) {
		super(Packet.Type.FCPR_InitDataTansferPacket, value);

		// Java bytes are signed, so only values 1 to 127 count as support.
		if (value.length > 2) {
			supportsEncryption = value[2] > 0;
			supportsEncryptionKnown = true;
		} else {
			logger.e("construct failed to decode supportsEncryption");
			// A short reply defaults to true, so isSupportsEncryption alone cannot tell a decoded
			// true from a missing byte.
			supportsEncryption = true;
			supportsEncryptionKnown = false;
		}

		if (value.length > 3) {
			bootloaderCommandVersion = value[3];
			bootloaderCommandVersionKnown = true;
		} else {
			logger.e("construct failed to decode bootloaderCommandVersion");
			// A missing byte yields 0, which isBootloaderCommandVersionKnown separates from a
			// decoded version 0.
			bootloaderCommandVersion = 0;
			bootloaderCommandVersionKnown = false;
		}
	}

	public boolean isSupportsEncryption() {
		return supportsEncryption;
	}

	public byte getBootloaderCommandVersion() {
		return bootloaderCommandVersion;
	}

	public boolean isSupportsEncryptionKnown() {
		return supportsEncryptionKnown;
	}

	public boolean isBootloaderCommandVersionKnown() {
		return bootloaderCommandVersionKnown;
	}

	@Override
	public String toString() {
		return "FCPR_InitDataTansferPacket [supportsEncryption=" + supportsEncryption
				+ ", bootloaderCommandVersion=" + bootloaderCommandVersion + ", successfull()=" + successfull() + "]";
	}

}
