package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to READ_TEMPERATURE: its temperature in degrees C (sint16).
 */
public class CPMCPWR_ReadTemperaturePacket extends CPMCPWR_Packet {

	public CPMCPWR_ReadTemperaturePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_ReadTemperaturePacket, value);
	}

	public int getTemperature() {
		return Decode.sint16(value[3], value[4]);
	}
}
