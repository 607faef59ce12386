package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;
import com.ralrevio.connector.util.WFUtility;

/**
 * The trainer's answer to TRAINER_SET_WIND_RESISTANCE.
 */
public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetWindResistancePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetWindResistancePacket, value);
	}

	/**
	 * The op code, then the wind resistance in units of 1/1000 kg/m (uint16).
	 */
	public static byte[] encodeRequest(float windResistance) {
		int units = WFUtility.USHORT((int) (windResistance * 1000.0f));
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_WIND_RESISTANCE.getCode(), (byte) units, (byte) (units >> 8) };
	}
}
