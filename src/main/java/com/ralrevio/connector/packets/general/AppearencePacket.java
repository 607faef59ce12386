/*
 * Builds a packet from a Bluetooth characteristic by reading its first two bytes as an unsigned
 * little-endian 16-bit appearance value.
 */
package com.ralrevio.connector.packets.general;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class AppearencePacket extends Packet {

	private final short appearance;

	public AppearencePacket(BTLECharacteristic characteristic) {
		super(Packet.Type.AppearencePacket);

		// shortValue() narrows the value, so values from 0x8000 up come back negative; masking
		// with 0xFFFF recovers them.
		this.appearance = characteristic.getRawCharacteristic().getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
				.shortValue();
	}

	public short getAppearance() {
		return appearance;
	}

	@Override
	public String toString() {
		return "AppearencePacket [appearance=" + appearance + "]";
	}

}
