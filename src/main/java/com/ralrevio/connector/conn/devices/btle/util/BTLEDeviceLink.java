/*
 * Drives one device through three callbacks from the GATT state machine. Connecting disables the
 * command queue and tells control-point helpers the link is gone. Services discovered wraps each
 * known characteristic, queues its subscription, creates helpers on the first discovery only and
 * hands any DFU pair to the firmware manager. Connected tells control-point helpers and queues
 * battery and device-information reads. Read, write and descriptor-write completions mark their
 * command done so the queue can move on, and helpers and capabilities live in LinkState under its
 * monitor, with callers getting copies of the helper list.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.characteristics.FD_Helper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.devices.btle.util.BTLECommandQueueElement.CommandType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.PacketFactory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The link to one BLE device: owns its GATT link state machine and command queue, enables
 * notifications and indications on the characteristics found, creates a helper for each service
 * it knows, and hands every packet (from the device, or from a TestPacketMaker intent) to the
 * helpers. Built on a thread with a Looper; every callback runs on that thread.
 */
public class BTLEDeviceLink implements BTLEDeviceGattLinkStateMachine.Observer, BtleCommandQueue.CommandHost, ControlPointHelper.Observer, FCP_Helper.Observer {

	/**
	 * Hears of the link's state and of the capabilities its helpers offer.
	 */
	public interface Client {

		/**
		 * Connecting, for the first time or again after a lost link.
		 */
		void onDeviceConnecting();

		/**
		 * Connected, services known, helpers created.
		 */
		void onDeviceConnected();

		void onDeviceDisconnecting();

		/**
		 * Closed after disconnect(); the link is finished.
		 */
		void onDeviceDisconnected();

		/**
		 * Comes both from the state machine and, through onError, from the command queue.
		 */
		void onDeviceError(SensorConnectionError error);

		/**
		 * getCurrentCapability(capabilityType) now returns it.
		 */
		void onNewCapabilityDetected(Capability.CapabilityType capabilityType);

		/**
		 * The device's firmware is older than the one recommended for it.
		 */
		void onFirmwareUpdateRequired(String currentFirmwareVersion, String recommendedFirmwareVersion);
	}

	private static final Logger logger = new Logger(BTLEDeviceLink.class);

	private final Context context;
	private final Client client;
	/**
	 * Made on the constructing thread, whose Looper it uses; the test receiver runs on it.
	 */
	private final Handler handler = new Handler();
	private final BtleCommandQueue queue = new BtleCommandQueue(this);
	private final BTLEDeviceGattLinkStateMachine link;
	private final LinkState state = new LinkState();

