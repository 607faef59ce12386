package com.ralrevio.connector.packets;

import com.ralrevio.connector.util.Convert;

/**
 * Opaque firmware debug data, notified on characteristic 0xE004 (FIRMWARE_DEBUG).
 */
public class FD_Packet extends Packet {

	private final byte[] data;

	public FD_Packet(byte[] data) {
		super(Packet.Type.FD_Packet);
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "FD_Packet [data=" + Convert.bytesToHexString(data) + "]";
	}
}
