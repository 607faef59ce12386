package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.DFU_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncFileDownload;
import com.ralrevio.connector.util.threading.Poller;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Upgrades the firmware of a third-generation device (platform 3), which has one bank and a DFU
 * bootloader with a control point (NORDIC_DFU_CONTROL_POINT: written, notifying) and a packet
 * characteristic (NORDIC_DFU_PACKET: written). The file is downloaded as for the second generation
 * and side A's plain image is taken. Then:
 * <ol>
 * <li>REBOOT 1 on the firmware control point: the device restarts into its bootloader, and the
 * link connects again. The device link hands over the DFU characteristics each connection shows
 * (setNordicDfuCharacteristic).</li>
 * <li>START (0x01) image length (4, LE), image CRC-32 (4, LE); the bootloader answers.</li>
 * <li>RECEIVE (0x03) receipt interval n; the image follows in packets of up to 20 bytes on the
 * packet characteristic, n at a time: after every n packets the bootloader notifies a RECEIPT of
 * the bytes taken, and the next n go. Once the image is whole it answers RECEIVE: successful when
 * the CRC matched.</li>
 * <li>ACTIVATE (0x05): the device restarts into the new firmware.</li>
 * </ol>
 * Answers are RESPONSE notifications: 0x10, the op code, the status (see DFU_Packet).
 */
public class Gen3Helper extends ControlPointHelper implements FCP_Helper {

	private static final byte OP_START = 0x01;
	private static final byte OP_RECEIVE = 0x03;
	private static final byte OP_ACTIVATE = 0x05;
	private static final int RECEIPT_INTERVAL = 8;
	private static final int PACKET_SIZE = 20;
	/** Polls (seconds) to wait for the bootloader and each of its answers. */
	private static final int TIMEOUT_POLLS = 30;

	private enum Stage {
		READY, DOWNLOADING, RESTARTING, STARTING, RECEIVING
	}

	private final Logger log = new Logger(Gen3Helper.class);
	private final Context context;
	private final Poller poller;

	/** Every field is used only while holding this helper's monitor. */
	private Stage stage = Stage.READY;
	private int ticks;
	private Notifier notifier;
	private AsyncFileDownload download;
	private FirmwareUpgradeResult lastResult;
	private byte[] image;
	private int sent;
	private BTLECharacteristic dfuControlPoint;
	private BTLECharacteristic dfuPacket;

	public Gen3Helper(FCP_Helper.Observer observer, BTLECharacteristic characteristic, Context context) {
		super(observer, characteristic);
		this.context = context;
		poller = new Poller(1000) {
			@Override
			protected void onPoll() {
				onTick();
			}
		};
	}

	/**
	 * The DFU characteristics the current connection shows; dropped when the link is lost.
	 */
	public synchronized void setNordicDfuCharacteristic(BTLECharacteristic controlPoint, BTLECharacteristic packet) {
		dfuControlPoint = controlPoint;
		dfuPacket = packet;
	}

	@Override
	public synchronized void cancelFirmwareUpgrade() {
		if (stage != Stage.READY) {
			finish(FirmwareUpgradeResult.USER_CANCELLED, true);
		}
	}

	@Override
	public synchronized int getFirmwareDownloadProgess() {
		return notifier != null ? notifier.getDownloadProgress() : -1;
	}

	@Override
	public synchronized int getFirmwareFlashProgess() {
		return notifier != null ? notifier.getFlashProgress() : -1;
	}

	@Override
	public synchronized FirmwareUpgradeResult getLastFirmwareResult() {
		return lastResult;
	}

	@Override
	public synchronized boolean isFirmwareUpgradeInProgress() {
		return stage != Stage.READY;
	}

	@Override
	public synchronized void onDeviceConnected() {
		super.onDeviceConnected();
		if (stage == Stage.RESTARTING && dfuControlPoint != null && dfuPacket != null) {
			CRC32 crc = new CRC32();
			crc.update(image, 0, image.length);
			ByteBuffer start = ByteBuffer.allocate(9).put(OP_START).put(Encode.uint32_LE(image.length)).put(Encode.uint32_LE(crc.getValue()));
			executeWriteCommand(dfuControlPoint, start.array(), "DFU_START");
			setStage(Stage.STARTING);
		}
	}

	@Override
	public synchronized void onDeviceNotConnected() {
		dfuControlPoint = null;
		dfuPacket = null;
		// The restart into the bootloader drops the link; a drop later on breaks the transfer.
		if (stage == Stage.STARTING || stage == Stage.RECEIVING) {
			finish(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR, true);
		}
	}

