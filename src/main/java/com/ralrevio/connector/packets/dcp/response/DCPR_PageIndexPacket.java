/*
 * Reads the page index from a display control point response, and builds commands that ask for the
 * page, switch to a page, or switch to it for a set time.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet.DCP_OpCode;

/**
 * The page the display shows (one byte).
 */
public class DCPR_PageIndexPacket extends DCPR_Packet {

	private final int pageIndex;

	public DCPR_PageIndexPacket(byte[] value) {
		super(Packet.Type.DCPR_PageIndexPacket, value);
		// The page is the first byte after the op code and the status.
		pageIndex = Decode.uint8(value[2]);
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_PAGE.getCode() };
	}

	public static byte[] encodeSetRequest(int pageIndex) {
		// The cast keeps only the low eight bits, so an index of 256 goes out as 0.
		return new byte[] { DCP_OpCode.SET_PAGE.getCode(), (byte) pageIndex };
	}

	/**
	 * Shows the page for timeout_s seconds (uint16, little-endian), then the page shown before.
	 */
	public static byte[] encodeSetRequest(int pageIndex, int timeout_s) {
		byte[] timeout = Encode.uint16_LE(timeout_s);
		return new byte[] { DCP_OpCode.SET_PAGE_TIMEOUT.getCode(), (byte) pageIndex, timeout[0], timeout[1] };
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
