package com.ralrevio.connector.firmware;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * One firmware image for one side of a device's flash, and the code pointer that cuts it into the
 * firmware control point's transfer (see FCP_Packet): per block of BLOCK_SIZE bytes a
 * DATA_BLOCK_START, DATA_PACKETs and a DATA_BLOCK_END, then END_TRANSFER.
 */
public class WBFirmware {

	static final int BLOCK_SIZE = 256;
	private static final int PACKET_DATA_SIZE = 19;

	private enum Next {
		BLOCK_START, PACKET, BLOCK_END, END_TRANSFER, NOTHING
	}

	private final byte[] data;
	private final long baseAddress;
	private final boolean encrypted;

	private byte bootloadCommandVersion;
	private Next next;
	private int codePointer;
	private int blockStart;

	WBFirmware(byte[] data, long baseAddress, boolean encrypted) {
		this.data = data;
		this.baseAddress = baseAddress;
		this.encrypted = encrypted;
		resetCodePointer();
	}

	public void resetCodePointer() {
		codePointer = 0;
		blockStart = 0;
		next = data.length > 0 ? Next.BLOCK_START : Next.END_TRANSFER;
	}

	public boolean hasDataToSend() {
		return next != Next.NOTHING;
	}

	/**
	 * Writes the next command of the transfer (at most 20 bytes) and returns its op code.
	 */
	public byte encodeDataPacket(ByteBuffer buffer) {
		FCP_OpCode opCode;
		switch (next) {
		case BLOCK_START:
			opCode = FCP_OpCode.DATA_BLOCK_START;
			blockStart = codePointer;
			buffer.put(opCode.getCode());
			buffer.put(Encode.uint32_LE(blockStart)).put(Encode.uint16_LE(blockLength()));
			next = Next.PACKET;
			break;
		case PACKET:
			opCode = FCP_OpCode.DATA_PACKET;
			int length = Math.min(PACKET_DATA_SIZE, blockStart + blockLength() - codePointer);
			buffer.put(opCode.getCode()).put(data, codePointer, length);
			codePointer += length;
			if (codePointer == blockStart + blockLength()) {
				next = Next.BLOCK_END;
			}
			break;
		case BLOCK_END:
			opCode = FCP_OpCode.DATA_BLOCK_END;
			buffer.put(opCode.getCode());
			// Bootloaders from command version 1 on check each block.
			if (bootloadCommandVersion >= 1) {
				buffer.put(Encode.uint32_LE(crc32(blockStart, blockLength())));
			}
			next = codePointer < data.length ? Next.BLOCK_START : Next.END_TRANSFER;
			break;
		case END_TRANSFER:
			opCode = FCP_OpCode.END_TRANSFER;
			buffer.put(opCode.getCode());
			buffer.put(Encode.uint32_LE(data.length)).put(Encode.uint32_LE(crc32(0, data.length)));
			next = Next.NOTHING;
			break;
		default:
			throw new IllegalStateException("transfer already ended");
		}
		return opCode.getCode();
	}

	/**
	 * The part of the image sent so far, in percent.
	 */
	public int blockPercent() {
		return data.length > 0 ? (int) (100L * codePointer / data.length) : 100;
	}

	public void setBootloadCommandVersion(byte version) {
		bootloadCommandVersion = version;
	}

	/**
	 * The flash address the image is written to.
	 */
	public long ulBaseAddress() {
		return baseAddress;
	}

	public byte getEncryptedByte() {
		return (byte) (encrypted ? 1 : 0);
	}

	/**
	 * The whole image, for the third-generation transfer.
	 */
	public byte[] getData() {
		return data;
	}

	private int blockLength() {
		return Math.min(BLOCK_SIZE, data.length - blockStart);
	}

	private long crc32(int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);
		return crc.getValue();
	}
}
