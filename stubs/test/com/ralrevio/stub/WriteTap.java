package com.ralrevio.stub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Part of the BlePeripheral stand-in: sits between the shadow GATT connection and the central's
 * callback, passes every callback on, and lets the peripheral hear each characteristic write. The
 * peripheral answers before the central hears that its write completed: the central and the
 * peripheral share the characteristic objects, the central reads a notified value only when its
 * handler gets to it, and its next write would otherwise overwrite the answer first.
 */
class WriteTap extends BluetoothGattCallback {

	private final BluetoothGattCallback central;
	private final BlePeripheral peripheral;

	WriteTap(BluetoothGattCallback central, BlePeripheral peripheral) {
		this.central = central;
		this.peripheral = peripheral;
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		peripheral.onWrite(characteristic, characteristic.getValue());
		central.onCharacteristicWrite(gatt, characteristic, status);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		central.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		central.onServicesDiscovered(gatt, status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		central.onCharacteristicRead(gatt, characteristic, status);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		central.onCharacteristicChanged(gatt, characteristic);
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		central.onDescriptorRead(gatt, descriptor, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		central.onDescriptorWrite(gatt, descriptor, status);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		central.onReadRemoteRssi(gatt, rssi, status);
	}
}
