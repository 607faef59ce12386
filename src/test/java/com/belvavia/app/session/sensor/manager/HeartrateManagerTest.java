package com.belvavia.app.session.sensor.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.belvavia.app.session.sensor.manager.model.Heartrate;
import com.belvavia.app.session.sensor.manager.model.SessionDataModel;
import com.belvavia.model.User;
import com.ralrevio.stub.HeartRateStrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * HeartrateManager as SessionService creates it: it finds the strap, connects, and turns its beats
 * into the session's heart rate; a lost strap marks the heart rate disconnected until it is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HeartrateManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private int viewUpdates;

	@Test
	public void strapBeatsBecomeTheSessionsHeartRate() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		HeartRateStrap strap = new HeartRateStrap("00:11:22:33:44:55", "TICKR 1234", 60, "SN-0042", "3.1.4A");
		SessionDataModel model = new SessionDataModel(new User());
		HeartrateManager manager = new HeartrateManager(context, model, new HeartrateManager.HRManagerCallbacks() {
			public void updateViews() {
				viewUpdates++;
			}
		});
		idle(4);
		assertTrue(strap.isConnected());
		Heartrate heartrate = model.getHeartrate();
		assertEquals("TICKR 1234", heartrate.getDeviceName());
		assertEquals("GOOD", heartrate.getBatteryLevel());

		manager.start();
		for (int bpm : new int[] { 90, 130, 110 }) {
			strap.beat(bpm);
			idle(1);
		}
		assertEquals(Heartrate.State.VALID, heartrate.getState());
		assertEquals(110, heartrate.getValue());
		assertEquals(130, heartrate.getMax());
		assertEquals(110, heartrate.getAvg());
		assertTrue(viewUpdates >= 5);

		// Out of range: the connection error marks the heart rate disconnected, keeping max and
		// average; back in range, the strap is found and connected again and its beats count.
		strap.setInRange(false);
		idle(1);
		assertEquals(Heartrate.State.DISCONNECTED, heartrate.getState());
		assertEquals(130, heartrate.getMax());
		strap.setInRange(true);
		idle(12);
		assertTrue(strap.isConnected());
		strap.beat(150);
		idle(1);
		assertEquals(Heartrate.State.VALID, heartrate.getState());
		assertEquals(150, heartrate.getMax());
		assertEquals(120, heartrate.getAvg());

		manager.cleanup();
		idle(11);
		assertFalse(strap.isConnected());
	}

	private static void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
