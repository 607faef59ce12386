package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;

/**
 * The trainer's answer to READ_DEVICE_INFO: the device information it keeps.
 */
public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {

	public CPMCPWR_ReadDeviceInfoPacket(byte[] value) {
		super(Packet.Type.CPMCPWR_ReadDeviceInfoPacket, value);
	}

	/**
	 * The op code, then the key (uint16).
	 */
	public static byte[] encodeRequest(int key) {
		return new byte[] { CPMCPW_OpCode.READ_DEVICE_INFO.getCode(), (byte) key, (byte) (key >> 8) };
	}
}
