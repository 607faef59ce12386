package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to TRAINER_TEST_OP (its optical sensor test).
 */
public class CPMCPWR_TestOpPacket extends CPMCPWR_Packet {

	public CPMCPWR_TestOpPacket(byte[] value) {
		super(Packet.Type.CPMCPWR_TestOpPacket, value);
	}
}
