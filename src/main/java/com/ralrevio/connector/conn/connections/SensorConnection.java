package com.ralrevio.connector.conn.connections;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

/**
 * A connection to one sensor.
 */
public interface SensorConnection {

	/**
	 * The capability of that type, to be cast to the interface of the same name, or null when the
	 * sensor has not shown it yet.
	 */
	Capability getCurrentCapability(CapabilityType capabilityType);

	String getDeviceName();

	interface Listener {
		void onNewCapabilityDetected(SensorConnection connection, CapabilityType capabilityType);

		void onSensorConnectionError(SensorConnection connection, SensorConnectionError error);

		void onSensorConnectionStateChanged(SensorConnection connection, SensorConnectionState state);
	}
}
