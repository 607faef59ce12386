package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * The Battery Level (characteristic 0x2A19): one byte, the charge left in percent (0 to 100).
 */
public class BatteryLevelPacket extends Packet {

	private final int batteryPercent;

	public BatteryLevelPacket(byte[] value) {
		super(Packet.Type.BatteryLevelPacket);
		this.batteryPercent = Decode.uint8(value[0]);
	}

	public int getBatteryPercent() {
		return batteryPercent;
	}

	@Override
	public String toString() {
		return "BatteryLevelPacket [batteryPercent=" + batteryPercent + "]";
	}
}
