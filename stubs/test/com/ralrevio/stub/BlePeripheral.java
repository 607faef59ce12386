package com.ralrevio.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Bluetooth LE peripheral (a sensor: heart-rate strap, trainer, display), played
 * through Robolectric's Bluetooth shadows. It offers the GATT services it is given to any central
 * that connects, accepts the connection a moment after connectGatt, keeps the values written to it
 * (characteristics and descriptors), answers reads with each characteristic's value, and sends a
 * notification or indication only when the central has switched it on in the characteristic's
 * Client Characteristic Configuration descriptor.
 */
public class BlePeripheral {

	private static final UUID CCCD = uuid(0x2902);

	private final BluetoothDevice device;
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	private BluetoothGatt gatt;

	public BlePeripheral(String address, String name) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		final ShadowBluetoothDevice shadowDevice = shadowOf(device);
		shadowDevice.setName(name);
		shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				gatt = newGatt;
				ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
				shadowGatt.setGattCallback(new WriteTap(shadowGatt.getGattCallback(), BlePeripheral.this));
				for (BluetoothGattService service : services) {
					shadowGatt.addDiscoverableService(service);
					for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
						shadowGatt.allowCharacteristicNotification(characteristic);
					}
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
					}
				});
			}
		});
	}

	/** Answers what the central writes: overridden by a peripheral that obeys commands. */
	protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
	}

	/** The full UUID of a 16-bit Bluetooth SIG (or vendor) code. */
	public static UUID uuid(int code) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/** The central's current connection, null before the first. */
	public BluetoothGatt getGatt() {
		return gatt;
	}

	public BluetoothGattService addService(int serviceCode) {
		BluetoothGattService service = new BluetoothGattService(uuid(serviceCode), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		services.add(service);
		return service;
	}

	/**
	 * Adds a characteristic with the given BluetoothGattCharacteristic.PROPERTY_* bits, and a
	 * CCCD when it notifies or indicates.
	 */
	public BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, int code, int properties, byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(code), properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.setValue(value);
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
			characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	public BluetoothGattCharacteristic getCharacteristic(int code) {
		for (BluetoothGattService service : services) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(code));
			if (characteristic != null) {
				return characteristic;
			}
		}
		return null;
	}

	/** True once the central has switched on notifications or indications of the characteristic. */
	public boolean isSubscribed(int code) {
		BluetoothGattDescriptor cccd = getCharacteristic(code).getDescriptor(CCCD);
		byte[] value = cccd != null ? cccd.getValue() : null;
		return value != null && value.length > 0 && (value[0] & 0x03) != 0;
	}

	/**
	 * Sends the value as a notification (or indication) of the characteristic. Returns false, and
	 * sends nothing, when the central has not subscribed.
	 */
	public boolean notify(int code, byte[] value) {
		if (gatt == null || !isSubscribed(code)) {
			return false;
		}
		BluetoothGattCharacteristic characteristic = getCharacteristic(code);
		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
		return true;
	}

	/** The last bytes the central wrote to a characteristic or descriptor. */
	public byte[] getLatestWrittenBytes() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}
}