	private final BroadcastReceiver testPacketReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Packet packet = TestPacketMaker.createPacketFromIntent(intent);
			logger.d("<< test packet", packet);
			processPacket(packet);
		}
	};

	public BTLEDeviceLink(Context context, BluetoothDevice device, Client client) {
		this.context = context;
		this.client = client;

		IntentFilter filter = new IntentFilter();
		TestPacketMaker.populateFilter(filter);
		// Test packets thus reach the helpers on the link's thread, as device packets do; the
		// receiver is unregistered only in onDeviceDisconnected.
		context.registerReceiver(testPacketReceiver, filter, null, handler);

		// Built last, after the client and the receiver are in place, so the callbacks it makes
		// find them set.
		this.link = new BTLEDeviceGattLinkStateMachine(context, device, this);
	}

	/**
	 * Closes the link; onDeviceDisconnected follows.
	 */
	public void disconnect() {
		link.disconnect();
	}

	public boolean isConnected() {
		return link.isConnected();
	}

	/**
	 * Queues a read; the value reaches the helpers as a packet.
	 */
	public void readCharacteristic(BTLECharacteristic characteristic) {
		queue.readCharacteristic(characteristic);
		// checkNext follows every queuing so the queue gets the chance to send the new command
		// without waiting for another completion.
		queue.checkNext();
	}

	//  CharacteristicHelper.Observer, ControlPointHelper.Observer
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public String getName() {
		// BluetoothDevice.getName can return null when the name is not known.
		return link.getBluetoothDevice().getName();
	}

	@Override
	public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
		synchronized (state) {
			// The helper stored for the type is returned as the Capability, so a helper registered
			// under a type must implement Capability.
			return (Capability) state.capabilities.get(capabilityType);
		}
	}

	@Override
	public void onNewCapabilityDetected(Capability.CapabilityType capabilityType, CharacteristicHelper helper) {
		logger.i("onNewCapabilityDetected", capabilityType);
		synchronized (state) {
			// A second registration of the same type replaces the first.
			state.capabilities.put(capabilityType, helper);
		}
		client.onNewCapabilityDetected(capabilityType);
	}

	@Override
	public void writeCharacteristic(BTLECharacteristic characteristic, byte[] data, String tag) {
		queue.writeCharacteristic(characteristic, data, tag);
		queue.checkNext();
	}

	@Override
	public void onFirmwareUpdateRequired(String currentFirmwareVersion, String recommendedFirmwareVersion) {
		client.onFirmwareUpdateRequired(currentFirmwareVersion, recommendedFirmwareVersion);
	}

	@Override
	public void interupt() {
		link.interupt();
	}

	//  BtleCommandQueue.CommandHost
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public BluetoothGatt getGatt() {
		return link.getBluetoothGatt();
	}

	@Override
	public void onError(SensorConnectionError error) {
		client.onDeviceError(error);
	}

	//  BTLEDeviceGattLinkStateMachine.Observer
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDeviceConnecting() {
		// Also reported when a lost link starts recovering: what was queued for it is void.
		queue.disable();
		for (CharacteristicHelper helper : getHelpers()) {
			if (helper instanceof ControlPointHelper) {
				((ControlPointHelper) helper).onDeviceNotConnected();
			}
		}
		client.onDeviceConnecting();
	}

	@Override
	public void onServicesDiscovered(List<BTLEService> services, boolean success) {
		// Reopened here, after onDeviceConnecting disabled it, before this discovery queues its
		// subscription writes.
		queue.enable();

		// Characteristics are looked for in every service, known to BTLEService or not: the
		// firmware and display characteristics sit in vendor services.
		Map<BTLECharacteristic.Type, BTLECharacteristic> found = new LinkedHashMap<BTLECharacteristic.Type, BTLECharacteristic>();
		for (BluetoothGattService service : getGatt().getServices()) {
			for (BluetoothGattCharacteristic rawCharacteristic : service.getCharacteristics()) {
				// create gives null for characteristics it does not know, and those are skipped;
				// when two services show the same type, the later one is kept in found.
				BTLECharacteristic characteristic = BTLECharacteristic.create(rawCharacteristic);
				if (characteristic != null) {
					found.put(characteristic.getType(), characteristic);
					// Subscriptions are queued again on every discovery, so each new connection
					// renews them.
					enableNotifications(characteristic);
				}
			}
		}

		// Later discoveries leave the helpers with the characteristics they were built with; only
		// the DFU pair below is handed over again on each connection.
		if (getHelpers().isEmpty()) {
			createHelpers(found);
		}
		// A third-generation device shows its DFU characteristics in its bootloader, after its
		// firmware helper has chosen the worker.
		FCP_HelperManager firmware = (FCP_HelperManager) getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
		// The packet characteristic goes over as null if this connection lacks it; Gen3Helper
		// starts its transfer only once both are set.
		if (firmware != null && found.containsKey(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT)) {
			firmware.setNordicDfuCharacteristic(found.get(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT), found.get(BTLECharacteristic.Type.NORDIC_DFU_PACKET));
		}
		// Starts sending the subscription writes queued above.
		queue.checkNext();
	}

	@Override
	public void onDeviceConnected() {
		// Control-point helpers hear of the connection before the battery and device-information
		// reads are queued.
		for (CharacteristicHelper helper : getHelpers()) {
			if (helper instanceof ControlPointHelper) {
				((ControlPointHelper) helper).onDeviceConnected();
			}
		}
		// Battery level and device information are read on every connection.
		for (CharacteristicHelper helper : getHelpers()) {
			if (helper instanceof Batt_Helper) {
				((Batt_Helper) helper).sendReadBatteryData();
			} else if (helper instanceof DeviceInfo_Helper) {
				((DeviceInfo_Helper) helper).sendReadDeviceInfo();
			}
		}
		// The client is told last, once the reads are queued.
		client.onDeviceConnected();
	}

	@Override
	public void onDeviceDisconnecting() {
		client.onDeviceDisconnecting();
	}

	@Override
	public void onDeviceDisconnected() {
		// Disabled before the helpers shut down and the client hears of the close.
		queue.disable();
		// Paired with the registration in the constructor, so test packets stop once the link is
		// closed.
		context.unregisterReceiver(testPacketReceiver);
		for (CharacteristicHelper helper : getHelpers()) {
			if (helper instanceof ControlPointHelper) {
				((ControlPointHelper) helper).onDeviceNotConnected();
			}
			helper.shutdown();
		}
		client.onDeviceDisconnected();
	}

	@Override
	public void onDeviceError(SensorConnectionError error) {
		client.onDeviceError(error);
	}

	@Override
	public void onConnectedPoll(long ticks) {
	}

	@Override
	public void onReadRemoteRssi(int rssi) {
		logger.v("onReadRemoteRssi", rssi);
	}

	@Override
	public void onCharacteristicRead(BTLECharacteristic characteristic, boolean success) {
		// Marked done whether or not the read succeeded, so the queue moves on; only a successful
		// read becomes a packet.
		queue.markCharacteristicCompleted(characteristic, CommandType.CHARACTERISTIC_CMD_READ);
		if (success) {
			processPacket(PacketFactory.create(characteristic));
		}
	}

	@Override
	public void onCharacteristicWrite(BTLECharacteristic characteristic, boolean success) {
		// Write completions carry no packet; marking them done lets the next queued command go
		// out.
		queue.markCharacteristicCompleted(characteristic, CommandType.CHARACTERISTIC_CMD_WRITE);
	}

	@Override
	public void onCharacteristicChanged(BTLECharacteristic characteristic) {
		// Notifications and indications become packets for every helper, with no queue
		// involvement.
		processPacket(PacketFactory.create(characteristic));
	}

	@Override
	public void onDescriptorRead(BTLEDescriptor descriptor, boolean success) {
	}

	@Override
	public void onDescriptorWrite(BTLEDescriptor descriptor, boolean success) {
		// Completes a subscription write queued by enableNotifications.
		queue.markDescriptorCompleted(descriptor);
	}

	//  Private
	///////////////////////////////////////////////////////////////////////////////

	/**
	 * The single place where helpers are made for what the device has. Runs once per link, on
	 * the first discovery; the helpers stay across reconnections.
	 */
	private void createHelpers(Map<BTLECharacteristic.Type, BTLECharacteristic> found) {
		// Helpers are added, and later given packets, in the order of these checks.
		if (found.containsKey(BTLECharacteristic.Type.HEARTRATE_MEASUREMENT)) {
			addHelper(new HRM_Helper(this));
		}
		if (found.containsKey(BTLECharacteristic.Type.FIRMWARE_DEBUG)) {
			addHelper(new FD_Helper(this, found.get(BTLECharacteristic.Type.FIRMWARE_DEBUG)));
		}
		if (found.containsKey(BTLECharacteristic.Type.BATTERY_LEVEL)) {
			addHelper(new Batt_Helper(this, found.get(BTLECharacteristic.Type.BATTERY_LEVEL)));
		}
		List<BTLECharacteristic> deviceInfo = new ArrayList<BTLECharacteristic>();
		// Serial number before firmware revision; the device-information helper gets whichever of
		// the two exist, and none is made if neither does.
		for (BTLECharacteristic.Type type : new BTLECharacteristic.Type[] { BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER,
				BTLECharacteristic.Type.DEVICE_FIRMWARE_REV }) {
			if (found.containsKey(type)) {
				deviceInfo.add(found.get(type));
			}
		}
		if (!deviceInfo.isEmpty()) {
			addHelper(new DeviceInfo_Helper(this, deviceInfo));
		}
		if (found.containsKey(BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT)) {
			addHelper(new CPMCPW_Helper(this, found.get(BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT), context));
		}
		// The display helper needs both the display and the data-transfer control points; either
		// alone makes no helper.
		if (found.containsKey(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT) && found.containsKey(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT)) {
			addHelper(new RFLKT_Helper(this, found.get(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT),
					found.get(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT)));
		}
		if (found.containsKey(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
			// onServicesDiscovered finds this helper again only through the FirmwareUpgrade
			// capability, cast to FCP_HelperManager.
			addHelper(new FCP_HelperManager(this, found.get(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT), context));
		}
	}

	/**
	 * Subscribes to the characteristic's notifications, or else its indications, through its
	 * Client Characteristic Configuration descriptor.
	 */
	private void enableNotifications(BTLECharacteristic characteristic) {
		BTLEDescriptor cccd = characteristic.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
		int properties = characteristic.getRawCharacteristic().getProperties();
		if (cccd == null) {
			return;
		}
		// Notifications win when a characteristic offers both; one with neither property or no
		// descriptor gets no write.
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			queue.queueCommand(new BTLECommandQueueElement(characteristic, cccd, CommandType.DESCRIPTOR_SET_NOTIFICATION,
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, "ENABLE_NOTIFICATION"));
		} else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
			queue.queueCommand(new BTLECommandQueueElement(characteristic, cccd, CommandType.DESCRIPTOR_SET_INDICATION,
					BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, "ENABLE_INDICATION"));
		}
	}

	private void processPacket(Packet packet) {
		// A null packet, from PacketFactory or a test intent, reaches no helper.
		if (packet == null) {
			return;
		}
		// Every helper sees every packet and picks out its own, as Gen3Helper.processPacket does
		// by checking the packet type.
		for (CharacteristicHelper helper : getHelpers()) {
			helper.processPacket(packet);
		}
	}

	private void addHelper(CharacteristicHelper helper) {
		synchronized (state) {
			state.helpers.add(helper);
		}
	}

	private List<CharacteristicHelper> getHelpers() {
		synchronized (state) {
			// A copy, so callers loop without holding the lock and a helper added meanwhile does
			// not disturb the loop.
			return new ArrayList<CharacteristicHelper>(state.helpers);
		}
	}

	/**
	 * Every field is accessed only inside synchronized (state).
	 */
	private static class LinkState {
		/**
		 * Kept in creation order, which is the order packets are handed out.
		 */
		final List<CharacteristicHelper> helpers = new ArrayList<CharacteristicHelper>();
		/**
		 * Maps each offered capability type to the helper that offered it; an EnumMap, so
		 * iteration follows the enum's order.
		 */
		final Map<Capability.CapabilityType, CharacteristicHelper> capabilities = new EnumMap<Capability.CapabilityType, CharacteristicHelper>(
				Capability.CapabilityType.class);
	}
}
