package com.ralrevio.connector;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;

/**
 * Entry point of the connector. Only its Callback is here so far.
 */
public class HardwareConnector {

	/**
	 * Connector-wide events.
	 */
	public interface Callback {

		void connectedSensor(SensorConnection connection);

		void connectorStateChanged(NetworkType networkType, HardwareConnectorState connectorState);

		void disconnectedSensor(SensorConnection connection);

		void hasData();

		void onFirmwareUpdateRequired(SensorConnection connection, String currentFirmwareVersion, String recommendedFirmwareVersion);
	}
}
