package com.ralrevio.connector;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLEScanner;
import com.ralrevio.connector.conn.devices.btle.BTLESensorConnection;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry point of the connector: discovers sensors, connects to them and reports the state of the
 * hardware. Built and used on a thread with a Looper (the main thread); every callback runs there.
 * The callback hears the hardware state once after construction and whenever Bluetooth is
 * switched off or on.
 */
public class HardwareConnector {

	/**
	 * Connector-wide events.
	 */
	public interface Callback {

		void connectedSensor(SensorConnection connection);

		void connectorStateChanged(NetworkType networkType, HardwareConnectorState connectorState);

		void disconnectedSensor(SensorConnection connection);

		void hasData();

		void onFirmwareUpdateRequired(SensorConnection connection, String currentFirmwareVersion, String recommendedFirmwareVersion);
	}

	private static final Logger logger = new Logger(HardwareConnector.class);

	private final Context context;
	private final Callback callback;
	private final Handler handler = new Handler();
	private final BTLEScanner scanner;
	private final Map<String, BTLESensorConnection> connections = new LinkedHashMap<String, BTLESensorConnection>();

	private final BTLESensorConnection.Owner connectionOwner = new BTLESensorConnection.Owner() {
		@Override
		public void onSensorConnectionClosed(BTLESensorConnection connection) {
			if (connections.get(connection.getConnectionParams().getAddress()) == connection) {
				connections.remove(connection.getConnectionParams().getAddress());
			}
		}
	};

	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
				callback.connectorStateChanged(NetworkType.BTLE, getHardwareConnectorState());
			}
		}
	};

	public HardwareConnector(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
		this.scanner = new BTLEScanner(context);
		context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
		handler.post(new Runnable() {
			@Override
			public void run() {
				HardwareConnector.this.callback.connectorStateChanged(NetworkType.BTLE, getHardwareConnectorState());
			}
		});
	}

	/**
	 * Reports devices of the sensor type to the listener until stopDiscovery. Called while
	 * discovering, it hands the running discovery to the new type and listener.
	 */
	public void startDiscovery(SensorType sensorType, NetworkType networkType, DiscoveryListener listener) {
		if (!scanner.startDiscovery(sensorType, listener)) {
			callback.connectorStateChanged(networkType, getHardwareConnectorState());
		}
	}

	public void stopDiscovery(NetworkType networkType) {
		scanner.stopDiscovery();
	}

	public boolean isDiscovering(NetworkType networkType) {
		return scanner.isDiscovering();
	}

	/**
	 * The devices of the sensor type heard by the running discovery.
	 */
	public Collection<ConnectionParams> getDiscoveredConnectionParams(NetworkType networkType, SensorType sensorType) {
		return scanner.getDiscoveredConnectionParams(sensorType);
	}

	/**
	 * Connects to the device, or returns the connection it already has. The listener hears the
	 * connection's state, errors and capabilities; a lost link is connected again until
	 * disconnectAllSensors.
	 */
	public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener listener) {
		BTLESensorConnection connection = connections.get(connectionParams.getAddress());
		if (connection != null) {
			connection.addListener(listener);
			return connection;
		}
		logger.i("requestSensorConnection", connectionParams);
		connection = new BTLESensorConnection(context, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connectionParams.getAddress()),
				connectionParams, listener, callback, connectionOwner);
		connections.put(connectionParams.getAddress(), connection);
		return connection;
	}

	public void disconnectAllSensors() {
		for (BTLESensorConnection connection : new ArrayList<BTLESensorConnection>(connections.values())) {
			connection.disconnect();
		}
	}

	/**
	 * Ends discovery and the callback's state reports; disconnectAllSensors closes the connections.
	 */
	public void shutdown() {
		scanner.stopDiscovery();
		context.unregisterReceiver(bluetoothStateReceiver);
		handler.removeCallbacksAndMessages(null);
	}

	private HardwareConnectorState getHardwareConnectorState() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
		} else if (!adapter.isEnabled()) {
			return HardwareConnectorState.HARDWARE_NOT_ENABLED;
		} else {
			return HardwareConnectorState.HARDWARE_READY;
		}
	}
}
