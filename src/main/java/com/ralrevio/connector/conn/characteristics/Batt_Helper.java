package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.general.BatteryLevelPacket;

import java.util.Collection;
import java.util.HashSet;

/**
 * Reads the Battery Level characteristic and reports it as a BatteryLevel. The capability is
 * offered as soon as the characteristic is found; until the first reading its data says INVALID.
 */
public class Batt_Helper extends CharacteristicHelper implements Battery {

	private static final Logger log = new Logger(Batt_Helper.class);

	private final BTLECharacteristic characteristic;

	private final BatteryState state = new BatteryState();

	public Batt_Helper(CharacteristicHelper.Observer observer, BTLECharacteristic characteristic) {
		super(observer);
		this.characteristic = characteristic;
		registerCapability(Capability.CapabilityType.Battery);
	}

	/**
	 * Asks the device for its battery level; listeners get the answer.
	 */
	public void sendReadBatteryData() {
		log.d("sendReadBatteryData");
		getObserver().readCharacteristic(characteristic);
	}

	@Override
	public void addListener(Battery.Listener listener) {
		synchronized (state) {
			state.listeners.add(listener);
		}
	}

	@Override
	public Battery.Data getBatteryData() {
		synchronized (state) {
			return state.data;
		}
	}

	@Override
	public void removeListener(Battery.Listener listener) {
		synchronized (state) {
			state.listeners.remove(listener);
		}
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet.isType(Packet.Type.BatteryLevelPacket)) {
			final Battery.Data data = new Battery.Data(toBatteryLevel(((BatteryLevelPacket) packet).getBatteryPercent()));
			final HashSet<Battery.Listener> listenersCopy;
			synchronized (state) {
				state.data = data;
				listenersCopy = new HashSet<Battery.Listener>(state.listeners);
			}
			log.d("notifyBatteryData", data);
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Battery.Listener listener : listenersCopy) {
						listener.onBatteryData(data);
					}
				}
			});
		}
	}

	@Override
	protected void clearListeners() {
		synchronized (state) {
			state.listeners.clear();
		}
	}

	/**
	 * 0x2A19 gives the charge in percent: 80 and up is NEW, 50 up GOOD, 20 up OK, 5 up LOW, below
	 * that CRITICAL; above 100 is INVALID.
	 */
	private static BatteryLevel toBatteryLevel(int percent) {
		if (percent > 100) {
			return BatteryLevel.INVALID;
		} else if (percent >= 80) {
			return BatteryLevel.NEW;
		} else if (percent >= 50) {
			return BatteryLevel.GOOD;
		} else if (percent >= 20) {
			return BatteryLevel.OK;
		} else if (percent >= 5) {
			return BatteryLevel.LOW;
		} else {
			return BatteryLevel.CRITICAL;
		}
	}

	/**
	 * Every field is accessed only inside synchronized (state).
	 */
	private static class BatteryState {
		final Collection<Battery.Listener> listeners = new HashSet<Battery.Listener>();
		Battery.Data data = new Battery.Data(BatteryLevel.INVALID);
	}
}
