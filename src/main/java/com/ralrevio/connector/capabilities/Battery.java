/*
 * Exposes a sensor's battery state: getBatteryData returns the latest Data, and each added
 * Listener gets every new Data through onBatteryData until removed.
 */
package com.ralrevio.connector.capabilities;

/**
 * Battery state of a sensor.
 */
public interface Battery extends Capability {

	void addListener(Listener listener);

	Data getBatteryData();

	void removeListener(Listener listener);

	enum BatteryLevel {
		NEW,
		GOOD,
		OK,
		LOW,
		CRITICAL,
		INVALID
	}

	interface Listener {
		void onBatteryData(Data data);
	}

	/**
	 * Its one field is final, so a single instance can be handed to every listener.
	 */
	class Data {

		private final BatteryLevel batteryLevel;

		public Data(BatteryLevel batteryLevel) {
			this.batteryLevel = batteryLevel;
		}

		public BatteryLevel getBatteryLevel() {
			return batteryLevel;
		}

		@Override
		public String toString() {
			return "Battery.Data [batteryLevel=" + batteryLevel + "]";
		}
	}
}
