package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EnableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;

/**
 * The firmware control point (characteristic 0xE002). The app writes a command: its op code, then
 * its arguments. The device answers every command but REBOOT with an indication of the op code, a
 * status byte (RESULT_SUCCESS or an error) and, for some, data from byte 2 on.
 * <ul>
 * <li>READ_DEVICE_INFO, key 0xFCEE: product id (2), vendor id, hardware version, model number (2),
 * capabilities (2), bootloader version (4), platform (optional; 3 = third generation).</li>
 * <li>ENABLE_DEBUG, DISABLE_DEBUG: start or stop the debug data on 0xE004.</li>
 * <li>INIT_DATA_TRANSFER base address (4, LE), encrypted flag, device info (8, optional): the
 * bootloader gets ready to take an image for the side at that address; it answers whether it takes
 * encrypted images and its command version.</li>
 * <li>DATA_BLOCK_START offset in the image (4, LE), length (2, LE); DATA_PACKET up to 19 bytes of
 * the block; DATA_BLOCK_END, with the block's CRC-32 (4, LE) from command version 1 on. Each is
 * acknowledged on its own, and the next is sent on the acknowledgement.</li>
 * <li>END_TRANSFER image length (4, LE), image CRC-32 (4, LE): successful when the image taken is
 * whole.</li>
 * <li>REBOOT: the device restarts, from the new image when one was taken whole. A third-generation
 * device given the argument 1 restarts into its DFU bootloader.</li>
 * </ul>
 */
public class FCP_Packet {

	public static final byte RESULT_SUCCESS = 0x01;

	public enum FCP_OpCode {
		READ_DEVICE_INFO(0x01),
		ENABLE_DEBUG(0x02),
		DISABLE_DEBUG(0x03),
		INIT_DATA_TRANSFER(0x04),
		DATA_BLOCK_START(0x05),
		DATA_PACKET(0x06),
		DATA_BLOCK_END(0x07),
		END_TRANSFER(0x08),
		REBOOT(0x09);

		private final byte code;

		FCP_OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Null for an unknown code.
		 */
		public static FCP_OpCode fromCode(byte code) {
			for (FCP_OpCode opCode : values()) {
				if (opCode.code == code) {
					return opCode;
				}
			}
			return null;
		}
	}

	/**
	 * The response packet for an indication of the firmware control point, or null.
	 */
	public static Packet create(byte[] value) {
		FCP_OpCode opCode = FCP_OpCode.fromCode(value[0]);
		if (opCode == null) {
			return null;
		}
		switch (opCode) {
		case READ_DEVICE_INFO:
			return new FCPR_ReadDeviceInfoPacket(value);
		case ENABLE_DEBUG:
			return new FCPR_EnableDebugPacket(value);
		case DISABLE_DEBUG:
			return new FCPR_DisableDebugPacket(value);
		case INIT_DATA_TRANSFER:
			return new FCPR_InitDataTansferPacket(value);
		case DATA_BLOCK_START:
		case DATA_PACKET:
		case DATA_BLOCK_END:
			return new FCP_PacketResponsePacket(value);
		case END_TRANSFER:
			return new FCPR_EndTransferPacket(value);
		default:
			return null;
		}
	}
}
