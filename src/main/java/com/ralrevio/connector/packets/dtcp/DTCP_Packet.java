package com.ralrevio.connector.packets.dtcp;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;

/**
 * The display's data transfer control point (characteristic 0xE007). The app writes a command:
 * its op code, then its arguments. The display answers CONFIG_HASH, INIT_DATA_TRANSFER,
 * DATA_PACKET and END_TRANSFER with an indication of the op code and a status byte
 * (RESULT_SUCCESS or an error); ELEMENTS_UPDATE and CONFIG_DELETE get no answer.
 */
public class DTCP_Packet {

	public static final byte RESULT_SUCCESS = 0x01;

	public enum DTCP_OpCode {
		NULL(0x00),
		CONFIG_HASH(0x01),
		INIT_DATA_TRANSFER(0x02),
		DATA_PACKET(0x03),
		END_TRANSFER(0x04),
		ELEMENTS_UPDATE(0x05),
		CONFIG_DELETE(0x06);

		private final byte code;

		DTCP_OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Null for an unknown code.
		 */
		public static DTCP_OpCode fromCode(byte code) {
			for (DTCP_OpCode opCode : values()) {
				if (opCode.code == code) {
					return opCode;
				}
			}
			return null;
		}
	}

	/**
	 * The response packet for an indication of the data transfer control point, or null.
	 */
	public static Packet create(byte[] value) {
		DTCP_OpCode opCode = DTCP_OpCode.fromCode(value[0]);
		if (opCode == null) {
			return null;
		}
		switch (opCode) {
		case CONFIG_HASH:
			return new DTCPR_ConfigHashPacket(value);
		case INIT_DATA_TRANSFER:
			return new DTCPR_InitDataTransferPacket(value);
		case DATA_PACKET:
			return new DTCP_PacketResponsePacket(value);
		case END_TRANSFER:
			return new DTCPR_EndTransferPacket(value);
		default:
			return null;
		}
	}
}
