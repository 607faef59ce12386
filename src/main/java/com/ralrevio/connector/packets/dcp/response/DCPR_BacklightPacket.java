/*
 * Decodes the display's answer to a backlight get or set, which DCP_Packet maps to this class for
 * both op codes, and builds the two request commands.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet.DCP_OpCode;

/**
 * The backlight brightness in percent (one byte).
 */
public class DCPR_BacklightPacket extends DCPR_Packet {

	/**
	 * This is read from byte 2, after the op code and status, as an unsigned byte, so 0xFF gives
	 * 255 rather than -1.
	 */
	private final int backlightPercent;

	public DCPR_BacklightPacket(byte[] value) {
		super(Packet.Type.DCPR_BacklightPacket, value);
		backlightPercent = Decode.uint8(value[2]);
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_BACKLIGHT.getCode() };
	}

	/**
	 * The percent is cast to one byte with no range check. For example, 150 is sent as 0x96, while
	 * 300 wraps to 0x2C (44).
	 */
	public static byte[] encodeSetRequest(int backlightPercent) {
		return new byte[] { DCP_OpCode.SET_BACKLIGHT.getCode(), (byte) backlightPercent };
	}

	public int getBacklightPercent() {
		return backlightPercent;
	}
}
