/*
 * Wraps a response whose byte 1 is ASSIGN_DEVICE_INFO; it adds no fields, so only its status is
 * read.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to ASSIGN_DEVICE_INFO.
 */
public class CPMCPWR_AssignDeviceInfoPacket extends CPMCPWR_Packet {

	public CPMCPWR_AssignDeviceInfoPacket(byte[] value) {
		super(Packet.Type.CPMCPWR_AssignDeviceInfoPacket, value);
	}
}
