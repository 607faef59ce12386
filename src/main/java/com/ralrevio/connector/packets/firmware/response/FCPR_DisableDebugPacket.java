/*
 * Wraps the device's reply to a disable-debug command as a typed packet; its text form reports
 * only the inherited successfull() result.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

public class FCPR_DisableDebugPacket extends FCPR_Packet {

	public FCPR_DisableDebugPacket(byte[] value) {
		super(Packet.Type.FCPR_DisableDebugPacket, value);
	}

	@Override
	public String toString() {
		return "FCPR_DisableDebugPacket [successfull()=" + successfull() + "]";
	}

}
