/*
 * Connects to a Bluetooth LE heart-rate sensor and feeds its readings into the shared session
 * model. The constructor takes a partial wake lock, listens for Bluetooth adapter state changes
 * and, when the API supports BTLE, creates a connector and starts discovery. Sensor events come
 * back through one ClockitHRCallback wrapping this object. The first discovered device is
 * connected, and its heart-rate and battery capabilities get listeners that write into
 * model.getHeartrate() and then call updateViews. A lost device or a connection error marks the
 * reading invalid and disconnected and restarts discovery, while cleanup undoes what the
 * constructor set up.
 */
package com.belvavia.app.session.sensor.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.belvavia.app.session.sensor.ClockitHRCallback;
import com.belvavia.app.session.sensor.IHRSensorFacade;
import com.belvavia.app.session.sensor.manager.model.SessionDataModel;
import com.belvavia.utils.BlueToothUtils;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Battery.BatteryLevel;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.Heartrate.Data;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

public class HeartrateManager extends AbstractSessionManager implements IHRSensorFacade {

	private static final String TAG="HeartrateManager";
	
	private SessionDataModel model;
	private Context context;
	
	@Override
	public void cleanup() {
		Log.d(TAG, "performing HeartrateManager cleanup");
		// The receiver was registered in the constructor, so cleanup must run once per instance:
		// Android throws IllegalArgumentException when unregistering a receiver that is no longer
		// registered.
		context.unregisterReceiver(bluetoothReciver);

		// The connector is null when BTLE was unsupported at construction. Nulling it afterwards
		// makes onDeviceDiscovered skip any late discovery callback.
		if (hardwareConnector != null) {
			if (hardwareConnector.isDiscovering(NetworkType.BTLE)) {
				hardwareConnector.stopDiscovery(NetworkType.BTLE);
			}
			hardwareConnector.disconnectAllSensors();
			hardwareConnector.shutdown();
			hardwareConnector = null;
		}
		
		// The isHeld check keeps this from releasing a lock that is not held, which WakeLock
		// rejects with an exception.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	@Override
	public void start() {
		// Only the running average is reset here; discovery and connection already began in the
		// constructor.
		model.getHeartrate().resetAvg();
	}

	/**
	 * Null when the API lacks BTLE support or after cleanup. The Bluetooth receiver replaces it
	 * with a new instance each time the adapter turns on.
	 */
	private HardwareConnector hardwareConnector;
	/**
	 * One adapter instance is passed to the connector, discovery, the connection request and the
	 * heart-rate capability, so every sensor event reaches this manager's overrides.
	 */
	private ClockitHRCallback hartrateCallback;
	private WakeLock wakeLock;
	private HRManagerCallbacks callbacks;
	private final BroadcastReceiver bluetoothReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// ERROR is the default when the extra is missing; it matches no case below, so
				// nothing happens.
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					// Sensors are disconnected, but the connector is kept so the STATE_ON branch
					// can shut it down before replacing it.
					if (hardwareConnector != null) {
						hardwareConnector.disconnectAllSensors();
					}
					Log.d(TAG, "BluetoothAdapter.STATE_OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.d(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					// Bluetooth is back: shut the old connector down, start a fresh one and search
					// for heart rate sensors again
					if (hardwareConnector != null) {
						hardwareConnector.shutdown();
					}
					// This runs even when the BTLE check in the constructor failed, so turning
					// Bluetooth on creates a connector regardless.
					hardwareConnector = new HardwareConnector(context, hartrateCallback);
					hardwareConnector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, hartrateCallback);
					Log.d(TAG, "BluetoothAdapter.STATE_ON");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.d(TAG, "BluetoothAdapter.STATE_TURNING_ON");
					break;
				}
			}
		};
	};

	public HeartrateManager(Context context, SessionDataModel model, HRManagerCallbacks callbacks) {

		this.context = context;
		this.model = model;
		this.callbacks = callbacks;

		hartrateCallback = new ClockitHRCallback(this);

		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off, so sensor data keeps
		// arriving. It is held until cleanup.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Heartbeat Wakelock");
		wakeLock.acquire();
		context.registerReceiver(bluetoothReciver, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));

		boolean btleSupported = BlueToothUtils
				.isApiSupportingBTLE(context);

		if (btleSupported) {
			Log.d(TAG, "BTLE Supported");
			hardwareConnector = new HardwareConnector(context, hartrateCallback);
			hardwareConnector.getDiscoveredConnectionParams(NetworkType.BTLE, SensorType.HEARTRATE);
			hardwareConnector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, hartrateCallback);
		} else {
			Log.d(TAG, "BTLE Not supported");
		}
	}

	@Override
	public void connectorStateChanged(NetworkType networkType, HardwareConnectorState hardwareConnectorState) {
		// Connector states for other network types are ignored.
		if (networkType.equals(NetworkType.BTLE)) {
			Log.d(TAG, "connectorStateChanged" + hardwareConnectorState);
			switch (hardwareConnectorState) {
			// The hardware feature is either not present or not supported by
			// this device.
			case HARDWARE_NOT_SUPPORTED:
				model.getHeartrate().invalidate();
				break;
			// The hardware feature is disabled on the device.
			case HARDWARE_NOT_ENABLED:
				model.getHeartrate().invalidate();
				break;

			// All other connector states leave the model unchanged.
			default:
				break;
			}
		}
	}

	@Override
	public void onDeviceDiscovered(ConnectionParams params) {
		Log.d(TAG, "onDeviceDiscovered");

		Log.d(TAG, params.toString());
		if (hardwareConnector != null) {
			// Discovery stops first, so only the first device found is connected. Discovery
			// restarts only after a loss or a connection error.
			hardwareConnector.stopDiscovery(NetworkType.BTLE);
			// The device name is shown before the connection completes, so the views display it
			// while connecting.
			model.getHeartrate().setDeviceName(params.getName());
			callbacks.updateViews();
			hardwareConnector.requestSensorConnection(params, hartrateCallback);
		}
	}

	@Override
	public void onDiscoveredDeviceLost(ConnectionParams params) {
		Log.d(TAG, "onDiscoveredDeviceLost");
		// Restarting discovery lets a returning or different sensor be picked up again through
		// onDeviceDiscovered.
		hardwareConnector.startDiscovery(SensorType.HEARTRATE,NetworkType.BTLE, hartrateCallback);
		model.getHeartrate().invalidate();
		model.getHeartrate().setDisconnected();
		callbacks.updateViews();
	}

	@Override
	public void onHeartrateData(Data data) {
		Log.d(TAG, "Current heartrate: " + data.getHeartrate());
		model.getHeartrate().setValue(data.getHeartrate());
		callbacks.updateViews();
	}

	/**
	 * Implemented by whoever owns the views. It is called after every model change made by this
	 * manager.
	 */
	public interface HRManagerCallbacks {
		void updateViews();
	}

	@Override
	public void onNewCapabilityDetected(SensorConnection sensorConnection,
			CapabilityType capabilityType) {
		if (capabilityType == CapabilityType.Heartrate) {
			Log.d(TAG, "New capability detected");
			Heartrate heartrate = (Heartrate) sensorConnection
					.getCurrentCapability(CapabilityType.Heartrate);
			// Subscribing the shared callback routes each reading to onHeartrateData.
			heartrate.addListener(hartrateCallback);
		} else if (capabilityType == Capability.CapabilityType.Battery) {
			final Batt_Helper battery = (Batt_Helper) sensorConnection
					.getCurrentCapability(CapabilityType.Battery);
			// A read is requested before the listener is added. The listener stores the battery
			// level enum's constant name as a string.
			battery.sendReadBatteryData();
			battery.addListener(new Battery.Listener() {

				@Override
				public void onBatteryData(final Battery.Data data) {
					Log.d(TAG, "Battery data in listener is " + data.getBatteryLevel());
					model.getHeartrate().setBatteryLevel(data.getBatteryLevel().name());
					callbacks.updateViews();
				}
			});
			// This snapshot is only logged; the model is updated from the listener.
			final Battery.Data batteryData = battery.getBatteryData();
			final BatteryLevel batteryLevel = batteryData.getBatteryLevel();
			Log.d(TAG, "Battery level is " + batteryLevel);
		}
	}

	@Override
	public void onSensorConnectionError(SensorConnection connection,
			SensorConnectionError error) {
		// As in onDiscoveredDeviceLost, searching resumes so the sensor can be reconnected.
		hardwareConnector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, hartrateCallback);
		Log.e(TAG, "Sensor connection error");
		model.getHeartrate().invalidate();
		model.getHeartrate().setDisconnected();
		callbacks.updateViews();		
	}
}
