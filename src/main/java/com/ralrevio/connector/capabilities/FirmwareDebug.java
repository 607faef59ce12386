package com.ralrevio.connector.capabilities;

/**
 * Opaque debug data streamed by a sensor's firmware.
 */
public interface FirmwareDebug extends Capability {

	void addListener(Listener listener);

	/**
	 * The most recent debug data, null until the first arrives.
	 */
	byte[] getDebugData();

	void removeListener(Listener listener);

	interface Listener {
		void onDebugDataReceived(byte[] data);
	}
}
