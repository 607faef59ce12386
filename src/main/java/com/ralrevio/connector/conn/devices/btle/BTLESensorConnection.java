/*
 * Maps the link's callbacks onto SensorConnectionState changes for its listeners. A connect also
 * goes to the connector's callback, and a close goes to the owner and then to that callback.
 * Capabilities and disconnect pass straight through to the link, and the name comes from the
 * discovery parameters rather than from the device.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.util.BTLEDeviceLink;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to one BLE sensor: runs it through a BTLEDeviceLink and reports the link's state,
 * errors and capabilities to its listeners and to the connector's callback. Lives on the thread
 * that requested it.
 */
public class BTLESensorConnection implements SensorConnection, BTLEDeviceLink.Client {

	/**
	 * Told when the link is closed for good.
	 */
	public interface Owner {
		void onSensorConnectionClosed(BTLESensorConnection connection);
	}

	private static final Logger logger = new Logger(BTLESensorConnection.class);

	private final Context context;
	private final ConnectionParams connectionParams;
	private final HardwareConnector.Callback callback;
	private final Owner owner;
	/**
	 * No listener appears twice; every callback iterates a copy, so a listener that adds another
	 * during a callback changes only the next round.
	 */
	private final List<SensorConnection.Listener> listeners = new ArrayList<SensorConnection.Listener>();
	private final BTLEDeviceLink link;
	/**
	 * Only setState changes it; it is read just for toString and the state log.
	 */
	private SensorConnectionState state = SensorConnectionState.DISCONNECTED;

	public BTLESensorConnection(Context context, BluetoothDevice device, ConnectionParams connectionParams, SensorConnection.Listener listener,
			HardwareConnector.Callback callback, Owner owner) {
		this.context = context;
		this.connectionParams = connectionParams;
		this.callback = callback;
		this.owner = owner;
		// Registered before the link is built, so the first listener is already in the list when
		// the link is created.
		addListener(listener);
		this.link = new BTLEDeviceLink(context, device, this);
	}

	public ConnectionParams getConnectionParams() {
		return connectionParams;
	}

	public void addListener(SensorConnection.Listener listener) {
		// Compared with equals, so adding the same listener again is ignored.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Closes the link; the state goes DISCONNECTING, then DISCONNECTED.
	 */
	public void disconnect() {
		link.disconnect();
	}

	@Override
	public Capability getCurrentCapability(CapabilityType capabilityType) {
		// Null until a helper of the link has offered that capability.
		return link.getCurrentCapability(capabilityType);
	}

	@Override
	public String getDeviceName() {
		return connectionParams.getName();
	}

	@Override
	public String toString() {
		return "BTLESensorConnection [" + connectionParams + ", " + state + "]";
	}

	//  BTLEDeviceLink.Client
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDeviceConnecting() {
		setState(SensorConnectionState.CONNECTING);
	}

	@Override
	public void onDeviceConnected() {
		setState(SensorConnectionState.CONNECTED);
		GoogleAnalytics.btConnected(context, getDeviceName());
		// Listeners hear CONNECTED before the connector's callback does.
		callback.connectedSensor(this);
	}

	@Override
	public void onDeviceDisconnecting() {
		setState(SensorConnectionState.DISCONNECTING);
	}

	@Override
	public void onDeviceDisconnected() {
		setState(SensorConnectionState.DISCONNECTED);
		// The owner hears of the close before the connector's callback does.
		owner.onSensorConnectionClosed(this);
		callback.disconnectedSensor(this);
	}

	@Override
	public void onDeviceError(SensorConnectionError error) {
		logger.e("onDeviceError", connectionParams, error);
		GoogleAnalytics.deviceError(context, this, error);
		// Iterating the live list while a listener adds one would throw
		// ConcurrentModificationException; the copy avoids that.
		for (SensorConnection.Listener listener : new ArrayList<SensorConnection.Listener>(listeners)) {
			listener.onSensorConnectionError(this, error);
		}
	}

	@Override
	public void onNewCapabilityDetected(CapabilityType capabilityType) {
		for (SensorConnection.Listener listener : new ArrayList<SensorConnection.Listener>(listeners)) {
			listener.onNewCapabilityDetected(this, capabilityType);
		}
	}

	@Override
	public void onFirmwareUpdateRequired(String currentFirmwareVersion, String recommendedFirmwareVersion) {
		// Passes this connection, not the link, to the connector's callback.
		callback.onFirmwareUpdateRequired(this, currentFirmwareVersion, recommendedFirmwareVersion);
	}

	private void setState(SensorConnectionState newState) {
		// Logged before the assignment, so the line shows the old and the new state.
		logger.i("state", connectionParams.getName(), state, ">>", newState);
		state = newState;
		for (SensorConnection.Listener listener : new ArrayList<SensorConnection.Listener>(listeners)) {
			listener.onSensorConnectionStateChanged(this, newState);
		}
	}
}
