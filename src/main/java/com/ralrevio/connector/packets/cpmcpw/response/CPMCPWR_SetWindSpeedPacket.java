package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;
import com.ralrevio.connector.util.WFUtility;

/**
 * The trainer's answer to TRAINER_SET_WIND_SPEED.
 */
public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {

	public CPMCPWR_SetWindSpeedPacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetWindSpeedPacket, value);
	}

	/**
	 * The op code, then the wind speed in units of 1/1000 m/s (sint16; negative is a tail wind).
	 */
	public static byte[] encodeRequest(float windSpeed) {
		int units = WFUtility.USHORT((int) (windSpeed * 1000.0f));
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_WIND_SPEED.getCode(), (byte) units, (byte) (units >> 8) };
	}
}
