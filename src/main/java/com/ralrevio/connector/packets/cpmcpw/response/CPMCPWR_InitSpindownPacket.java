package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

/**
 * The trainer's answer to TRAINER_INIT_SPINDOWN: success means the spindown has begun.
 */
public class CPMCPWR_InitSpindownPacket extends CPMCPWR_Packet {

	public CPMCPWR_InitSpindownPacket(byte[] value) {
		super(Packet.Type.CPMCPWR_InitSpindownPacket, value);
	}
}
