package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.util.Convert;

/**
 * A response of the display control point: byte 0 the op code answered, byte 1 the status, and
 * from byte 2 on the display's current value.
 */
public abstract class DCPR_Packet extends Packet {

	private final byte[] value;

	protected DCPR_Packet(Packet.Type type, byte[] value) {
		super(type);
		this.value = value;
	}

	public boolean successfull() {
		return value[1] == DCP_Packet.RESULT_SUCCESS;
	}

	@Override
	public String toString() {
		return getType() + " [value=" + Convert.bytesToHexString(value) + ", successfull()=" + successfull() + "]";
	}
}
