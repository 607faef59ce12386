package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;

/**
 * A firmware upgrade worker on the firmware control point: FirmwareUpgradeController (second
 * generation), Gen3Helper (third generation), and FCP_HelperManager, which hands each call to the
 * one the device needs.
 */
public interface FCP_Helper {

	/**
	 * What the firmware helpers need of the device link.
	 */
	interface Observer extends ControlPointHelper.Observer {

		/**
		 * The firmware check found a newer firmware recommended for the device.
		 */
		void onFirmwareUpdateRequired(String currentFirmwareVersion, String recommendedFirmwareVersion);

		/**
		 * Drops the link at once and connects again a moment later.
		 */
		void interupt();

		boolean isConnected();
	}

	void cancelFirmwareUpgrade();

	/**
	 * -1 while no upgrade runs.
	 */
	int getFirmwareDownloadProgess();

	int getFirmwareFlashProgess();

	FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult();

	boolean isFirmwareUpgradeInProgress();

	void onDeviceConnected();

	void onDeviceNotConnected();

	void processPacket(Packet packet);

	/**
	 * Returns at once: SUCCESS when the upgrade has started; its progress and failure reach the
	 * listener with the handle.
	 */
	FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmware, FirmwareUpgrade.Listener listener, Object handle);
}
