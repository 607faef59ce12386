package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

/**
 * A response of the data transfer control point: byte 0 the op code answered, byte 1 the status.
 */
public abstract class DTCPR_Packet extends Packet {

	private final boolean successful;

	protected DTCPR_Packet(Packet.Type type, byte[] value) {
		super(type);
		successful = value[1] == DTCP_Packet.RESULT_SUCCESS;
	}

	public boolean successful() {
		return successful;
	}

	@Override
	public String toString() {
		return getType() + " [successful()=" + successful + "]";
	}
}
