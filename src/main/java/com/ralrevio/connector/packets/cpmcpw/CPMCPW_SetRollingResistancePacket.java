package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Convert;

/**
 * A rolling resistance set on the trainer (TRAINER_SET_CRR with its Crr argument), indicated by
 * the trainer in the command's own form.
 */
public class CPMCPW_SetRollingResistancePacket extends Packet {

	private final byte[] value;

	public CPMCPW_SetRollingResistancePacket(byte[] value) {
		super(Packet.Type.CPMCPW_SetRollingResistancePacket);
		this.value = value;
	}

	@Override
	public String toString() {
		return getType() + " [value=" + Convert.bytesToHexString(value) + "]";
	}
}
