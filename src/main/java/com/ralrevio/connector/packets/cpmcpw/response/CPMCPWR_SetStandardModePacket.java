package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;

/**
 * The trainer's answer to TRAINER_SET_STANDARD_MODE.
 */
public class CPMCPWR_SetStandardModePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetStandardModePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetStandardModePacket, value);
	}

	/**
	 * The op code, then the level (one byte).
	 */
	public static byte[] encodeRequest(int level) {
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_STANDARD_MODE.getCode(), (byte) level };
	}
}
