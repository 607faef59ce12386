/*
 * The display link is set up in connect before each test, and every listener callback becomes one
 * string in events. Loads and updates are driven through Rflkt and then checked on the
 * DisplayPeripheral's stored configuration and shown values. Settings travel both ways: they are
 * written and then read from the peripheral's fields, or changed on the peripheral and fetched
 * again with the get calls. The static link helper is shared with BikeTrainerTest.
 */
package com.ralrevio.connector.conn.characteristics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.Rflkt.LoadConfigResult;
import com.ralrevio.connector.conn.devices.btle.util.BTLEDeviceLink;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.stub.BlePeripheral;
import com.ralrevio.stub.DisplayPeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A display (the stand-in peripheral) linked through BTLEDeviceLink and driven through
 * Rflkt: a configuration loaded, live values pushed, settings sent and read back, and the
 * display's own page turns and button presses heard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RflktTest {

	/**
	 * A configuration with one page, "main", holding two string elements keyed "hr" and "gait".
	 */
	private static final String CONFIG = "{'id':'hx','pages':[{'key':'main','elements':["
			+ "{'type':'string','key':'hr','frame':[0,0,64,20],'value':'0','font':'System19','align':'left','color':'black'},"
			+ "{'type':'string','key':'gait','frame':[0,24,64,20],'value':'-','font':'System10','align':'left','color':'black'}]}]}";

	/**
	 * One string per listener callback, in arrival order.
	 */
	private final List<String> events = new ArrayList<>();
	private DisplayPeripheral display;
	private Rflkt rflkt;

	@Before
	public void connect() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		display = new DisplayPeripheral("00:11:22:33:44:88", "ECHO 1234");
		BTLEDeviceLink link = link(display);
		idle(2);
		// Two virtual seconds of idling before this let the link finish connecting and find the
		// display's capability.
		rflkt = (Rflkt) link.getCurrentCapability(CapabilityType.Rflkt);
		rflkt.addListener(new Rflkt.Listener() {
			public void onAutoPageScrollRecieved() { events.add("scroll"); }
			public void onBacklightPercentReceived(int percent) { events.add("backlight " + percent); }
			public void onButtonStateChanged(DisplayButtonPosition pos, boolean pressed) { events.add(pos + " " + pressed); }
			public void onColorInvertedReceived(boolean inverted) { events.add("inverted " + inverted); }
			public void onConfigVersionsReceived(int[] versions) { events.add("versions " + Arrays.toString(versions)); }
			public void onDateReceived(Calendar date) { events.add(String.format("date %tF %<tT", date)); }
			public void onDisplayOptionsReceived(DisplayDateFormat d, DisplayTimeFormat t, DisplayDayOfWeek w, DisplayWatchFaceStyle s) {
				events.add("options " + d + " " + t + " " + w + " " + s);
			}
			public void onLoadComplete() { events.add("loaded"); }
			public void onLoadFailed(LoadConfigResult result) { events.add("failed " + result); }
			public void onLoadProgressChanged(int percent) { events.add(percent + "%"); }
			public void onPageIndexReceived(int pageIndex) { events.add("page " + pageIndex); }
			public void onSleepOnDisconnectReceived(boolean sleep) { events.add("sleep " + sleep); }
		});
	}

	@Test
	public void unknownConfigurationIsTransferredThenKnownByItsHash() throws Exception {
		// The display reported the versions it reads on connect; the load uses the highest.
		assertArrayEquals(new int[] { 1, 2, 3 }, rflkt.getConfigVersions());
		DisplayConfiguration config = DisplayConfiguration.fromJson(CONFIG);

		// The first load is accepted and runs in the background, so a second load straight after
		// it is refused.
		assertEquals(LoadConfigResult.SUCCESS, rflkt.loadConfig(config));
		assertTrue(rflkt.isLoading());
		assertEquals(LoadConfigResult.LOAD_ALREADY_IN_PROGRESS, rflkt.loadConfig(config));
		idle(3);

		// The display stores a configuration only when its hash and CRC match the data received.
		assertArrayEquals(config.binaryRepresentationForVersion(3), display.getConfig());
		// Progress arrives in steps and then once more as 100%, followed by the load complete
		// report.
		assertEquals(List.of("32%", "65%", "98%", "100%", "loaded"), events);
		assertFalse(rflkt.isLoading());
		assertEquals(LoadConfigResult.SUCCESS, rflkt.getLastLoadConfigResult());
		// Packet count after the first transfer, for comparison with the second load.
		int dataPackets = display.getDataPacketCount();

		events.clear();
		// A fresh but identical configuration: the display recognises it by its hash, so no data
		// packets are sent.
		assertEquals(LoadConfigResult.SUCCESS, rflkt.loadConfig(DisplayConfiguration.fromJson(CONFIG)));
		idle(2);
		assertEquals(List.of("loaded"), events);
		assertEquals(dataPackets, display.getDataPacketCount());
	}

	@Test
	public void valuesSetBetweenBeginAndEndUpdatesReachTheDisplay() {
		rflkt.loadConfig(DisplayConfiguration.fromJson(CONFIG));
		idle(3);
		// Binary keys of the two elements, for looking up what page 0 shows.
		int hr = key("hr"), gait = key("gait");

		rflkt.beginUpdates();
		assertTrue(rflkt.setValue("hr", "142"));
		assertTrue(rflkt.setValue("gait", "Trot"));
		// A key that isn't in the configuration is refused.
		assertFalse(rflkt.setValue("speed", "12"));
		// A string element's hidden flag (RFLKT_Helper only) goes in the same update.
		assertTrue(((RFLKT_Helper) rflkt).setHidden("gait", true));
		idle(1);
		// Values set since beginUpdates are held back, so the display still shows nothing.
		assertNull(display.getShown(0, hr, "value"));

		// Sends the held values and the hidden flag together.
		rflkt.endUpdates();
		idle(1);
		assertEquals("142", display.getShown(0, hr, "value"));
		assertEquals("Trot", display.getShown(0, gait, "value"));
		assertEquals("true", display.getShown(0, gait, "hidden"));
	}

	@Test
	public void settingsAreSentAndReadBack() {
		Calendar date = new GregorianCalendar(2024, Calendar.MAY, 17, 18, 30, 5);
		rflkt.sendSetPageIndex(1);
		rflkt.sendSetBacklightPercent(40);
		rflkt.sendSetColorInverted(true);
		rflkt.sendSetSleepOnDisconnect(true);
		rflkt.sendSetDate(date);
		rflkt.sendSetDisplayOptions(DisplayDateFormat.MONTH_DAY, DisplayTimeFormat.HOURS_24, DisplayDayOfWeek.MONDAY, DisplayWatchFaceStyle.ANALOG);
		rflkt.sendSetAutoPageScrollDelay(5);
		idle(2);

		assertEquals(1, display.pageIndex);
		assertEquals(40, display.backlightPercent);
		assertTrue(display.colorInverted);
		assertTrue(display.sleepOnDisconnect);
		assertEquals(5, display.autoPageScrollDelay);
		// One answer per setting, in the order sent; the scroll-delay write is answered as
		// "scroll".
		assertEquals(List.of("page 1", "backlight 40", "inverted true", "sleep true", "date 2024-05-17 18:30:05",
				"options MONTH_DAY HOURS_24 MONDAY ANALOG", "scroll"), events);
		// The capability keeps the sleep setting it confirmed.
		assertTrue(rflkt.isSleepOnDisconnect());

		// Changed on the display itself, the settings are read back.
		display.pageIndex = 2;
		display.backlightPercent = 70;
		display.colorInverted = false;
		display.date = new byte[] { (byte) 0xE9, 0x07, 12, 31, 23, 59, 58 };
		display.displayOptions = new byte[] { 0, 0, 0, 0 };
		rflkt.sendGetPageIndex();
		rflkt.sendGetBacklightPercent();
		rflkt.sendGetColorInverted();
		rflkt.sendGetDate();
		rflkt.sendGetDisplayOptions();
		// The get calls fetch what the peripheral holds now, overwriting the values set earlier.
		idle(2);
		assertEquals(2, rflkt.getPageIndex());
		assertEquals(70, rflkt.getBacklightPercent());
		assertFalse(rflkt.isColorInverted());
		// The seven date bytes are read back as this date and time.
		assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 31, 23, 59, 58).getTime(), rflkt.getDate().getTime());
		// The all-zero options read back as these four values.
		assertEquals(DisplayDateFormat.DAY_MONTH, rflkt.getDateFormat());
		assertEquals(DisplayTimeFormat.HOURS_12, rflkt.getTimeFormat());
		assertEquals(DisplayDayOfWeek.SUNDAY, rflkt.getStartDayOfWeek());
		assertEquals(DisplayWatchFaceStyle.DIGITAL, rflkt.getWatchfaceStyle());
	}

	@Test
	public void buttonPressesAndPageTurnsOnTheDisplayAreReported() {
		// Starts from an empty list, so only the reports caused by this test are checked.
		events.clear();
		display.setButton(DisplayButtonPosition.NORTH_EAST, true);
		idle(1);
		assertTrue(rflkt.isButtonPressed(DisplayButtonPosition.NORTH_EAST));

		// A page turn made on the display itself, then the button is released.
		display.showPage(1);
		display.setButton(DisplayButtonPosition.NORTH_EAST, false);
		idle(1);
		assertFalse(rflkt.isButtonPressed(DisplayButtonPosition.NORTH_EAST));
		assertEquals(1, rflkt.getPageIndex());
		// The display sends its page with the press, "page 0", and again after the page turn,
		// "page 1".
		assertEquals(List.of("page 0", "NORTH_EAST true", "page 1", "NORTH_EAST false"), events);
	}

	@Test
	public void configVersionsAreUnknownUntilTheDisplayReplies() {
		BTLEDeviceLink link = link(new DisplayPeripheral("00:11:22:33:44:99", "ECHO 5678"));
		// Runs one looper task at a time, at most 100, until the capability appears, so the
		// display's reply listing its versions hasn't been handled yet.
		for (int i = 0; i < 100 && link.getCurrentCapability(CapabilityType.Rflkt) == null; i++) {
			shadowOf(getMainLooper()).runOneTask();
		}
		assertNull(((Rflkt) link.getCurrentCapability(CapabilityType.Rflkt)).getConfigVersions());
	}

	@Test
	public void decimalValuesAreShownAsWritten() {
		rflkt.loadConfig(DisplayConfiguration.fromJson(CONFIG));
		idle(3);
		rflkt.beginUpdates();
		rflkt.setValue("hr", "3.05");
		rflkt.setValue("gait", "-0.5");
		rflkt.endUpdates();
		idle(1);
		assertEquals("3.05", display.getShown(0, key("hr"), "value"));
		assertEquals("-0.5", display.getShown(0, key("gait"), "value"));
	}

	/** A link to the device whose client ignores what it hears (BikeTrainerTest's too). */
	static BTLEDeviceLink link(BlePeripheral device) {
		// Each call opens a new link to the peripheral's device.
		return new BTLEDeviceLink(RuntimeEnvironment.getApplication(), device.getDevice(), new BTLEDeviceLink.Client() {
			public void onDeviceConnecting() {}
			public void onDeviceConnected() {}
			public void onDeviceDisconnecting() {}
			public void onDeviceDisconnected() {}
			public void onDeviceError(SensorConnectionError error) {}
			public void onNewCapabilityDetected(CapabilityType capabilityType) {}
			public void onFirmwareUpdateRequired(String current, String recommended) {}
		});
	}

	/**
	 * Takes the binary key of the first element carrying that key in the loaded configuration.
	 */
	private int key(String key) {
		return rflkt.getDisplayConfiguration().getElementsForKey(key).get(0).getBinaryKey();
	}

	/**
	 * Advances the main looper's virtual clock, running every task that falls due.
	 */
	private static void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
