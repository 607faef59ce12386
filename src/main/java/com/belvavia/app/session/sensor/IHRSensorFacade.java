/*
 * Receiver for heart-rate sensor events. Its six methods have the same names and arguments as the
 * ClockitHRCallback methods that forward to it, so an implementation sees exactly the connector,
 * discovery, data, capability and error events and nothing else.
 */
package com.belvavia.app.session.sensor;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

public interface IHRSensorFacade {

    void connectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState connectorState);
    
    void onDeviceDiscovered(ConnectionParams connectionParams);
    
    void onDiscoveredDeviceLost(ConnectionParams connectionParams);
    
    /**
     * Called once for each heart-rate sample that the callback receives.
     */
    void onHeartrateData(Heartrate.Data data);
    
    void onNewCapabilityDetected(SensorConnection connection, Capability.CapabilityType capabilityType);
    
    void onSensorConnectionError(SensorConnection connection, HardwareConnectorEnums.SensorConnectionError errorType);
}
