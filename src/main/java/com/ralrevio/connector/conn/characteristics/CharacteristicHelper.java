package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Base of the helpers that turn a device's packets into a capability. The device link creates
 * one per service it finds and hands it every packet.
 */
public abstract class CharacteristicHelper {

	public interface Observer {

		/**
		 * The device's name.
		 */
		String getName();

		/**
		 * The capability of the given type that this device offers, or null.
		 */
		Capability getCurrentCapability(Capability.CapabilityType capabilityType);

		/**
		 * A helper offers a capability (registerCapability).
		 */
		void onNewCapabilityDetected(Capability.CapabilityType capabilityType, CharacteristicHelper helper);

		/**
		 * Queues a read of the characteristic; its value comes back to the helpers as a packet.
		 */
		void readCharacteristic(BTLECharacteristic characteristic);
	}

	/**
	 * Listener callbacks are posted here: the Looper of the thread that built the helper, the
	 * device link's thread.
	 */
	protected final Handler mCallbackHandler = new Handler();

	private final Observer observer;

	public CharacteristicHelper(Observer observer) {
		this.observer = observer;
	}

	protected Observer getObserver() {
		return observer;
	}

	public abstract void processPacket(Packet packet);

	/**
	 * The device link drops the helper: its listeners get nothing more.
	 */
	public void shutdown() {
		clearListeners();
	}

	protected abstract void clearListeners();

	protected void registerCapability(Capability.CapabilityType capabilityType) {
		observer.onNewCapabilityDetected(capabilityType, this);
	}
}
