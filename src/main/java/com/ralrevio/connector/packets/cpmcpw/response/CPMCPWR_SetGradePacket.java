/*
 * Wraps a response whose byte 1 is TRAINER_SET_GRADE; it adds nothing beyond the status in byte 2.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to TRAINER_SET_GRADE.
 */
public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetGradePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetGradePacket, value);
	}
}
