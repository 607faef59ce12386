package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Convert;

/**
 * A notification of a third-generation device's DFU control point (NORDIC_DFU_CONTROL_POINT), see
 * Gen3Helper: a RESPONSE (0x10) to a command, with the command's op code and a status byte, or a
 * RECEIPT (0x11) of the image bytes taken so far (4, LE).
 */
public class DFU_Packet extends Packet {

	public static final byte RESPONSE = 0x10;
	public static final byte RECEIPT = 0x11;
	public static final byte RESULT_SUCCESS = 0x01;

	private final byte[] value;

	public DFU_Packet(byte[] value) {
		super(Packet.Type.DFU_Packet);
		this.value = value;
	}

	public boolean isReceipt() {
		return value[0] == RECEIPT;
	}

	/**
	 * The op code a RESPONSE answers.
	 */
	public byte getRequestOpCode() {
		return value[1];
	}

	public boolean successfull() {
		return value[2] == RESULT_SUCCESS;
	}

	/**
	 * The image bytes a RECEIPT counts.
	 */
	public long getBytesReceived() {
		return Convert.decode4Bytes(value[1], value[2], value[3], value[4]);
	}

	@Override
	public String toString() {
		return "DFU_Packet [value=" + Convert.bytesToHexString(value) + "]";
	}
}
