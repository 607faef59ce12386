package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;
import com.ralrevio.connector.util.WFUtility;

/**
 * The trainer's answer to TRAINER_SET_WHEEL_CIRCUMFERENCE.
 */
public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetWheelCircumferencePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_SetWheelCircumferencePacket, value);
	}

	/**
	 * The op code, then the circumference in units of 0.1 mm (uint16).
	 */
	public static byte[] encodeRequest(float wheelCircumference) {
		int units = WFUtility.USHORT((int) (wheelCircumference * 10.0f));
		return new byte[] { CPMCPW_OpCode.TRAINER_SET_WHEEL_CIRCUMFERENCE.getCode(), (byte) units, (byte) (units >> 8) };
	}
}
