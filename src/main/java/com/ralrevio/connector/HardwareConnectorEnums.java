package com.ralrevio.connector;

/**
 * States and errors that the connector reports to its callbacks and listeners.
 */
public class HardwareConnectorEnums {

	/**
	 * State of a network's hardware on this device.
	 */
	public enum HardwareConnectorState {
		/** The hardware feature is either not present or not supported by this device. */
		HARDWARE_NOT_SUPPORTED,
		/** The hardware feature is disabled on the device. */
		HARDWARE_NOT_ENABLED,
		HARDWARE_READY
	}

	public enum SensorConnectionState {
		DISCONNECTED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING
	}

	public enum SensorConnectionError {
		BTLE_CHARACTERISTIC_SET_VALUE_ERROR,
		BTLE_CONFIGURE_CHARACTERISTICS_ERROR,
		BTLE_CONNECTION_LOST,
		BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
		BTLE_CONNECT_GATT_EXCEPTION,
		BTLE_CONNECT_GATT_FAILURE,
		BTLE_CONNECT_GATT_TIMEOUT,
		BTLE_CONNECT_GATT_UNKNOWN_ERROR,
		BTLE_DESCRIPTOR_SET_VALUE_ERROR,
		BTLE_DISABLED,
		BTLE_DISCOVER_SERVICES_FAILURE,
		BTLE_DISCOVER_SERVICES_TIMEOUT,
		BTLE_READ_CHARACTERISTICS_ERROR,
		BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,
		BTLE_UNEXPECTED_DISCONNECT,
		BTLE_WRITE_DESCRIPTOR_ERROR
	}
}
