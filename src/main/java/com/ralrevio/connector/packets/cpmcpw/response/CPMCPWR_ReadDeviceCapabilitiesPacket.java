package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;

/**
 * The trainer's answer to READ_DEVICE_CAPABILITIES: its capability bits (uint16).
 */
public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet {

	public CPMCPWR_ReadDeviceCapabilitiesPacket(byte[] value) {
		super(Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket, value);
	}

	/**
	 * The op code, then the key (uint16).
	 */
	public static byte[] encodeRequest(int key) {
		return new byte[] { CPMCPW_OpCode.READ_DEVICE_CAPABILITIES.getCode(), (byte) key, (byte) (key >> 8) };
	}

	public int getDeviceCapabilities() {
		return Decode.uint16(value[3], value[4]);
	}
}
