/*
 * Wraps a response whose byte 1 is SET_TEMP_SLOPE; it adds nothing beyond the status in byte 2.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to SET_TEMP_SLOPE.
 */
public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetTempSlopePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetTempSlopePacket, value);
	}
}
