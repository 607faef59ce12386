package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.util.btle.BTLEScanRecord;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.threading.Poller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Discovers BLE sensors of one type: an LE scan whose advertisements are sorted by
 * BTLEScanRecord. A device is reported found on its first advertisement, again when its signal
 * strength changes, and lost once it has not been heard for LOST_AFTER_MS. Built and used on a
 * thread with a Looper; scan results arrive on the main thread.
 */
public class BTLEScanner {

	private static final Logger logger = new Logger(BTLEScanner.class);

	private static final long LOST_AFTER_MS = 10000;

	/**
	 * A device heard during this discovery.
	 */
	private static class Discovered {
		final ConnectionParams params;
		int rssi;
		long lastSeenMs;

		Discovered(ConnectionParams params, int rssi, long lastSeenMs) {
			this.params = params;
			this.rssi = rssi;
			this.lastSeenMs = lastSeenMs;
		}
	}

	private final Context context;
	private final Map<String, Discovered> discovered = new LinkedHashMap<String, Discovered>();
	private SensorType sensorType;
	private DiscoveryListener listener;
	private BluetoothLeScanner scanner;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			onAdvertisement(result);
		}

		@Override
		public void onScanFailed(int errorCode) {
			logger.e("onScanFailed", errorCode);
		}
	};

	private final Poller lostPoller = new Poller(1000) {
		@Override
		protected void onPoll() {
			long now = SystemClock.elapsedRealtime();
			List<ConnectionParams> lost = new ArrayList<ConnectionParams>();
			for (Iterator<Discovered> it = discovered.values().iterator(); it.hasNext();) {
				Discovered device = it.next();
				if (now - device.lastSeenMs >= LOST_AFTER_MS) {
					it.remove();
					lost.add(device.params);
				}
			}
			// Reported after the sweep: a listener may stop or restart the discovery.
			for (ConnectionParams params : lost) {
				logger.i("lost", params);
				listener.onDiscoveredDeviceLost(params);
			}
		}
	};

	public BTLEScanner(Context context) {
		this.context = context;
	}

	/**
	 * Starts the scan, or, while one runs, only hands it to the new listener and type.
	 * 
	 * @return false when Bluetooth is off
	 */
	public boolean startDiscovery(SensorType sensorType, DiscoveryListener listener) {
		this.sensorType = sensorType;
		this.listener = listener;
		if (scanner != null) {
			return true;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
		if (scanner == null) {
			logger.e("startDiscovery Bluetooth is off");
			return false;
		}
		logger.i("startDiscovery", sensorType);
		scanner.startScan(scanCallback);
		lostPoller.start(false);
		return true;
	}

	/**
	 * Stops the scan and forgets the devices heard; a new discovery reports them again.
	 */
	public void stopDiscovery() {
		if (scanner != null) {
			logger.i("stopDiscovery");
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter.isEnabled()) {
				scanner.stopScan(scanCallback);
			}
			scanner = null;
		}
		lostPoller.stop();
		discovered.clear();
	}

	public boolean isDiscovering() {
		return scanner != null;
	}

	public Collection<ConnectionParams> getDiscoveredConnectionParams(SensorType sensorType) {
		Collection<ConnectionParams> res = new ArrayList<ConnectionParams>();
		if (sensorType == this.sensorType) {
			for (Discovered device : discovered.values()) {
				res.add(device.params);
			}
		}
		return res;
	}

	private void onAdvertisement(ScanResult result) {
		if (scanner == null || result.getScanRecord() == null) {
			return;
		}
		long seenMs = SystemClock.elapsedRealtime();
		if (BTLEScanRecord.getSensorTypeFromScanRecord(result.getScanRecord().getBytes()) != sensorType) {
			return;
		}

		String address = result.getDevice().getAddress();
		Discovered device = discovered.get(address);
		if (device == null) {
			String name = result.getScanRecord().getDeviceName() != null ? result.getScanRecord().getDeviceName() : result.getDevice().getName();
			device = new Discovered(new ConnectionParams(NetworkType.BTLE, sensorType, name, address), result.getRssi(), seenMs);
			discovered.put(address, device);
			logger.i("discovered", device.params, result.getRssi());
			GoogleAnalytics.discoveredDevice(context, device.params);
			listener.onDeviceDiscovered(device.params);
		} else {
			device.lastSeenMs = seenMs;
			if (device.rssi != result.getRssi()) {
				device.rssi = result.getRssi();
				listener.onDiscoveredDeviceRssiChanged(device.params, device.rssi);
			}
		}
	}
}
