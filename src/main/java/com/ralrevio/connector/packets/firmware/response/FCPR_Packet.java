package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

/**
 * A response of the firmware control point: byte 0 the op code answered, byte 1 the status, and
 * from byte 2 on the data of the response.
 */
public abstract class FCPR_Packet extends Packet {

	private final boolean successfull;

	protected FCPR_Packet(Packet.Type type, byte[] value) {
		super(type);
		successfull = value[1] == FCP_Packet.RESULT_SUCCESS;
	}

	public boolean successfull() {
		return successfull;
	}
}
