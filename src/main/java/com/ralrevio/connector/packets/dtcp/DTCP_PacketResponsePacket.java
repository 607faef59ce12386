package com.ralrevio.connector.packets.dtcp;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

/**
 * The display's acknowledgement of one DATA_PACKET of a transfer.
 */
public class DTCP_PacketResponsePacket extends DTCPR_Packet {

	public DTCP_PacketResponsePacket(byte[] value) {
		super(Packet.Type.DTCP_PacketResponsePacket, value);
	}
}
