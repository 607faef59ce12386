package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

import java.nio.charset.Charset;

/**
 * The Firmware Revision String (characteristic 0x2A26), for example "1.2.3A". A trailing A or B
 * names the side of the flash the running firmware was loaded from; without one the side is
 * UNKNOWN.
 */
public class FirmwareRevisionPacket extends Packet {

	private final String firmwareRevisionNumber;

	public FirmwareRevisionPacket(byte[] value) {
		super(Packet.Type.FirmwareRevisionPacket);
		this.firmwareRevisionNumber = new String(value, Charset.forName("UTF-8")).trim();
	}

	public String getFirmwareRevisionNumber() {
		return firmwareRevisionNumber;
	}

	public FirmwareLocation getCurrentFirmwareLocation() {
		if (firmwareRevisionNumber.toUpperCase().endsWith("A")) {
			return FirmwareLocation.A_SIDE;
		} else if (firmwareRevisionNumber.toUpperCase().endsWith("B")) {
			return FirmwareLocation.B_SIDE;
		} else {
			return FirmwareLocation.UNKNOWN;
		}
	}

	@Override
	public String toString() {
		return "FirmwareRevisionPacket [firmwareRevisionNumber=" + firmwareRevisionNumber + "]";
	}
}
