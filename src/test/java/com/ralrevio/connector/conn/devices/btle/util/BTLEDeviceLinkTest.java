/*
 * The strap exposes the standard Heart Rate service (0x180D) with its notifying Heart Rate
 * Measurement characteristic (0x2A37). The link must connect and subscribe to that characteristic
 * before any test runs. Capabilities reported to the client are recorded in detected. The tests
 * feed measurements in three ways: by notification, by a broadcast intent, and by decoding raw
 * bytes directly through PacketFactory.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.PacketFactory;
import com.ralrevio.stub.BlePeripheral;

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
 * A heart-rate strap (the stand-in peripheral) linked through BTLEDeviceLink: its measurements and
 * TestPacketMaker's intents reach HRM_Helper's listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BTLEDeviceLinkTest {

	/**
	 * The application context, which is used for the link and for the broadcast test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<CapabilityType> detected = new ArrayList<>();
	private BlePeripheral strap;
	private BTLEDeviceLink link;

	@Before
	public void connect() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		strap = new BlePeripheral("00:11:22:33:44:55", "TICKR 1234");
		BluetoothGattService heartRateService = strap.addService(0x180D);
		// The characteristic starts with a two-byte value of 0 and notifies instead of being read.
		strap.addCharacteristic(heartRateService, 0x2A37, PROPERTY_NOTIFY, new byte[] { 0, 0 });

		link = new BTLEDeviceLink(context, strap.getDevice(), new BTLEDeviceLink.Client() {
			public void onDeviceConnecting() {}
			public void onDeviceConnected() {}
			public void onDeviceDisconnecting() {}
			public void onDeviceDisconnected() {}
			public void onDeviceError(SensorConnectionError error) {}
			public void onNewCapabilityDetected(CapabilityType capabilityType) {
				detected.add(capabilityType);
			}
			public void onFirmwareUpdateRequired(String current, String recommended) {}
		});
		idle(2);
		// Setup fails here unless the link connected and subscribed within two virtual seconds.
		assertTrue(link.isConnected());
		assertTrue(strap.isSubscribed(0x2A37));
	}

	@Test
	public void heartRateMeasurementDecodesItsTwoForms() {
		// Flags bit 0 clear means an 8-bit value follows; set means a 16-bit value, low byte
		// first, so 0x2C,0x01 is 0x012C = 300.
		assertEquals(72, decode(0x00, 72));
		assertEquals(300, decode(0x01, 0x2C, 0x01));
		// With an 8-bit value, the byte after it is not part of the heart rate.
		assertEquals(200, decode(0x00, 200, 0x01));
		// Flags 0x1E set bits 1 to 4 but leave bit 0 clear, so the rate is still the single byte
		// 200 and the bytes after it don't change it.
		assertEquals(200, decode(0x1E, 200, 0x01, 0x55, 0x03));
	}

	@Test
	public void notificationReachesHeartrateListeners() {
		assertTrue(strap.notify(0x2A37, new byte[] { 0x00, 72 }));
		idle(1);
		// The first notification is what makes the link report the Heartrate capability.
		assertEquals(List.of(CapabilityType.Heartrate), detected);

		List<Integer> received = new ArrayList<>();
		heartrate().addListener(data -> received.add(data.getHeartrate()));
		// The 16-bit form: 154 followed by 0x00 gives 154.
		strap.notify(0x2A37, new byte[] { 0x01, (byte) 154, 0x00 });
		idle(1);
		assertEquals(List.of(154), received);
	}

	@Test
	public void testPacketIntentReachesHeartrateHelper() {
		// A broadcast with this action and a "bpm" extra is turned into a heart-rate packet
		// without the strap sending anything.
		context.sendBroadcast(new Intent("BTLE_TEST_HRM_PACKET").putExtra("bpm", 95));
		idle(1);
		assertEquals(95, heartrate().getHeartrateData().getHeartrate());
	}

	@Test
	public void interruptDoesNotReconnectALinkTheUserClosed() {
		// While disconnecting, and once disconnected (the disconnect takes up to 10 s).
		link.disconnect();
		// Called while the disconnect is still in progress.
		link.interupt();
		// Twelve virtual seconds is longer than the 10-second disconnect, so the link has fully
		// closed.
		idle(12);
		assertFalse(link.isConnected());
		// Called once the link is fully disconnected.
		link.interupt();
		idle(6);
		assertFalse(link.isConnected());
	}

	private Heartrate heartrate() {
		return (Heartrate) link.getCurrentCapability(CapabilityType.Heartrate);
	}

	private static int decode(int... bytes) {
		// A characteristic built away from any device, so the bytes are decoded exactly as given.
		BluetoothGattCharacteristic raw = new BluetoothGattCharacteristic(BlePeripheral.uuid(0x2A37), PROPERTY_NOTIFY, 0);
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			value[i] = (byte) bytes[i];
		}
		raw.setValue(value);
		// Wraps the characteristic, lets the factory choose the packet type from it, and reads the
		// decoded rate.
		return ((HRM_Packet) PacketFactory.create(BTLECharacteristic.create(raw))).getHeartrate();
	}

	/**
	 * Advances the main looper's virtual clock, running every task that falls due.
	 */
	private static void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
