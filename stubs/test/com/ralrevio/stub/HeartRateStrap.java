package com.ralrevio.stub;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;

import android.bluetooth.BluetoothGattService;

import java.nio.charset.Charset;

/**
 * Stands in for a Bluetooth LE heart-rate strap, on BlePeripheral: the Heart Rate service
 * (measurement 0x2A37, notified), the Battery service (level 0x2A19, read and notified) and the
 * Device Information service (serial number 0x2A25, firmware revision 0x2A26). It advertises the
 * Heart Rate service under its name from the start.
 */
public class HeartRateStrap extends BlePeripheral {

	public HeartRateStrap(String address, String name, int batteryPercent, String serialNumber, String firmwareRevision) {
		super(address, name);
		addCharacteristic(addService(0x180D), 0x2A37, PROPERTY_NOTIFY, new byte[] { 0, 0 });
		addCharacteristic(addService(0x180F), 0x2A19, PROPERTY_READ | PROPERTY_NOTIFY, new byte[] { (byte) batteryPercent });
		BluetoothGattService deviceInformation = addService(0x180A);
		addCharacteristic(deviceInformation, 0x2A25, PROPERTY_READ, serialNumber.getBytes(Charset.forName("UTF-8")));
		addCharacteristic(deviceInformation, 0x2A26, PROPERTY_READ, firmwareRevision.getBytes(Charset.forName("UTF-8")));
		startAdvertising(0x180D);
	}

	/**
	 * Sends a heart-rate measurement in its 8-bit form; false when nobody listens.
	 */
	public boolean beat(int bpm) {
		return notify(0x2A37, new byte[] { 0x00, (byte) bpm });
	}

	/**
	 * The charge in percent, answered to the next read.
	 */
	public void setBatteryPercent(int percent) {
		getCharacteristic(0x2A19).setValue(new byte[] { (byte) percent });
	}
}
