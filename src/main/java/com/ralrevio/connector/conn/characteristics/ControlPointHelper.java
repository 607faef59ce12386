package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;

/**
 * Base of the helpers that write commands to a control point characteristic and read the
 * device's responses from its indications.
 */
public abstract class ControlPointHelper extends CharacteristicHelper {

	public interface Observer extends CharacteristicHelper.Observer {

		/**
		 * Queues a write of data to the characteristic; tag names the command in the log.
		 */
		void writeCharacteristic(BTLECharacteristic characteristic, byte[] data, String tag);
	}

	private final BTLECharacteristic characteristic;

	public ControlPointHelper(Observer observer, BTLECharacteristic characteristic) {
		super(observer);
		this.characteristic = characteristic;
	}

	@Override
	protected Observer getObserver() {
		return (Observer) super.getObserver();
	}

	public BTLECharacteristic getCharacteristic() {
		return characteristic;
	}

	/**
	 * The device is connected and its services are known.
	 */
	public void onDeviceConnected() {
	}

	/**
	 * The link to the device was lost or closed.
	 */
	public void onDeviceNotConnected() {
	}

	protected void executeWriteCommand(byte opCode, String tag) {
		executeWriteCommand(characteristic, new byte[] { opCode }, tag);
	}

	protected void executeWriteCommand(byte[] data, String tag) {
		executeWriteCommand(characteristic, data, tag);
	}

	protected void executeWriteCommand(BTLECharacteristic characteristic, byte opCode, String tag) {
		executeWriteCommand(characteristic, new byte[] { opCode }, tag);
	}

	protected void executeWriteCommand(BTLECharacteristic characteristic, byte[] data, String tag) {
		getObserver().writeCharacteristic(characteristic, data, tag);
	}
}
