package com.ralrevio.connector.capabilities;

import com.ralrevio.connector.firmware.FirmwareVersion;

/**
 * Checks and upgrades a sensor's firmware. Each upgradeFirmware call returns at once; progress and
 * failure reach the Listener together with the handle given to the call.
 */
public interface FirmwareUpgrade extends Capability {

	void cancelFirmwareUpgrade();

	void disableDebug();

	void enableDebug();

	String getCurrentFirwareRevision();

	int getFirmwareDownloadProgess();

	int getFirmwareFlashProgess();

	FirmwareUpgradeResult getLastFirmwareResult();

	String getRecommendedFirmwareRevision();

	boolean isFirmwareUpgradeInProgress();

	boolean isFirmwareUpgradeRequired();

	/**
	 * Upgrades to the recommended firmware.
	 */
	FirmwareUpgradeResult upgradeFirmware(Listener listener, Object handle);

	FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmware, Listener listener, Object handle);

	FirmwareUpgradeResult upgradeFirmware(String firmwareName, Listener listener, Object handle);

	enum FirmwareUpgradeResult {
		SUCCESS,
		UPGRADE_ALREADY_IN_PROGRESS,
		USER_CANCELLED,
		DEVICE_CONNECTION_ERROR,
		DEVICE_ERROR,
		ENCRYPTED_NOT_SUPPORTED,
		FIRMWARE_MISSING_ERROR,
		FIRMWARE_PARSE_ERROR,
		INVALID_TARGET_LOCATION_AB,
		DOWNLOAD_CONNECTION_ERROR,
		DOWNLOAD_SERVER_ERROR,
		NOT_READY;

		public boolean success() {
			return this == SUCCESS;
		}
	}

	/**
	 * Progress is in percent; done is true on the last call of a stage.
	 */
	interface Listener {
		void onFirmwareDownloadProgressChanged(Object handle, int percent, boolean done);

		void onFirmwareFlashProgressChanged(Object handle, int percent, boolean done);

		void onFirmwareUpgradeFailed(Object handle, FirmwareUpgradeResult result);
	}
}
