package com.ralrevio.connector.firmware;

import android.content.Context;
import android.os.Handler;

import com.belvavia.utils.constants.Constants;
import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.WFUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks a device's firmware revision against the firmware catalogue on the app's server
 * (Constants.HOST_ROOT + "/firmware/catalogue"):
 *
 * <pre>
 * {"firmware": [{"productId": 4660, "name": "TICKR", "version": "1.1.0", "file": "tickr-1.1.0"}, ...]}
 * </pre>
 *
 * A release is for a device whose product id (from its device info) or name (its start) matches;
 * the highest version of a device's releases is the one recommended. A release's firmware file is
 * at HOST_ROOT + "/firmware/files/" + file + ".wffirmware". The catalogue is fetched once, on a
 * thread of its own, by the first check; a check made before it has arrived is answered when it
 * arrives. The observer hears on the thread that built the checker.
 */
public class FirmwareChecker2 {

	public interface Observer {
		void onFirmwareUpdateRequired(String currentFirmwareVersion, String recommendedFirmwareVersion);
	}

	private static final Logger logger = new Logger(FirmwareChecker2.class);

	private final Observer observer;
	private final Handler handler = new Handler();

	private JSONArray catalogue;
	private boolean loading;

	/** The device last checked, and its revision. */
	private int productId = -1;
	private String deviceName;
	private String currentRevision;

	/** The device's releases by version, and the highest. */
	private final Map<String, FirmwareVersion> releases = new LinkedHashMap<String, FirmwareVersion>();
	private String recommendedVersion;

	public FirmwareChecker2(Context context, Observer observer) {
		this.observer = observer;
	}

	public synchronized String getRecommendedFirmwareVersionNumber() {
		return recommendedVersion;
	}

	public synchronized FirmwareVersion getRecommendedFirmwareVersion() {
		return recommendedVersion != null ? releases.get(recommendedVersion) : null;
	}

	/**
	 * One of the device's releases, by its version; null when the device has none of that version.
	 */
	public synchronized FirmwareVersion getFirmware(String name) {
		return releases.get(name);
	}

	/**
	 * True when the recommended firmware is newer than the revision (e.g. "1.0.3A": a trailing
	 * side letter is not part of the version).
	 */
	public synchronized boolean isFirmwareUpgradeRequired(String currentRevision) {
		return recommendedVersion != null && compareVersions(currentRevision, recommendedVersion) < 0;
	}

	/**
	 * Checks the device by its product id; true (and the observer told) when an upgrade is
	 * required.
	 */
	public boolean checkFirmwareUsingDeviceInfo(FCPR_ReadDeviceInfoPacket deviceInfo, String currentRevision) {
		return check(Decode.uint16(deviceInfo.getProductId(0), deviceInfo.getProductId(1)), null, currentRevision);
	}

	/**
	 * Checks the device by its name, for a device that gave no device info.
	 */
	public boolean checkFirmwareUsingName(String deviceName, String currentRevision) {
		return check(-1, deviceName, currentRevision);
	}

	private boolean check(int productId, String deviceName, String currentRevision) {
		synchronized (this) {
			this.productId = productId;
			this.deviceName = deviceName;
			this.currentRevision = currentRevision;
			if (catalogue == null) {
				loadCatalogue();
				return false;
			}
		}
		return evaluate();
	}

	/**
	 * Finds the device's releases in the catalogue and tells the observer when the device's
	 * revision is older than the recommended one.
	 */
	private boolean evaluate() {
		String current;
		String recommended;
		synchronized (this) {
			releases.clear();
			recommendedVersion = null;
			for (int i = 0; i < catalogue.length(); i++) {
				JSONObject release = catalogue.optJSONObject(i);
				String name = release.optString("name", null);
				if ((productId >= 0 && release.optInt("productId", -1) == productId)
						|| (deviceName != null && name != null && deviceName.startsWith(name))) {
					String version = release.optString("version");
					releases.put(version, new FirmwareVersion(version, filesUrl() + release.optString("file")));
					if (recommendedVersion == null || compareVersions(version, recommendedVersion) > 0) {
						recommendedVersion = version;
					}
				}
			}
			if (!isFirmwareUpgradeRequired(currentRevision)) {
				logger.i("evaluate firmware up to date", currentRevision, recommendedVersion);
				return false;
			}
			current = currentRevision;
			recommended = recommendedVersion;
		}
		observer.onFirmwareUpdateRequired(current, recommended);
		return true;
	}

	private void loadCatalogue() {
		if (loading) {
			return;
		}
		loading = true;
		final String url = Constants.HOST_ROOT + "/firmware/catalogue";
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String text = WFUtility.downloadSync(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onCatalogue(text);
					}
				});
			}
		}, "FirmwareChecker2").start();
	}

	private void onCatalogue(String text) {
		synchronized (this) {
			loading = false;
			try {
				catalogue = text != null ? new JSONObject(text).getJSONArray("firmware") : null;
			} catch (JSONException e) {
				logger.e("onCatalogue", e);
			}
			if (catalogue == null) {
				// Not reached or not read: the next check tries again.
				logger.e("onCatalogue no catalogue");
				return;
			}
		}
		evaluate();
	}

	private static String filesUrl() {
		return Constants.HOST_ROOT + "/firmware/files/";
	}

	/**
	 * Compares dotted versions number by number; what follows a number's digits (a side letter) is
	 * left out, and a missing number counts as 0.
	 */
	static int compareVersions(String a, String b) {
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int diff = number(as, i) - number(bs, i);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
