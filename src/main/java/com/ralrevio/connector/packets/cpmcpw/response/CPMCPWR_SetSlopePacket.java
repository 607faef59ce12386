package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;
import com.ralrevio.connector.util.WFUtility;

/**
 * The trainer's answer to SET_SLOPE.
 */
public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetSlopePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetSlopePacket, value);
	}

	/**
	 * The op code, the key (uint16), then the slope in units of 1/1000 (sint16).
	 */
	public static byte[] encodeRequest(float slope, int key) {
		int units = WFUtility.USHORT((int) (slope * 1000.0f));
		return new byte[] { CPMCPW_OpCode.SET_SLOPE.getCode(), (byte) key, (byte) (key >> 8), (byte) units, (byte) (units >> 8) };
	}
}
