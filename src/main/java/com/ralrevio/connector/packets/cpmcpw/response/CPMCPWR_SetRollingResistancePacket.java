/*
 * Wraps a response whose byte 1 is TRAINER_SET_CRR; it adds no fields, so only its status is read.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to TRAINER_SET_CRR.
 */
public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetRollingResistancePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetRollingResistancePacket, value);
	}
}
