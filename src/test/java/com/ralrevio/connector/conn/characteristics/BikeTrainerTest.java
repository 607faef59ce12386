/*
 * Each test queues calls on the BikeTrainer capability and advances the main looper's virtual
 * clock so that the writes reach the TrainerPeripheral and its answers come back. The test then
 * compares two things: the hex of every command the peripheral recorded, in order, and the strings
 * the listener appended to events. Setup runs before every test, so each test starts with a fresh
 * link, an empty events list and a fresh peripheral. Both lists keep the order in which the calls
 * were made.
 */
package com.ralrevio.connector.conn.characteristics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonObject;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.BikeTrainer.BikeTrainerMode;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.devices.btle.util.BTLEDeviceLink;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.stub.TrainerPeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.StubServer;

/**
 * A trainer (the stand-in peripheral) linked through BTLEDeviceLink and driven through
 * BikeTrainer: each command as the bytes the trainer receives and the answer heard by the
 * listener; the info reads; a spindown started, completed and submitted as a web form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BikeTrainerTest {

	/**
	 * One string per listener callback, in arrival order, shared by all the tests.
	 */
	private final List<String> events = new ArrayList<>();
	private TrainerPeripheral device;
	private BikeTrainer trainer;

	@Before
	public void connect() {
		// The link needs the shadowed default adapter turned on before it can reach the
		// peripheral.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		device = new TrainerPeripheral("00:11:22:33:44:99", "Trainer 1234", "SN-0777", "4.2.0");
		// Uses RflktTest's shared link helper, whose client ignores every link event.
		BTLEDeviceLink link = RflktTest.link(device);
		// Two virtual seconds let the link connect and detect its capabilities, so the lookup
		// below finds the BikeTrainer.
		idle(2);
		trainer = (BikeTrainer) link.getCurrentCapability(CapabilityType.BikeTrainer);
		trainer.addListener(new BikeTrainer.Listener() {
			public void onGetAccelerometerInfoResponse(boolean ok, BikeTrainer.AccelerometerInfo info) {
				// The second flag is true only when the listener gets the same object that the
				// getter returns afterwards, not just an equal one.
				events.add("accelerometer " + ok + " " + (info != null && info == trainer.getAccelerometerInfo()));
			}
			public void onGetBikeTrainerModeResponse(boolean ok, BikeTrainerMode mode) { events.add("read mode " + ok + " " + mode); }
			public void onGetCalibrationInfoResponse(boolean ok, BikeTrainer.CalibrationInfo info) {
				events.add("calibration " + ok + " " + (info != null && info == trainer.getCalibrationInfo()));
			}
			public void onGetDeviceCapabilitiesResponse(boolean ok, int capabilities) { events.add("capabilities " + ok + " " + capabilities); }
			public void onGetDeviceInfoResponse(boolean ok, BikeTrainer.DeviceInfo info) {
				events.add("device info " + ok + " " + (info != null && info == trainer.getDeviceInfo()));
			}
			public void onGetTemperatureResponse(boolean ok, int temperature) { events.add("temperature " + ok + " " + temperature); }
			public void onSetBikeTrainerModeResponse(boolean ok, BikeTrainerMode mode) { events.add("mode " + ok + " " + mode); }
			public void onSetGradeResponse(boolean ok) { events.add("grade " + ok); }
			public void onSetRollingResistanceResponse(boolean ok) { events.add("crr " + ok); }
			public void onSetSlopeResponse(boolean ok) { events.add("slope " + ok); }
			public void onSetTempSlopeResponse(boolean ok) { events.add("temp slope " + ok); }
			public void onSetWheelCircumferenceResponse(boolean ok) { events.add("wheel " + ok); }
			public void onSetWindResistanceResponse(boolean ok) { events.add("wind resistance " + ok); }
			public void onSetWindSpeedResponse(boolean ok) { events.add("wind speed " + ok); }
			// The result's time, temperature and offset are recorded as floats, so a raw reading
			// of 215 shows as 21.5.
			public void onSpindownComplete(BikeTrainer.SpinDownResult r) { events.add("spindown " + r.getTime() + " " + r.getTemp() + " " + r.getOffset()); }
			public void onSpindownFailed() { events.add("spindown failed"); }
			public void onSpindownStarted() { events.add("spindown started"); }
			public void onTestOpticalResponse(boolean ok) { events.add("test optical " + ok); }
		});
	}

	@Test
	public void modesAndSettingsAreWrittenAndAnswered() {
		// The calls are only queued here; nothing is written until the looper runs.
		trainer.sendSetErgMode(250);
		trainer.sendSetSimMode(2.5f, 0.004f, 3.0f);
		trainer.sendSetResistanceMode(0.25f);
		trainer.sendSetGrade(-0.5f);
		trainer.sendSetGrade(1.5f);
		trainer.sendSetRollingResistance(0.0045f);
		trainer.sendSetWindResistance(0.51f);
		trainer.sendSetWindSpeed(-2.5f);
		trainer.sendSetWheelCircumference(2096.5f);
		trainer.sendSetStandardMode(12);
		// Worked examples of the rule below: 250 W is 0xFA,0x00. SIM grade 2.5 x100 = 250, Crr
		// 0.004 x1000 = 4, and wind 3.0 x1000 = 3000 = 0x0BB8, giving B8,0B. Load 0.25 inverts to
		// 0.75 x 0x3FFF = 12287 = 0x2FFF. Wind resistance 0.51 gives 510 = 0x01FE. Wind speed -2.5
		// gives -2500, whose 16-bit form is 0xF63C. The wheel's 2096.5 mm gives 20965 = 0x51E5.
		// Level 12 is sent as 9.
		idle(2);

		// Op code, then the arguments low byte first: watts; grade x100, Crr x1000, wind x1000;
		// the inverted load x0x3FFF; grade -1..1 shifted to 0..0xFFFF, above 1 held at the top;
		// Crr x10000; x1000; x1000; wheel in 0.1 mm; the level clamped to 9.
		assertEquals(List.of("42,FA,00,", "43,FA,00,04,00,B8,0B,", "40,FF,2F,", "46,00,40,", "46,FF,FF,", "44,2C,00,", "45,FE,01,",
				"47,3C,F6,", "48,E5,51,", "41,09,"), commands());
		// Every setting is answered once, in the order sent, and the two grade writes give two
		// separate answers.
		assertEquals(List.of("mode true ERG", "mode true SIM", "mode true RESISTANCE", "grade true", "grade true", "crr true", "wind resistance true",
				"wind speed true", "wheel true", "mode true STANDARD"), events);
		assertEquals(BikeTrainerMode.STANDARD, trainer.getBikeTrainerMode());
		// The getter gives the clamped level (9), not the 12 that was asked for.
		assertEquals(9, trainer.getStandardModeLevel());
		// The peripheral's own mode field agrees with the mode the capability holds.
		assertEquals(BikeTrainerMode.STANDARD, device.mode);
	}

	@Test
	public void infoReadsAnswerTheListenerAndTheGetters() {
		trainer.sendGetDeviceInfo();
		trainer.sendGetCalibrationInfo();
		trainer.sendGetAccelerometerInfo();
		trainer.sendGetTemperature();
		trainer.sendGetDeviceCapabilities();
		trainer.sendGetBikeTrainerMode();
		idle(2);

		// Each read sends only its op code plus any fixed argument bytes; the accelerometer,
		// temperature and mode reads carry no arguments.
		assertEquals(List.of("17,EC,FC,", "15,EC,FC,", "13,", "14,", "16,EC,FC,", "4A,"), commands());
		// The peripheral answers with temperature 23, capabilities 15 and mode RESISTANCE, and the
		// getters below keep those same values.
		assertEquals(List.of("device info true true", "calibration true true", "accelerometer true true", "temperature true 23",
				"capabilities true 15", "read mode true RESISTANCE"), events);
		assertEquals(23, trainer.getTemperature());
		assertEquals(15, trainer.getDeviceCapabilities());
		assertEquals(BikeTrainerMode.RESISTANCE, trainer.getBikeTrainerMode());
	}

	@Test
	public void spindownIsStartedCompletedAndSubmitted() throws Exception {
		// The completed spindown is posted to this local server, which records the form.
		StubServer server = new StubServer().start();
		try {
			trainer.sendStartSpindown();
			// One virtual second is enough for the start to be acknowledged.
			idle(1);
			assertEquals(List.of("spindown started"), events);
			assertTrue(trainer.isSpindownInProgress());

			// Raw readings: the temperature is divided by 10 (215 gives 21.5) and the offset by
			// 1000 (-125 gives -0.125), as the next assertion shows.
			assertTrue(device.endSpindown(9876, 215, -125));
			idle(1);
			assertEquals(List.of("spindown started", "spindown 9876.0 21.5 -0.125"), events);
			assertFalse(trainer.isSpindownInProgress());
			assertEquals(9876.0f, trainer.getLastSpinDownResult().getTime(), 0);
			// The tracker keeps every hit it sent, and the most recent one must carry the
			// spindownComplete action.
			List<Map<String, String>> hits = EasyTracker.getInstance(null).getSent();
			assertEquals("spindownComplete", hits.get(hits.size() - 1).get("ea"));

			// The form goes out on a thread of its own.
			JsonObject form = null;
			// Polls in real time for up to ten seconds, since the looper doesn't run the
			// submitting thread.
			for (long end = System.currentTimeMillis() + 10000; form == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
				// Reads the list while holding the server's monitor, so the read doesn't overlap
				// the other thread adding to it.
				synchronized (server) {
					List<JsonObject> forms = server.list("spindowns", null);
					form = forms.isEmpty() ? null : forms.get(0);
				}
			}
			// The form pairs the spindown result with the peripheral's name, serial and firmware,
			// all sent as strings.
			assertEquals("{\"name\":\"Trainer 1234\",\"serial\":\"SN-0777\",\"time\":\"9876.0\",\"temp\":\"21.5\",\"offset\":\"-0.125\","
					+ "\"firmware\":\"4.2.0\"}", String.valueOf(form));
		} finally {
			server.stop();
		}
	}

	@Test
	public void failedResponsesAreReportedAsFailed() {
		trainer.sendSetErgMode(180);
		// One watt over the peripheral's limit, so it refuses this one.
		trainer.sendSetErgMode(TrainerPeripheral.MAX_ERG_WATTS + 1);
		trainer.sendStartSpindown();
		// Runs the queue before the second spindown start, so the two identical starts are never
		// queued together.
		idle(1);
		// (An identical command still queued would be dropped.)
		trainer.sendStartSpindown();
		idle(1);

		// A refused mode keeps the one the trainer confirmed before.
		assertEquals(List.of("mode true ERG", "mode false null", "spindown started", "spindown failed"), events);
		assertEquals(BikeTrainerMode.ERG, trainer.getBikeTrainerMode());
		// The refused value never reached the peripheral's state.
		assertEquals(180, device.ergWatts);
	}

	/**
	 * Hex text of each command the peripheral received, in order, one entry per write.
	 */
	private List<String> commands() {
		List<String> hex = new ArrayList<>();
		for (byte[] command : device.commands) {
			hex.add(Convert.bytesToHexString(command));
		}
		return hex;
	}

	/**
	 * Advances the main looper's virtual clock, running every task that falls due in that time.
	 */
	private static void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
