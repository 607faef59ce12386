/*
 * Wraps the device's reply to an enable-debug command by handing the raw bytes to the shared
 * response base, and prints its successfull() flag.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

public class FCPR_EnableDebugPacket extends FCPR_Packet {

	public FCPR_EnableDebugPacket(byte[] value) {
		super(Packet.Type.FCPR_EnableDebugPacket, value);
	}

	@Override
	public String toString() {
		return "FCPR_EnableDebugPacket [successfull()=" + successfull() + "]";
	}

}
