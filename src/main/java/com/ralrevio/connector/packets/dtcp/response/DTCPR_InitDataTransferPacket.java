package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The display's answer to INIT_DATA_TRANSFER: successful when it is ready for the data packets.
 */
public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {

	public DTCPR_InitDataTransferPacket(byte[] value) {
		super(Packet.Type.DTCPR_InitDataTransferPacket, value);
	}
}
