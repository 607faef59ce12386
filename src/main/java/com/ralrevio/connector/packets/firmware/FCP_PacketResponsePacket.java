/*
 * Wraps the device's acknowledgement of the block commands; only its status byte is read, and
 * FCPR_Packet compares it with RESULT_SUCCESS.
 */
package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

/**
 * The device's acknowledgement of one DATA_BLOCK_START, DATA_PACKET or DATA_BLOCK_END.
 */
public class FCP_PacketResponsePacket extends FCPR_Packet {

	public FCP_PacketResponsePacket(byte[] value) {
		super(Packet.Type.FCP_PacketResponsePacket, value);
	}

	@Override
	public String toString() {
		return "FCP_PacketResponsePacket [successfull()=" + successfull() + "]";
	}
}
