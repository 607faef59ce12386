package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.Convert;

/**
 * A response of the trainer's control point: byte 0 CPMCPW_Packet.RESPONSE, byte 1 the op code
 * answered, byte 2 the status, and from byte 3 on the values read.
 */
public abstract class CPMCPWR_Packet extends Packet {

	protected final byte[] value;

	protected CPMCPWR_Packet(Packet.Type type, byte[] value) {
		super(type);
		this.value = value;
	}

	public boolean success() {
		return value[2] == CPMCPW_Packet.RESULT_SUCCESS;
	}

	@Override
	public String toString() {
		return getType() + " [value=" + Convert.bytesToHexString(value) + ", success()=" + success() + "]";
	}
}
