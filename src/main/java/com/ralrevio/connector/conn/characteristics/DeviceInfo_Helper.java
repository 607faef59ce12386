package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the text items of the Device Information service (serial number 0x2A25, firmware revision
 * 0x2A26) as the device link reads them. The capability is offered as soon as the service is
 * found; an item not read yet is null.
 */
public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {

	private static final Logger log = new Logger(DeviceInfo_Helper.class);

	private final Collection<BTLECharacteristic> characteristics;

	private final Map<DeviceInfo.Type, String> items = new EnumMap<DeviceInfo.Type, String>(DeviceInfo.Type.class);

	public DeviceInfo_Helper(CharacteristicHelper.Observer observer, Collection<BTLECharacteristic> characteristics) {
		super(observer);
		this.characteristics = characteristics;
		registerCapability(Capability.CapabilityType.DeviceInfo);
	}

	/**
	 * Asks the device for every item again.
	 */
	public void sendReadDeviceInfo() {
		for (BTLECharacteristic characteristic : characteristics) {
			getObserver().readCharacteristic(characteristic);
		}
	}

	@Override
	public String getDeviceInfo(DeviceInfo.Type type) {
		synchronized (items) {
			return items.get(type);
		}
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet.isType(Packet.Type.SerialNumberPacket)) {
			put(DeviceInfo.Type.SERIAL_NUMBER, ((SerialNumberPacket) packet).getSerialNumber());
		} else if (packet.isType(Packet.Type.FirmwareRevisionPacket)) {
			put(DeviceInfo.Type.FIRMWARE_REVISION, ((FirmwareRevisionPacket) packet).getFirmwareRevisionNumber());
		}
	}

	@Override
	protected void clearListeners() {
	}

	private void put(DeviceInfo.Type type, String value) {
		log.d("deviceInfo", type, value);
		synchronized (items) {
			items.put(type, value);
		}
	}
}
