/*
 * Holds whether the display sleeps on disconnect, read from byte 2 of its response, and builds the
 * command that sets it.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet.DCP_OpCode;

/**
 * Whether the display sleeps when the app disconnects (one byte, 1 sleeps).
 */
public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {

	private final boolean sleepOnDisconnect;

	public DCPR_SleepOnDisconnectPacket(byte[] value) {
		super(Packet.Type.DCPR_SleepOnDisconnectPacket, value);
		// Any nonzero byte reads as true, not only 1.
		sleepOnDisconnect = value[2] != 0;
	}

	public static byte[] encodeRequest(boolean sleepOnDisconnect) {
		return new byte[] { DCP_OpCode.SET_SLEEP_ON_DISCONNECT.getCode(), (byte) (sleepOnDisconnect ? 1 : 0) };
	}

	public boolean isSleepOnDisconnect() {
		return sleepOnDisconnect;
	}
}
