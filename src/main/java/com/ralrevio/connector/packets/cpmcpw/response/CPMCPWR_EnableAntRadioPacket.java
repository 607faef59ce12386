/*
 * Wraps a response whose byte 1 is ENABLE_ANT_RADIO; it adds nothing beyond the status in byte 2.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to ENABLE_ANT_RADIO.
 */
public class CPMCPWR_EnableAntRadioPacket extends CPMCPWR_Packet {

	public CPMCPWR_EnableAntRadioPacket(byte[] value) {
		super(Packet.Type.CPMCPWR_EnableAntRadioPacket, value);
	}
}
