package com.ralrevio.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Bluetooth LE peripheral (a sensor: heart-rate strap, trainer, display), played
 * through Robolectric's Bluetooth shadows. It offers the GATT services it is given to any central
 * that connects, accepts the connection a moment after connectGatt, keeps the values written to it
 * (characteristics and descriptors), answers reads with each characteristic's value, and sends a
 * notification or indication only when the central has switched it on in the characteristic's
 * Client Characteristic Configuration descriptor. Once told to advertise, it is heard by LE scans
 * once a second while in range and not connected. Out of range it is not heard, a live connection
 * drops, and connection attempts go unanswered.
 */
public class BlePeripheral {

	private static final UUID CCCD = uuid(0x2902);

	private final BluetoothDevice device;
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	protected final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private boolean linkUp;
	private boolean inRange = true;
	private byte[] advertisement;
	private int rssi = -60;

	private final Runnable advertiser = new Runnable() {
		@Override
		public void run() {
			if (inRange && !isConnected()) {
				// Heard by the scans running now. (ShadowBluetoothLeScanner.addScanResult would only keep
				// it for scans started later, and hand it to every one of them however old.)
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter.isEnabled()) {
					ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());
					for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
						callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
					}
				}
			}
			mainHandler.postDelayed(this, 1000);
		}
	};

	public BlePeripheral(String address, String name) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		final ShadowBluetoothDevice shadowDevice = shadowOf(device);
		shadowDevice.setName(name);
		shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				if (!inRange) {
					return;
				}
				gatt = newGatt;
				ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
				shadowGatt.setGattCallback(new WriteTap(shadowGatt.getGattCallback(), BlePeripheral.this));
				for (BluetoothGattService service : services) {
					shadowGatt.addDiscoverableService(service);
					for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
						shadowGatt.allowCharacteristicNotification(characteristic);
					}
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						linkUp = true;
						shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
					}
				});
			}
		});
	}

	/**
	 * Advertises the services (16-bit codes) and the device name from now on.
	 */
	public void startAdvertising(int... serviceCodes) {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.write(new byte[] { 2, 0x01, 0x06 }, 0, 3); // flags: LE general discoverable, no BR/EDR
		record.write(1 + 2 * serviceCodes.length);
		record.write(0x03); // complete list of 16-bit service UUIDs
		for (int code : serviceCodes) {
			record.write(code & 0xFF);
			record.write(code >> 8);
		}
		byte[] name = device.getName().getBytes(Charset.forName("UTF-8"));
		record.write(1 + name.length);
		record.write(0x09); // complete local name
		record.write(name, 0, name.length);
		advertisement = record.toByteArray();
		mainHandler.removeCallbacks(advertiser);
		mainHandler.post(advertiser);
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	/**
	 * Out of range, a live connection is lost (the central sees a link supervision timeout).
	 */
	public void setInRange(boolean inRange) {
		this.inRange = inRange;
		if (!inRange && isConnected()) {
			linkUp = false;
			shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0x08, BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	/** True while a central holds an open connection that the peripheral accepted. */
	public boolean isConnected() {
		return gatt != null && linkUp && !shadowOf(gatt).isClosed();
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
		return addCharacteristic(service, uuid(code), properties, value);
	}

	protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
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
		return isSubscribed(getCharacteristic(code));
	}

	private boolean isSubscribed(BluetoothGattCharacteristic characteristic) {
		BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
		byte[] value = cccd != null ? cccd.getValue() : null;
		return value != null && value.length > 0 && (value[0] & 0x03) != 0;
	}

	/**
	 * Sends the value as a notification (or indication) of the characteristic. Returns false, and
	 * sends nothing, when the central has not subscribed.
	 */
	public boolean notify(int code, byte[] value) {
		return notify(getCharacteristic(code), value);
	}

	protected boolean notify(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (gatt == null || !isSubscribed(characteristic)) {
			return false;
		}
		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
		return true;
	}

	/** The last bytes the central wrote to a characteristic or descriptor. */
	public byte[] getLatestWrittenBytes() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}
}
