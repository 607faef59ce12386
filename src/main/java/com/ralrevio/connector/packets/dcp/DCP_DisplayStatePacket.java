package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.packets.Packet;

/**
 * The display's own report of what it shows: DISPLAY_STATE, the page index, and a mask of the
 * buttons held down (DisplayButtonPosition masks).
 */
public class DCP_DisplayStatePacket extends Packet {

	private final int pageIndex;
	private final int buttonMask;

	public DCP_DisplayStatePacket(byte[] value) {
		super(Packet.Type.DCP_DisplayStatePacket);
		pageIndex = Decode.uint8(value[1]);
		buttonMask = Decode.uint8(value[2]);
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public boolean isButtonPressed(DisplayButtonPosition pos) {
		return (buttonMask & pos.getMask()) != 0;
	}

	@Override
	public String toString() {
		return "DCP_DisplayStatePacket [pageIndex=" + pageIndex + ", buttonMask=" + buttonMask + "]";
	}
}
