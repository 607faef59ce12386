package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet.DCP_OpCode;

/**
 * The display's acknowledgement of an auto page scroll delay.
 */
public class DCPR_AutoPageScrollPacket extends DCPR_Packet {

	public DCPR_AutoPageScrollPacket(byte[] value) {
		super(Packet.Type.DCPR_AutoPageScrollPacket, value);
	}

	/**
	 * The display moves to its next page every duration_s seconds (uint16, little-endian); 0
	 * stops it.
	 */
	public static byte[] encodeRequest(int duration_s) {
		byte[] duration = Encode.uint16_LE(duration_s);
		return new byte[] { DCP_OpCode.SET_AUTO_PAGE_SCROLL.getCode(), duration[0], duration[1] };
	}
}
