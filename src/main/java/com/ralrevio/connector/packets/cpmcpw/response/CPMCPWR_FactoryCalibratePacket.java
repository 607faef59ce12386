package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to FACTORY_CALIBRATE: the strain ticks measured (uint16).
 */
public class CPMCPWR_FactoryCalibratePacket extends CPMCPWR_Packet {

	public CPMCPWR_FactoryCalibratePacket(byte[] value) {
		super(Packet.Type.CPMCPWR_FactoryCalibratePacket, value);
	}

	public int getStrainTicks() {
		return Decode.uint16(value[3], value[4]);
	}
}
