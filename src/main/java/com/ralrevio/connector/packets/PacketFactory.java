/*
 * Turns a Bluetooth LE characteristic's raw value into the packet class for that characteristic's
 * type. Heart rate packets get the current wall-clock time as their timestamp. Appearance packets
 * receive the whole characteristic rather than its bytes. Four control points pass the bytes to
 * their own static create method. Any path can end in null: no value, a type with no packet, or a
 * parse that throws.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.firmware.DFU_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.general.AppearencePacket;
import com.ralrevio.connector.packets.general.BatteryLevelPacket;

/**
 * Turns a characteristic's current value (notified, indicated or read) into its packet.
 */
public class PacketFactory {

	private static final Logger logger = new Logger(PacketFactory.class);

	/**
	 * Returns null for an empty value and for characteristics that have no packet.
	 */
	public static Packet create(BTLECharacteristic characteristic) {
		// This is the value the characteristic holds now. Null and zero length both stop here with
		// a warning, so every case below can read at least byte 0.
		final byte[] value = characteristic.getRawCharacteristic().getValue();
		if (value == null || value.length == 0) {
			logger.w("create no value", characteristic);
			return null;
		}

		try {
			switch (characteristic.getType()) {
			case HEARTRATE_MEASUREMENT:
				// The timestamp is taken at parse time with System.currentTimeMillis, not carried
				// in the value.
				return new HRM_Packet(value, System.currentTimeMillis());
			case FIRMWARE_DEBUG:
				return new FD_Packet(value);
			case BATTERY_LEVEL:
				return new BatteryLevelPacket(value);
			case DEVICE_FIRMWARE_REV:
				return new FirmwareRevisionPacket(value);
			case DEVICE_SERIAL_NUMBER:
				return new SerialNumberPacket(value);
			case GENERAL_APPEARANCE:
				return new AppearencePacket(characteristic);
			case CYC_POWER_METER_WAHOO_CONTROL_POINT:
				return CPMCPW_Packet.create(value);
			case DISPLAY_CONTROL_POINT:
				return DCP_Packet.create(value);
			case DATA_TRANSFER_CONTROL_POINT:
				return DTCP_Packet.create(value);
			case FIRMWARE_CONTROL_POINT:
				return FCP_Packet.create(value);
			case NORDIC_DFU_CONTROL_POINT:
				return new DFU_Packet(value);
			default:
				logger.v("create no packet for", characteristic);
				return null;
			}
		} catch (RuntimeException e) {
			// A value too short for its packet.
			logger.e("create failed", characteristic, characteristic.getValueHumanReadable(), e);
			// The caller gets null, the same as for a type with no packet. The exception ends here
			// after the value is logged in readable form, so it never reaches the caller.
			return null;
		}
	}
}
