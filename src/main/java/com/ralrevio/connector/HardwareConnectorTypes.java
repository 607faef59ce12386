package com.ralrevio.connector;

/**
 * The kinds of network and sensor that the connector discovers and connects to.
 */
public class HardwareConnectorTypes {

	public enum NetworkType {
		BTLE
	}

	/**
	 * NONE stands for a device whose advertised services match no supported sensor.
	 */
	public enum SensorType {
		HEARTRATE,
		BIKE_SPEED_CADENCE,
		BIKE_POWER,
		DISPLAY,
		NONE
	}
}
