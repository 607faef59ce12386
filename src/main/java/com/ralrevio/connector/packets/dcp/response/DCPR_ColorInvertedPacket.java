/*
 * Decodes whether the display is inverted from a get or set answer, both mapped here by
 * DCP_Packet, and builds the two request commands.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet.DCP_OpCode;

/**
 * Whether the display shows light on dark (one byte, 1 inverted).
 */
public class DCPR_ColorInvertedPacket extends DCPR_Packet {

	private final boolean inverted;

	public DCPR_ColorInvertedPacket(byte[] value) {
		super(Packet.Type.DCPR_ColorInvertedPacket, value);
		// Any nonzero byte 2 counts as inverted, though the set request below only sends 0 or 1.
		inverted = value[2] != 0;
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_COLOR_INVERTED.getCode() };
	}

	public static byte[] encodeSetRequest(boolean isInverted) {
		return new byte[] { DCP_OpCode.SET_COLOR_INVERTED.getCode(), (byte) (isInverted ? 1 : 0) };
	}

	public boolean isInverted() {
		return inverted;
	}
}