	@Override
	public synchronized void processPacket(Packet packet) {
		if (!packet.isType(Packet.Type.DFU_Packet)) {
			return;
		}
		DFU_Packet dfu = (DFU_Packet) packet;
		if (stage == Stage.RECEIVING && dfu.isReceipt()) {
			ticks = 0;
			notifier.notifyFirmwareFlashProgressChanged((int) (100 * dfu.getBytesReceived() / image.length), false);
			sendPackets();
		} else if (stage == Stage.STARTING && !dfu.isReceipt() && dfu.getRequestOpCode() == OP_START) {
			if (dfu.successfull()) {
				executeWriteCommand(dfuControlPoint, new byte[] { OP_RECEIVE, RECEIPT_INTERVAL }, "DFU_RECEIVE");
				sent = 0;
				sendPackets();
				setStage(Stage.RECEIVING);
			} else {
				finish(FirmwareUpgradeResult.DEVICE_ERROR, true);
			}
		} else if (stage == Stage.RECEIVING && !dfu.isReceipt() && dfu.getRequestOpCode() == OP_RECEIVE) {
			if (dfu.successfull()) {
				executeWriteCommand(dfuControlPoint, OP_ACTIVATE, "DFU_ACTIVATE");
				notifier.notifyFirmwareFlashProgressChanged(100, true);
				finish(FirmwareUpgradeResult.SUCCESS, false);
			} else {
				finish(FirmwareUpgradeResult.DEVICE_ERROR, true);
			}
		} else {
			log.w("processPacket unexpected", packet, "in", stage);
		}
	}

	@Override
	public synchronized FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmware, FirmwareUpgrade.Listener listener, Object handle) {
		if (stage != Stage.READY) {
			return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
		}
		notifier = new Notifier(mCallbackHandler, listener, handle);
		lastResult = null;
		File file = firmware.getDownloadFile(context, FirmwareFileType.WFFIRMWARE);
		FirmwareUpgradeResult result;
		if (file.isFile()) {
			result = restart(file);
		} else {
			download = new AsyncFileDownload(firmware.getDownloadUrl(FirmwareFileType.WFFIRMWARE), file, context, downloadObserver);
			result = download.begin().success() ? FirmwareUpgradeResult.SUCCESS : FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
			if (result.success()) {
				setStage(Stage.DOWNLOADING);
			}
		}
		if (!result.success()) {
			// Told to the caller by the result alone.
			finish(result, false);
		}
		return result;
	}

	@Override
	protected void clearListeners() {
	}

	private final AsyncFileDownload.Observer downloadObserver = new AsyncFileDownload.Observer() {
		@Override
		public void onDownloadProgressChanged(AsyncFileDownload download, int percent) {
			synchronized (Gen3Helper.this) {
				if (stage == Stage.DOWNLOADING) {
					notifier.notifyFirmwareDownloadProgressChanged(percent, false);
				}
			}
		}

		@Override
		public void onDownloadFailed(AsyncFileDownload download, AsyncDownloadError error) {
			synchronized (Gen3Helper.this) {
				if (stage == Stage.DOWNLOADING) {
					finish(error == AsyncDownloadError.CONNECTION_ERROR ? FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR
							: FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR, true);
				}
			}
		}

		@Override
		public void onDownloadComplete(AsyncFileDownload download, File file) {
			synchronized (Gen3Helper.this) {
				if (stage == Stage.DOWNLOADING) {
					Gen3Helper.this.download = null;
					FirmwareUpgradeResult result = restart(file);
					if (!result.success()) {
						finish(result, true);
					}
				}
			}
		}
	};

	/**
	 * Takes the image from the file and restarts the device into its bootloader.
	 */
	private FirmwareUpgradeResult restart(File file) {
		WBFirmwarePackage firmwarePackage = WBFirmwarePackage.fromFile(file, true);
		WBFirmware firmware = firmwarePackage != null ? firmwarePackage.getFirmwarePlain() : null;
		if (firmwarePackage == null) {
			return FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
		} else if (firmware == null) {
			return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
		} else if (!((FCP_Helper.Observer) getObserver()).isConnected()) {
			return FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
		}
		image = firmware.getData();
		notifier.notifyFirmwareDownloadProgressChanged(100, true);
		notifier.notifyFirmwareFlashProgressChanged(0, false);
		executeWriteCommand(new byte[] { FCP_OpCode.REBOOT.getCode(), 1 }, "REBOOT_TO_BOOTLOADER");
		setStage(Stage.RESTARTING);
		return FirmwareUpgradeResult.SUCCESS;
	}

	/**
	 * The next RECEIPT_INTERVAL packets of the image.
	 */
	private void sendPackets() {
		for (int i = 0; i < RECEIPT_INTERVAL && sent < image.length; i++) {
			int end = Math.min(sent + PACKET_SIZE, image.length);
			executeWriteCommand(dfuPacket, Arrays.copyOfRange(image, sent, end), "DFU_PACKET");
			sent = end;
		}
	}

	private void onTick() {
		synchronized (this) {
			if (++ticks >= TIMEOUT_POLLS && stage != Stage.DOWNLOADING) {
				log.e("onTick TIMEOUT in", stage);
				finish(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR, true);
			}
		}
	}

	/**
	 * Ends the upgrade with its result; the listener hears a failure when notify is set.
	 */
	private void finish(FirmwareUpgradeResult result, boolean notify) {
		log.ie(result.success(), "finish", result);
		if (notify) {
			notifier.notifyFirmwareUpgradeFailed(result);
		}
		if (download != null) {
			download.cancel();
			download = null;
		}
		notifier = null;
		image = null;
		lastResult = result;
		setStage(Stage.READY);
		GoogleAnalytics.firmwareUpgradeResult(context, getObserver().getName(), result);
	}

	private void setStage(Stage newStage) {
		log.i("setStage", stage, ">>", newStage);
		stage = newStage;
		ticks = 0;
		if (newStage == Stage.READY) {
			poller.stop();
		} else {
			poller.restart();
		}
	}
}
