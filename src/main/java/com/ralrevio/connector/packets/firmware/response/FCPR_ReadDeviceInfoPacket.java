/*
 * Decodes the reply to a device-info request into fixed-size fields, and builds the matching
 * request bytes. The constructor reads bytes 2 through 13 in order when the base reports success
 * and the reply has at least 14 bytes; otherwise it sets every field to zero. Multi-byte fields
 * are kept as raw byte arrays in wire order, and callers read them one byte at a time through
 * indexed getters.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

import java.util.Arrays;

public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {

	private final byte[] productId = new byte[2];
	private final byte vendorId;
	private final byte hardwareVersion;
	private final byte[] modelNumber = new byte[2];
	private final byte[] deviceCapabilities = new byte[2];
	private final byte[] bootloaderVersion = new byte[4];
	private final byte wahooBluePlatform;

	public FCPR_ReadDeviceInfoPacket(byte[] value) {
		super(Packet.Type.FCPR_ReadDeviceInfoPacket, value);

		// The test length > 13 guarantees index 13 exists, so a successful 14-byte reply fills
		// every field except the optional byte 14.
		if (this.successfull() && value.length > 13) {
			this.productId[0] = value[2];
			this.productId[1] = value[3];
	
			this.vendorId = value[4];
	
			this.hardwareVersion = value[5];
	
			this.modelNumber[0] = value[6];
			this.modelNumber[1] = value[7];
	
			this.deviceCapabilities[0] = value[8];
			this.deviceCapabilities[1] = value[9];
	
			this.bootloaderVersion[0] = value[10];
			this.bootloaderVersion[1] = value[11];
			this.bootloaderVersion[2] = value[12];
			this.bootloaderVersion[3] = value[13];
			
			if (value.length > 14) {				
				this.wahooBluePlatform = value[14];
			} else {
				// A valid reply without byte 14 gets platform 2, while a failed or short reply
				// gets 0, so the two cases stay distinguishable.
				this.wahooBluePlatform = 2;
			}
		} else {
			this.productId[0] = 0;
			this.productId[1] = 0;
	
			this.vendorId = 0;
	
			this.hardwareVersion = 0;
	
			this.modelNumber[0] = 0;
			this.modelNumber[1] = 0;
	
			this.deviceCapabilities[0] = 0;
			this.deviceCapabilities[1] = 0;
	
			this.bootloaderVersion[0] = 0;
			this.bootloaderVersion[1] = 0;
			this.bootloaderVersion[2] = 0;
			this.bootloaderVersion[3] = 0;
			
			this.wahooBluePlatform = 0;
			
		}
	}

	@Override
	public String toString() {
		return "FCPR_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId) + ", vendorId=" + vendorId
				+ ", hardwareVersion=" + hardwareVersion + ", modelNumber=" + Arrays.toString(modelNumber)
				+ ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) + ", bootloaderVersion="
				+ Arrays.toString(bootloaderVersion) + ", wahooBluePlatform=" + wahooBluePlatform + ", successfull()=" + successfull() + "]";
	}

	/**
	 * The request is the device-info opcode followed by two fixed trailer bytes; it needs no
	 * instance, so it can be built before any reply exists.
	 */
	public static byte[] encodeRequest() {
		return new byte[] { FCP_Packet.FCP_OpCode.READ_DEVICE_INFO.getCode(), (byte)0xEE, (byte)0xFC };
	}

	/**
	 * Indexes past 1 for productId, modelNumber and deviceCapabilities, or past 3 for
	 * bootloaderVersion, throw ArrayIndexOutOfBoundsException.
	 */
	public byte getProductId(int index) {
		return productId[index];
	}

	public byte getVendorId() {
		return vendorId;
	}

	public byte getHardwareVersion() {
		return hardwareVersion;
	}

	public byte getModelNumber(int index) {
		return modelNumber[index];
	}

	public byte getDeviceCapabilities(int index) {
		return deviceCapabilities[index];
	}

	public byte getBootloaderVersion(int index) {
		return bootloaderVersion[index];
	}

	public byte getWahooBluePlatform() {
		return wahooBluePlatform;
	}

}
