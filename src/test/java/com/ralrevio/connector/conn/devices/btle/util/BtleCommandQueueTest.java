/*
 * Checks BtleCommandQueue against a Robolectric shadow BluetoothGatt whose callback writes each
 * operation that reaches it into sent, while the queue's host collects reported errors in errors.
 * Each test enables the queue, queues commands, starts it with checkNext, and moves the main
 * looper's clock with idle so that sends, retries and later commands run. The
 * markCharacteristicCompleted and markDescriptorCompleted calls play the device's answers, and
 * each answer lets the next queued command go out.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.devices.btle.util.BTLECommandQueueElement.CommandType;
import com.ralrevio.stub.BlePeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * BtleCommandQueue: one GATT operation at a time in queue order, re-sent while unanswered and
 * dropped with an error after 10 retries, and failed operations reported to its host. Its package
 * is instrumented so that the queue's clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = "com.ralrevio.connector.conn.devices.btle.util")
public class BtleCommandQueueTest {

	/**
	 * Each entry names the operation and characteristic type, plus the first value byte for
	 * writes, in the order the GATT callbacks fired.
	 */
	private final List<String> sent = new ArrayList<>();
	private final List<SensorConnectionError> errors = new ArrayList<>();
	private BluetoothGatt gatt;
	private BtleCommandQueue queue;
	private BTLECharacteristic battery, controlPoint, firmwareRevision;

	@Before
	public void setUp() {
		gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
		// These callbacks fire for operations that reached the GATT, so sent shows what was
		// actually issued, not what was only queued.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				sent.add("read " + BTLECharacteristic.create(c).getType());
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				sent.add("write " + BTLECharacteristic.create(c).getType() + " " + c.getValue()[0]);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				sent.add("cccd " + BTLECharacteristic.create(d.getCharacteristic()).getType() + " " + d.getValue()[0]);
			}
		});
		// The battery level is readable with value 90, the control point is writable and
		// indicatable with no value, and the firmware revision is readable.
		BlePeripheral device = new BlePeripheral("00:11:22:33:44:77", "KICKR");
		BluetoothGattService service = device.addService(0x1818);
		battery = BTLECharacteristic.create(device.addCharacteristic(service, 0x2A19, PROPERTY_READ, new byte[] { 90 }));
		controlPoint = BTLECharacteristic.create(device.addCharacteristic(service, 0xE005, PROPERTY_WRITE | PROPERTY_INDICATE, null));
		firmwareRevision = BTLECharacteristic.create(device.addCharacteristic(service, 0x2A26, PROPERTY_READ, new byte[] { '1' }));

		queue = new BtleCommandQueue(new BtleCommandQueue.CommandHost() {
			public BluetoothGatt getGatt() {
				return gatt;
			}

			public void onError(SensorConnectionError error) {
				errors.add(error);
			}
		});
	}

	@Test
	public void sendsOneCommandAtATimeInQueueOrder() {
		queue.readCharacteristic(firmwareRevision); // dropped: the queue is not enabled yet
		queue.enable();
		queue.readCharacteristic(battery);
		queue.writeCharacteristic(controlPoint, new byte[] { 7 }, "CMD");
		queue.readCharacteristic(battery); // the same command is queued only once
		queue.readCharacteristic(firmwareRevision);
		queue.checkNext();
		// Nothing has been answered yet, so only the head of the queue has gone out after a
		// second.
		idle(1);
		assertEquals(List.of("read BATTERY_LEVEL"), sent);

		queue.markCharacteristicCompleted(battery, CommandType.CHARACTERISTIC_CMD_READ);
		idle(1);
		queue.markCharacteristicCompleted(controlPoint, CommandType.CHARACTERISTIC_CMD_WRITE);
		idle(1);
		queue.markCharacteristicCompleted(firmwareRevision, CommandType.CHARACTERISTIC_CMD_READ);
		// The wait is long enough that any unwanted retry would show up in sent.
		idle(60);
		assertEquals(List.of("read BATTERY_LEVEL", "write CYC_POWER_METER_WAHOO_CONTROL_POINT 7", "read DEVICE_FIRMWARE_REV"), sent);
		assertEquals(List.of(), errors);
	}

	@Test
	public void unansweredCommandIsRetriedTenTimesThenDroppedWithAnError() {
		queue.enable();
		queue.readCharacteristic(battery);
		queue.readCharacteristic(firmwareRevision);
		queue.checkNext();
		// Eleven copies are the first send plus ten retries, all before the queue gives up.
		idle(64);
		assertEquals(Collections.nCopies(11, "read BATTERY_LEVEL"), sent);
		assertEquals(List.of(), errors);

		// Five seconds later the queue drops the battery read, reports a read error and sends the
		// firmware read as the twelfth entry.
		idle(5);
		assertEquals("read DEVICE_FIRMWARE_REV", sent.get(11));
		assertEquals(List.of(SensorConnectionError.BTLE_READ_CHARACTERISTICS_ERROR), errors);
	}

	@Test
	public void commandInFlightWhenDisabledDoesNotHoldBackLaterOnes() {
		queue.enable();
		queue.readCharacteristic(battery);
		queue.checkNext();
		idle(1);
		// The battery read is never answered, yet after disable and enable the firmware read still
		// goes out, so disabling lets go of the command in flight.
		queue.disable();
		queue.enable();
		queue.readCharacteristic(firmwareRevision);
		queue.checkNext();
		idle(1);
		assertEquals(List.of("read BATTERY_LEVEL", "read DEVICE_FIRMWARE_REV"), sent);
	}

	@Test
	public void failedGattOperationsAreReported() {
		// From here on every characteristic write on this GATT returns a failure.
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		queue.enable();
		// This is queued directly to switch on indications through the control point's
		// configuration descriptor, and its value's first byte, 2, is what sent records.
		queue.queueCommand(new BTLECommandQueueElement(controlPoint,
				controlPoint.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION),
				CommandType.DESCRIPTOR_SET_INDICATION, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, "INDICATE"));
		queue.writeCharacteristic(controlPoint, new byte[] { 7 }, "CMD");
		queue.checkNext();
		// The CMD write waits behind the descriptor write, which has not been answered yet.
		idle(1);
		// The indication is switched on locally too, which this GATT refuses.
		assertEquals(List.of("cccd CYC_POWER_METER_WAHOO_CONTROL_POINT 2"), sent);
		assertEquals(List.of(SensorConnectionError.BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR), errors);

		// Answering the descriptor lets the CMD write run, and its refusal is reported as a
		// configuration error.
		queue.markDescriptorCompleted(controlPoint.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION));
		idle(1);
		assertEquals(List.of(SensorConnectionError.BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,
				SensorConnectionError.BTLE_CONFIGURE_CHARACTERISTICS_ERROR), errors);
	}

	/**
	 * This runs every main-looper task that falls due within the given seconds, including the
	 * queue's timers, whose clock is Robolectric's.
	 */
	private static void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
