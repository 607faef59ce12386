package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Convert;

/**
 * A grade set on the trainer (TRAINER_SET_GRADE with its grade argument), indicated by the
 * trainer in the command's own form.
 */
public class CPMCPW_SetGradePacket extends Packet {

	private final byte[] value;

	public CPMCPW_SetGradePacket(byte[] value) {
		super(Packet.Type.CPMCPW_SetGradePacket);
		this.value = value;
	}

	@Override
	public String toString() {
		return getType() + " [value=" + Convert.bytesToHexString(value) + "]";
	}
}
