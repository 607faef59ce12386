/*
 * Wraps a response whose byte 1 is TRAINER_SET_RESISTANCE_MODE; it adds no fields, so only its
 * status is read.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to TRAINER_SET_RESISTANCE_MODE.
 */
public class CPMCPWR_SetResistanceModePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetResistanceModePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetResistanceModePacket, value);
	}
}
