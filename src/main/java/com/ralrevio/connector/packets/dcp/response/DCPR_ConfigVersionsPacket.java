/*
 * Decodes the configuration versions from every byte after the op code and status, and builds the
 * one-byte request that asks for them.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet.DCP_OpCode;

/**
 * The display configuration versions the display can read, one byte each.
 */
public class DCPR_ConfigVersionsPacket extends DCPR_Packet {

	private final int[] versions;

	public DCPR_ConfigVersionsPacket(byte[] value) {
		super(Packet.Type.DCPR_ConfigVersionsPacket, value);
		// For example, a 5-byte value 01 01 03 04 05 gives versions 3, 4, 5, and a 2-byte value
		// gives an empty array. A 1-byte value makes a negative size and throws, which
		// PacketFactory turns into null.
		versions = new int[value.length - 2];
		for (int i = 0; i < versions.length; i++) {
			versions[i] = Decode.uint8(value[i + 2]);
		}
	}

	public static byte[] encodeRequest() {
		return new byte[] { DCP_OpCode.GET_CONFIG_VERSIONS.getCode() };
	}

	public int[] getVersions() {
		// This returns the internal array itself, so a caller's changes to it show in this packet.
		return versions;
	}
}
