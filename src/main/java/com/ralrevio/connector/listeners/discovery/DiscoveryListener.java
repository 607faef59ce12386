package com.ralrevio.connector.listeners.discovery;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Told of devices found, lost and heard again at another signal strength during discovery.
 */
public interface DiscoveryListener {

	void onDeviceDiscovered(ConnectionParams connectionParams);

	void onDiscoveredDeviceLost(ConnectionParams connectionParams);

	void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi);
}
