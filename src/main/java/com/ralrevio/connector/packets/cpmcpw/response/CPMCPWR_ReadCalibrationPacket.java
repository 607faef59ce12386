package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;

/**
 * The trainer's answer to READ_CALIBRATION: its calibration values.
 */
public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo {

	public CPMCPWR_ReadCalibrationPacket(byte[] value) {
		super(Packet.Type.CPMCPWR_ReadCalibrationPacket, value);
	}

	/**
	 * The op code, then the key (uint16).
	 */
	public static byte[] encodeRequest(int key) {
		return new byte[] { CPMCPW_OpCode.READ_CALIBRATION.getCode(), (byte) key, (byte) (key >> 8) };
	}
}
