package com.ralrevio.connector.capabilities;

/**
 * The text read from a sensor's Device Information service.
 */
public interface DeviceInfo extends Capability {

	enum Type {
		SERIAL_NUMBER,
		FIRMWARE_REVISION
	}

	/**
	 * Null when the sensor has not given this item.
	 */
	String getDeviceInfo(Type type);
}
