/*
 * The tests publish releases to a local StubServer, connect a FirmwarePeripheral through
 * HardwareConnector, and wait until the connector has compared the device's revision with that
 * catalogue. They then call FirmwareUpgrade and follow the download, flash and failure reports
 * through one shared listener that fills events and flashed. await alternates virtual looper time
 * with short real sleeps because the download runs on a thread of its own. The field product must
 * be set before both publish and connect, because it is used for the catalogue entries and the
 * device's address.
 */
package com.ralrevio.connector.conn.characteristics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.google.gson.JsonObject;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.stub.FirmwarePeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import server.StubServer;

/**
 * A device with a bootloader (the stand-in peripheral) connected through
 * HardwareConnector, its firmware checked against the replacement server's catalogue and upgraded
 * through FirmwareUpgrade, and its debug data heard through FirmwareDebug.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirmwareUpgradeTest {

	/** The product of the next device connected and release published. */
	private int product = 0x0102;

	/**
	 * One "name current -> recommended" entry per update-required callback from the connector.
	 */
	private final List<String> required = new ArrayList<>();
	private final List<String> events = new ArrayList<>();
	/**
	 * Every flash percentage reported, in order, for assertRising.
	 */
	private final List<Integer> flashed = new ArrayList<>();
	private final FirmwareUpgrade.Listener listener = new FirmwareUpgrade.Listener() {
		public void onFirmwareDownloadProgressChanged(Object handle, int percent, boolean done) {
			if (done) events.add(handle + " downloaded");
		}
		public void onFirmwareFlashProgressChanged(Object handle, int percent, boolean done) {
			flashed.add(percent);
			if (done) events.add(handle + " flashed");
			// A user cancels while it's flashing.
			if (percent > cancelAbove) upgrade.cancelFirmwareUpgrade();
		}
		public void onFirmwareUpgradeFailed(Object handle, FirmwareUpgradeResult result) {
			events.add(handle + " " + result);
		}
	};
	/**
	 * The flash percentage above which the listener cancels the upgrade.
	 */
	private int cancelAbove = 100;
	private StubServer server;
	private FirmwareUpgrade upgrade;
	private FirmwarePeripheral device;
	private SensorConnection connection;

	@Before
	public void startServer() throws Exception {
		// A fresh server per test, so catalogues never carry over between tests.
		server = new StubServer().start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void requiredUpgradeIsReportedThenDownloadedAndWritten() {
		// Two releases for the same product; the higher one, 1.1.0, is expected as the
		// recommendation.
		publish("1.0.4", file(FirmwarePeripheral.image("1.0.4", 600)));
		publish("1.1.0", file(FirmwarePeripheral.image("1.1.0", 600)));
		connect(2, "1.0.0");
		// A platform-2 device reports its revision with the running side's letter, so 1.0.0 reads
		// as 1.0.0A.
		await(() -> required.contains("HX 7 1.0.0A -> 1.1.0"));
		assertTrue(upgrade.isFirmwareUpgradeRequired());
		assertEquals("1.1.0", upgrade.getRecommendedFirmwareRevision());

		// With no version given, the recommended revision is used.
		assertEquals(FirmwareUpgradeResult.SUCCESS, upgrade.upgradeFirmware(listener, "h"));
		// A second upgrade is refused while the first is still running, even for another version.
		assertEquals(FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS, upgrade.upgradeFirmware("1.0.4", listener, "h2"));
		await(() -> !upgrade.isFirmwareUpgradeInProgress());

		// Written to side B, the one not running, in blocks the device checked; then run.
		assertEquals(List.of("h downloaded", "h flashed"), events);
		assertEquals(FirmwareUpgradeResult.SUCCESS, upgrade.getLastFirmwareResult());
		assertRising(flashed);
		await(() -> device.getRevision().equals("1.1.0B"));
		// Side B, index 1, now holds the new image byte for byte.
		assertArrayEquals(FirmwarePeripheral.image("1.1.0", 600), device.getImage(1));
	}

	@Test
	public void anotherProductsReleaseOfTheSameVersionIsNotReused() {
		publish("1.1.0", file(FirmwarePeripheral.image("1.1.0", 600)));
		// Same version number, different product and a 700-byte image; the device below must still
		// get its own product's 600-byte image.
		product = 0x0103;
		publish("1.1.0", file(FirmwarePeripheral.image("1.1.0", 700)));
		// Product is 0x0103 here, so this device and its address belong to the other product.
		connect(2, "1.0.0");
		await(() -> upgrade.getRecommendedFirmwareRevision() != null);
		upgrade.upgradeFirmware(listener, "o");
		await(() -> !upgrade.isFirmwareUpgradeInProgress());

		product = 0x0102;
		// A new connection, for product 0x0102, on its own address.
		connect(2, "1.0.0");
		await(() -> upgrade.getRecommendedFirmwareRevision() != null);
		upgrade.upgradeFirmware(listener, "h");
		await(() -> !upgrade.isFirmwareUpgradeInProgress());

		assertEquals(List.of("o downloaded", "o flashed", "h downloaded", "h flashed"), events);
		await(() -> device.getRevision().equals("1.1.0B"));
		// The 600-byte image proves that the 0x0102 release was downloaded, not the file fetched
		// for 0x0103.
		assertArrayEquals(FirmwarePeripheral.image("1.1.0", 600), device.getImage(1));
	}

	@Test
	public void failedDownloadAndUnreadableFirmwareAreReported() {
		// A catalogue entry with no file behind it, so its download fails.
		publish("1.0.5", null);
		// A file whose data can't be parsed.
		publish("1.0.6", "WFFIRMWARE\nB PLAIN 00042000 2 8a9136aa\n0g0g\n");
		connect(2, "1.0.0");
		await(() -> upgrade.getRecommendedFirmwareRevision() != null);

		// A version missing from the catalogue is refused at once, with no listener call, which is
		// why no "x" event appears below.
		assertEquals(FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR, upgrade.upgradeFirmware("9.9.9", listener, "x"));
		assertEquals(FirmwareUpgradeResult.SUCCESS, upgrade.upgradeFirmware("1.0.5", listener, "a"));
		await(() -> !upgrade.isFirmwareUpgradeInProgress());
		assertEquals(FirmwareUpgradeResult.SUCCESS, upgrade.upgradeFirmware("1.0.6", listener, "b"));
		await(() -> !upgrade.isFirmwareUpgradeInProgress());
		// Runs any reports still pending after the second failure.
		idle(1);

		assertEquals(List.of("a DOWNLOAD_SERVER_ERROR", "b FIRMWARE_PARSE_ERROR"), events);
		assertEquals(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR, upgrade.getLastFirmwareResult());
		// Neither failure touched the device.
		assertEquals("1.0.0A", device.getRevision());
	}

	@Test
	public void cancelledUpgradeLeavesTheDeviceOnItsFirmware() {
		// A 2000-byte image makes the flash report many percentages before it ends, so the cancel
		// at 20 lands midway.
		publish("1.1.0", file(FirmwarePeripheral.image("1.1.0", 2000)));
		connect(2, "1.0.0");
		await(() -> upgrade.getRecommendedFirmwareRevision() != null);

		cancelAbove = 20;
		upgrade.upgradeFirmware(listener, "c");
		await(() -> !upgrade.isFirmwareUpgradeInProgress());
		// Fifteen more virtual seconds show that nothing resumes or completes after the cancel.
		idle(15);

		assertEquals(List.of("c downloaded", "c USER_CANCELLED"), events);
		assertEquals(FirmwareUpgradeResult.USER_CANCELLED, upgrade.getLastFirmwareResult());
		assertEquals("1.0.0A", device.getRevision());
		// Nothing was kept on side B.
		assertNull(device.getImage(1));
	}

	@Test
	public void thirdGenerationDeviceIsUpgradedThroughItsBootloader() {
		publish("2.1.0", file(FirmwarePeripheral.image("2.1.0", 1000)));
		// A platform-3 device reports its revision with no side letter, as the required string
		// below shows.
		connect(3, "2.0.0");
		await(() -> required.contains("HX 7 2.0.0 -> 2.1.0"));

		assertEquals(FirmwareUpgradeResult.SUCCESS, upgrade.upgradeFirmware(listener, "g"));
		await(() -> !upgrade.isFirmwareUpgradeInProgress());

		assertEquals(List.of("g downloaded", "g flashed"), events);
		assertEquals(FirmwareUpgradeResult.SUCCESS, upgrade.getLastFirmwareResult());
		assertRising(flashed);
		await(() -> device.getRevision().equals("2.1.0"));
		// A platform-3 device is written at image index 0 and runs it, reporting 2.1.0 with no
		// letter.
		assertArrayEquals(FirmwarePeripheral.image("2.1.0", 1000), device.getImage(0));
	}

	@Test
	public void debugDataIsHeardWhileEnabled() {
		connect(2, "1.0.0");
		FirmwareDebug debug = (FirmwareDebug) connection.getCurrentCapability(CapabilityType.FirmwareDebug);
		List<String> lines = new ArrayList<>();
		// Records each debug payload as text.
		debug.addListener(data -> lines.add(new String(data)));

		upgrade.enableDebug();
		idle(1);
		upgrade.disableDebug();
		idle(1);

		// Only the reply to the enable is heard; once debug is disabled, nothing more arrives.
		assertEquals(List.of("ENABLE_DEBUG ok"), lines);
		// The capability also keeps the last data it heard.
		assertArrayEquals("ENABLE_DEBUG ok".getBytes(), debug.getDebugData());
	}

	/** Connects to the device through HardwareConnector, as the app does. */
	private void connect(int platform, String version) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Builds the address from the product, so each product gets its own address; 0x0102 gives
		// "00:11:22:33:01:02".
		String address = String.format("00:11:22:33:%02X:%02X", product >> 8, product & 0xFF);
		// A new device on every call, which replaces the field the assertions read.
		device = new FirmwarePeripheral(address, "HX 7", product, platform, version);
		HardwareConnector connector = new HardwareConnector(RuntimeEnvironment.getApplication(), new HardwareConnector.Callback() {
			public void connectedSensor(SensorConnection connection) {}
			public void connectorStateChanged(NetworkType networkType, HardwareConnectorState state) {}
			public void disconnectedSensor(SensorConnection connection) {}
			public void hasData() {}
			public void onFirmwareUpdateRequired(SensorConnection connection, String current, String recommended) {
				// Records the device name with the current and recommended revisions, for the
				// waits in the tests.
				required.add(connection.getDeviceName() + " " + current + " -> " + recommended);
			}
		});
		connection = connector.requestSensorConnection(new ConnectionParams(NetworkType.BTLE, SensorType.NONE, "HX 7", address),
				new SensorConnection.Listener() {
					public void onNewCapabilityDetected(SensorConnection connection, CapabilityType capabilityType) {}
					public void onSensorConnectionError(SensorConnection connection, SensorConnectionError error) {}
					public void onSensorConnectionStateChanged(SensorConnection connection, SensorConnectionState state) {}
				});
		// Three virtual seconds let the connection be set up and its capabilities found before
		// FirmwareUpgrade is looked up.
		idle(3);
		upgrade = (FirmwareUpgrade) connection.getCurrentCapability(CapabilityType.FirmwareUpgrade);
	}

	private void publish(String version, String text) {
		JsonObject release = new JsonObject();
		// The product is stored as a decimal number, so the file name for 0x0102 and 1.1.0 becomes
		// "hx258-1.1.0".
		release.addProperty("productId", product);
		release.addProperty("version", version);
		release.addProperty("file", "hx" + product + "-" + version);
		// The release goes into the catalogue even when text is null; only the file entry depends
		// on text.
		server.list("firmware", null).add(release);
		if (text != null) {
			JsonObject file = new JsonObject();
			file.addProperty("file", "hx" + product + "-" + version);
			file.addProperty("text", text);
			server.list("firmwareFiles", null).add(file);
		}
	}

	/** A .wffirmware file with the image for both sides. */
	private static String file(byte[] image) {
		// One CRC32 over the image serves both sides, since both get the same bytes.
		CRC32 crc = new CRC32();
		crc.update(image);
		StringBuilder text = new StringBuilder("WFFIRMWARE\n# test image\n");
		for (long base : new long[] { FirmwarePeripheral.A_BASE, FirmwarePeripheral.B_BASE }) {
			// A header line per side: the letter, PLAIN, the base address in unpadded hex, the
			// length in bytes and the CRC in unpadded hex. Then comes one line of two-digit
			// lowercase hex per byte.
			text.append(base == FirmwarePeripheral.A_BASE ? "A" : "B").append(" PLAIN ").append(Long.toHexString(base)).append(' ')
					.append(image.length).append(' ').append(Long.toHexString(crc.getValue())).append('\n');
			for (byte b : image) {
				text.append(String.format("%02x", b));
			}
			text.append('\n');
		}
		return text.toString();
	}

	private static void assertRising(List<Integer> percents) {
		// Demands more than five reports, each no lower than the one before, ending at 100.
		assertTrue(percents.size() > 5);
		for (int i = 1; i < percents.size(); i++) {
			assertTrue(percents.get(i) >= percents.get(i - 1));
		}
		assertEquals(100, (int) percents.get(percents.size() - 1));
	}

	/** Runs the device link (and the stand-ins) until done; downloads run on threads of their own. */
	private static void await(BooleanSupplier done) {
		// At most 3000 rounds of 100 ms of virtual time each, with 1 ms of real sleep so the
		// download threads can progress.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Fails the test if the condition never came true.
		assertTrue(done.getAsBoolean());
		// Runs whatever became due at the current virtual time before the test goes on.
		idle(0);
	}

	private static void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
