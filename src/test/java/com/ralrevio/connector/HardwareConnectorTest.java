/*
 * Drives HardwareConnector against a HeartRateStrap entirely on Robolectric's main looper. Each
 * test advances simulated time with idle and then compares the event strings gathered so far
 * against an expected sequence. setUp enables Bluetooth LE and starts BTLE heart-rate discovery.
 * It then creates the strap and checks that the connector became ready and found it, so every test
 * begins with an empty events list. A single Recorder receives every callback, so all events land
 * in one list in the order they arrived, and take() drains that list between checks.
 */
package com.ralrevio.connector;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.stub.HeartRateStrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A heart-rate strap (the stand-in peripheral) found, connected and read through HardwareConnector
 * as the app uses it: discovery, connection state and errors, heart rate, battery level and
 * device information.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HardwareConnectorTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by Recorder callbacks and by the battery listener lambda. Order matters, because the
	 * assertions compare whole lists.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * One object serves as the connector callback, the discovery listener, the connection listener
	 * and the heart-rate listener.
	 */
	private final Recorder recorder = new Recorder();
	private HeartRateStrap strap;
	private HardwareConnector connector;

	@Before
	public void setUp() {
		// Bluetooth is switched on and the LE feature declared before the connector is
		// constructed; the first expected event is the HARDWARE_READY state.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		connector = new HardwareConnector(context, recorder);
		connector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, recorder);
		strap = new HeartRateStrap("00:11:22:33:44:55", "TICKR 1234", 85, "SN-0042", "3.1.4A");
		// This runs looper work due within one simulated second. The strap was created after
		// discovery began and is still found within that second.
		idle(1);
		assertEquals(List.of("state HARDWARE_READY", "found TICKR 1234"), take());
	}

	@Test
	public void strapConnectsAndStreamsHeartRateBatteryAndDeviceInfo() {
		// Only one strap exists, so the first discovered params are its params.
		ConnectionParams params = connector.getDiscoveredConnectionParams(NetworkType.BTLE, SensorType.HEARTRATE).iterator().next();
		connector.stopDiscovery(NetworkType.BTLE);
		SensorConnection connection = connector.requestSensorConnection(params, recorder);
		// After three simulated seconds, the services have been found and both the battery and
		// device-info capabilities have been reported, all before the CONNECTED state.
		idle(3);
		// The battery capability comes with the services, before its first reading (INVALID).
		assertEquals(List.of("CONNECTING", "capability Battery INVALID", "capability DeviceInfo", "CONNECTED", "connected TICKR 1234"), take());

		DeviceInfo info = (DeviceInfo) connection.getCurrentCapability(CapabilityType.DeviceInfo);
		assertEquals("SN-0042", info.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER));
		assertEquals("3.1.4A", info.getDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION));
		Batt_Helper battery = (Batt_Helper) connection.getCurrentCapability(CapabilityType.Battery);
		assertEquals(Battery.BatteryLevel.NEW, battery.getBatteryData().getBatteryLevel());

		strap.setBatteryPercent(12);
		// The listener is added before the read request, so the reply to that request is recorded.
		battery.addListener(data -> events.add("battery " + data.getBatteryLevel()));
		battery.sendReadBatteryData();
		idle(1);
		assertEquals(List.of("battery LOW"), take());

		// The first beat only makes the Heartrate capability appear. No listener is attached yet,
		// so 72 is never recorded; only the later 151 is.
		assertTrue(strap.beat(72));
		idle(1);
		assertEquals(List.of("capability Heartrate"), take());
		((Heartrate) connection.getCurrentCapability(CapabilityType.Heartrate)).addListener(recorder);
		strap.beat(151);
		idle(1);
		assertEquals(List.of("heartrate 151"), take());

		connector.disconnectAllSensors();
		// Eleven simulated seconds are allowed for disconnecting to finish and for both state
		// changes and the disconnected callback to arrive.
		idle(11);
		assertEquals(List.of("DISCONNECTING", "DISCONNECTED", "disconnected TICKR 1234"), take());
	}

	@Test
	public void strapLostAndFoundAgainWhileDiscovering() {
		// While discovery runs, a signal-strength change on an already-found strap is reported
		// with its new value, here -80.
		strap.setRssi(-80);
		idle(1);
		assertEquals(List.of("rssi TICKR 1234 -80"), take());

		strap.setInRange(false);
		// The loss is reported within ten simulated seconds, and the strap's params also leave the
		// discovered set.
		idle(10);
		assertEquals(List.of("lost TICKR 1234"), take());
		assertTrue(connector.getDiscoveredConnectionParams(NetworkType.BTLE, SensorType.HEARTRATE).isEmpty());

		strap.setInRange(true);
		idle(1);
		assertEquals(List.of("found TICKR 1234"), take());
	}

	@Test
	public void lostLinkIsReportedAsAnErrorAndConnectedAgain() {
		ConnectionParams params = connector.getDiscoveredConnectionParams(NetworkType.BTLE, SensorType.HEARTRATE).iterator().next();
		connector.stopDiscovery(NetworkType.BTLE);
		SensorConnection connection = connector.requestSensorConnection(params, recorder);
		idle(3);
		take();

		strap.setInRange(false);
		idle(1);
		// A lost link first moves the connection back to CONNECTING, then reports the
		// BTLE_CONNECTION_LOST error.
		assertEquals(List.of("CONNECTING", "error BTLE_CONNECTION_LOST"), take());

		strap.setInRange(true);
		idle(12);
		assertEquals(List.of("CONNECTING", "CONNECTED", "connected TICKR 1234"), take());
		// Requesting the same params again returns a connection equal to the one already held, not
		// a second one.
		assertEquals(connection, connector.requestSensorConnection(params, recorder));
	}

	/**
	 * The events are copied before clearing, so the returned list holds exactly the events since
	 * the previous take.
	 */
	private List<String> take() {
		List<String> taken = new ArrayList<>(events);
		events.clear();
		return taken;
	}

	private static void idle(int seconds) {
		// idleFor moves the main looper's clock forward and runs every task that falls due within
		// that time.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Hears what the app's ClockitHRCallback hears.
	 */
	private class Recorder implements HardwareConnector.Callback, DiscoveryListener, SensorConnection.Listener, Heartrate.Listener {
		public void connectedSensor(SensorConnection connection) {
			events.add("connected " + connection.getDeviceName());
		}

		public void connectorStateChanged(NetworkType networkType, HardwareConnectorState state) {
			events.add("state " + state);
		}

		public void disconnectedSensor(SensorConnection connection) {
			events.add("disconnected " + connection.getDeviceName());
		}

		public void hasData() {}

		public void onFirmwareUpdateRequired(SensorConnection connection, String current, String recommended) {}

		public void onDeviceDiscovered(ConnectionParams params) {
			events.add("found " + params.getName());
		}

		public void onDiscoveredDeviceLost(ConnectionParams params) {
			events.add("lost " + params.getName());
		}

		public void onDiscoveredDeviceRssiChanged(ConnectionParams params, int rssi) {
			events.add("rssi " + params.getName() + " " + rssi);
		}

		public void onNewCapabilityDetected(SensorConnection connection, CapabilityType type) {
			// For the battery capability, the current level is appended, which is why the event at
			// connect time reads INVALID.
			events.add("capability " + type
					+ (type == CapabilityType.Battery ? " " + ((Battery) connection.getCurrentCapability(type)).getBatteryData().getBatteryLevel() : ""));
		}

		public void onSensorConnectionError(SensorConnection connection, SensorConnectionError error) {
			events.add("error " + error);
		}

		public void onSensorConnectionStateChanged(SensorConnection connection, SensorConnectionState state) {
			events.add(state.toString());
		}

		public void onHeartrateData(Heartrate.Data data) {
			events.add("heartrate " + data.getHeartrate());
		}
	}
}
