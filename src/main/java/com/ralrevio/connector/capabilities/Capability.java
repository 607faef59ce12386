package com.ralrevio.connector.capabilities;

/**
 * Marks what a connected sensor can do. SensorConnection.getCurrentCapability returns the
 * capability for a type, to be cast to the interface of the same name.
 */
public interface Capability {

	enum CapabilityType {
		Heartrate,
		Battery,
		BikeTrainer,
		DeviceInfo,
		FirmwareDebug,
		FirmwareUpgrade,
		Rflkt
	}
}
