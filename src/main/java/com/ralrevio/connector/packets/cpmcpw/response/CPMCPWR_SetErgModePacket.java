package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;

/**
 * The trainer's answer to TRAINER_SET_ERG_MODE.
 */
public class CPMCPWR_SetErgModePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetErgModePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetErgModePacket, value);
	}

	/**
	 * The op code, then the target power in watts (uint16).
	 */
	public static byte[] encodeRequest(int ergPower) {
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_ERG_MODE.getCode(), (byte) ergPower, (byte) (ergPower >> 8) };
	}
}
