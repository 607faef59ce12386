package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The display's answer to END_TRANSFER: successful when the CRC matched the data received and the
 * configuration was stored.
 */
public class DTCPR_EndTransferPacket extends DTCPR_Packet {

	public DTCPR_EndTransferPacket(byte[] value) {
		super(Packet.Type.DTCPR_EndTransferPacket, value);
	}
}
