package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The display's answer to one CONFIG_HASH chunk: successful when the chunk matches the hash of the
 * configuration it holds.
 */
public class DTCPR_ConfigHashPacket extends DTCPR_Packet {

	public DTCPR_ConfigHashPacket(byte[] value) {
		super(Packet.Type.DTCPR_ConfigHashPacket, value);
	}
}
