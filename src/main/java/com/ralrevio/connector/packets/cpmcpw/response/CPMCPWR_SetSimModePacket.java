/*
 * Wraps a response whose byte 1 is TRAINER_SET_SIM_MODE; it adds nothing beyond the status in byte
 * 2.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to TRAINER_SET_SIM_MODE.
 */
public class CPMCPWR_SetSimModePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetSimModePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetSimModePacket, value);
	}
}
