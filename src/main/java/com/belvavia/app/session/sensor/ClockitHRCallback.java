/*
 * Single listener object that the hardware connector library calls for connector state, device
 * discovery, heart-rate data and sensor connection events. The callbacks for connector state,
 * discovered and lost devices, heart-rate data, new capabilities and connection errors are passed
 * unchanged to the IHRSensorFacade given at construction. Connection, disconnection, firmware,
 * RSSI and connection-state callbacks are only logged, and hasData does nothing.
 */
package com.belvavia.app.session.sensor;

import android.util.Log;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

public class ClockitHRCallback implements HardwareConnector.Callback, DiscoveryListener, Heartrate.Listener, SensorConnection.Listener {
    
    private static final String TAG = ClockitHRCallback.class.getSimpleName();
    
    /**
     * Every forwarding method dereferences this field, so it must be non-null for those callbacks
     * to work.
     */
    private IHRSensorFacade facade;
    
    public ClockitHRCallback(IHRSensorFacade facade) {
        this.facade = facade;
    }
    
    @Override
    public void connectedSensor(SensorConnection connection) {
        Log.d(TAG, "connectedSensor" + connection);
    }

    @Override
    public void connectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState connectorState) {
        facade.connectorStateChanged(networkType, connectorState);
    }

    @Override
    public void disconnectedSensor(SensorConnection connection) {
        Log.d(TAG, "disconnectedSensor");
    }

    /**
     * Intentionally empty; no data-availability signal reaches the facade.
     */
    @Override
    public void hasData() {
    }

    @Override
    public void onFirmwareUpdateRequired(SensorConnection connection, String current, String recommended) {
        Log.d(TAG, "onFirmwareUpdateRequired");
    }

    @Override
    public void onDeviceDiscovered(ConnectionParams connectionParams) {
        facade.onDeviceDiscovered(connectionParams);
    }

    @Override
    public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
        facade.onDiscoveredDeviceLost(connectionParams);
    }

    @Override
    public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) {
        // RSSI changes are logged only, so the facade's device list never sees signal strength.
        Log.d(TAG, "onDiscoveredDeviceRssiChanged " + connectionParams.toString());
    }

    @Override
    public void onHeartrateData(Heartrate.Data data) {
        facade.onHeartrateData(data);
    }

    @Override
    public void onNewCapabilityDetected(SensorConnection connection, Capability.CapabilityType capabilityType) {
        facade.onNewCapabilityDetected(connection, capabilityType);
    }

    @Override
    public void onSensorConnectionError(SensorConnection connection, HardwareConnectorEnums.SensorConnectionError errorType) {
        facade.onSensorConnectionError(connection, errorType);
    }

    /**
     * State transitions are logged only; the facade learns of failures only through
     * onSensorConnectionError.
     */
    @Override
    public void onSensorConnectionStateChanged(SensorConnection connection, HardwareConnectorEnums.SensorConnectionState connectionState) {
        Log.d(TAG, "onSensorConnectionStateChanged");
    }

}
