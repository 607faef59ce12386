package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;

/**
 * Identifies a discovered device: the network and sensor type it was found on, its name and its
 * address.
 */
public class ConnectionParams {

	private final NetworkType networkType;
	private final SensorType sensorType;
	private final String name;
	private final String address;

	public ConnectionParams(NetworkType networkType, SensorType sensorType, String name, String address) {
		this.networkType = networkType;
		this.sensorType = sensorType;
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return "ConnectionParams [" + networkType + ", " + sensorType + ", " + name + ", " + address + "]";
	}
}
