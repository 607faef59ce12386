/*
 * Turns the serial number characteristic's bytes into a UTF-8 string, with leading and trailing
 * spaces and control characters such as NUL cut off by trim.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.packets.Packet;

import java.nio.charset.Charset;

/**
 * The Serial Number String (characteristic 0x2A25).
 */
public class SerialNumberPacket extends Packet {

	private final String serialNumber;

	public SerialNumberPacket(byte[] value) {
		super(Packet.Type.SerialNumberPacket);
		this.serialNumber = new String(value, Charset.forName("UTF-8")).trim();
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public String toString() {
		return "SerialNumberPacket [serialNumber=" + serialNumber + "]";
	}
}
