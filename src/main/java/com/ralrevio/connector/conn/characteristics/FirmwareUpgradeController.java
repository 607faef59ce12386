/*
 * Runs a firmware upgrade for a connected device as a state machine that moves through READY,
 * DOWNLOADING, RESTARTING, INITIALIZING_FLASH and FLASHING. Public calls, incoming control-point
 * packets, download callbacks and poller ticks are all turned into UpgradeEvent values and passed
 * to the synchronized handleEvent, which hands each one to the handler for the current stage. A
 * run either flashes a firmware file already on disk or downloads it first. It then asks the
 * observer to interrupt the connection, waits for the device to reconnect and sends an
 * init-transfer request. From there it writes one data packet per device response, and it finishes
 * on the end-transfer response with a reboot request. All mutable run data lives in one
 * FirmwareUpgradeState, guarded by that object's own lock after construction, and gotoReadyState
 * is the one path back to READY that clears it and records the result.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.Listener;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic.Type;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncFileDownload;
import com.ralrevio.connector.util.threading.Poller;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Drives a firmware upgrade over the firmware control point characteristic.
 */
class FirmwareUpgradeController extends ControlPointHelper implements FCP_Helper {

    /**
     * Inputs to the state machine, each passed to handleEvent with its payload in args. That
     * payload is the response packet for the three *_req_rsp events, the File for
     * download_complete, an Integer percent for download_progress and a FirmwareUpgradeResult for
     * download_failed. user_upgrade carries the version, the listener and the handle, in that
     * order.
     */
    private static enum UpgradeEvent {
        user_upgrade,
        user_cancel,
        download_progress,
        download_complete,
        download_failed,
        init_transfer_req_rsp,
        data_packet_req_rsp,
        end_transfer_req_rsp,
        device_connected,
        device_disconnected,
        timer_tick
    }

    /**
     * Stages in the order a successful run visits them, apart from READY→RESTARTING when the file
     * is already on disk. Every failure, cancel or timeout returns to READY through
     * gotoReadyState.
     */
    private static enum UpgradeStage {
        READY,              // User may initiate a firmware upgrade.
        DOWNLOADING,        // Firmware download in progress.
        RESTARTING,         // Device is rebooting.
        INITIALIZING_FLASH, // Device is preparing for flash.
        FLASHING,           // Firmware flash in progress.
    }

    private final Logger log = new Logger(FirmwareUpgradeController.class);

    /**
     * Used to locate the download file, to build the AsyncFileDownload and for analytics calls.
     */
    private final Context context;
    /**
     * Shared by the API thread, the poller, packet callbacks and download callbacks; every access
     * after construction is wrapped in synchronized (state).
     */
    private final FirmwareUpgradeState state;
    /**
     * Drives timer_tick while a run is active and also supplies the elapsed time reported when
     * flashing succeeds.
     */
    private final Poller poller;

    public FirmwareUpgradeController(@NonNull FCP_Helper.Observer upgradeObserver,
                                     @NonNull BTLECharacteristic characteristic,
                                     @NonNull Context context,
                                     @NonNull FCPR_ReadDeviceInfoPacket deviceInfo) {
        super(upgradeObserver, characteristic);
        state = new FirmwareUpgradeState();
        // Ticks enter the same state machine as every other event. setStage restarts the poller on
        // leaving READY and stops it on returning, and the handlers use the resulting stageTicks
        // for periodic logging and the RESTARTING timeout.
        poller = new Poller(1000) {
            @Override
            protected void onPoll() {
                handleEvent(UpgradeEvent.timer_tick);
            }
        };

        this.context = context;

        // Only a firmware control point characteristic is accepted; any other type fails
        // construction with an AssertionError.
        if (!characteristic.isType(Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + characteristic.getType().toString());
        }

        // Read later by sendInitTransferRequest; processPacket replaces it whenever a newer
        // FCPR_ReadDeviceInfoPacket arrives.
        state.deviceInfo = deviceInfo;

        // state.stage starts as null, so this call counts as a transition: stageTicks is zeroed,
        // the log prefix is set and the poller is stopped.
        setStage(UpgradeStage.READY);
    }

    @Override
    public void cancelFirmwareUpgrade() {
        log.i("cancelFirmwareUpgrade");
        // Handled per stage: ignored in READY, cancels the download in DOWNLOADING, and in
        // INITIALIZING_FLASH and FLASHING also writes a reboot request before the listener is told
        // USER_CANCELLED.
        handleEvent(UpgradeEvent.user_cancel);
    }

    @Override
    public int getFirmwareDownloadProgess() {
        // The notifier exists only from the start of a run until gotoReadyState drops it, so -1
        // means no upgrade is active.
        Notifier notifier = getNotifier();
        if (notifier != null) {
            return notifier.getDownloadProgress();
        } else {
            return -1;
        }
    }

    @Override
    public int getFirmwareFlashProgess() {
        Notifier notifier = getNotifier();
        if (notifier != null) {
            return notifier.getFlashProgress();
        } else {
            return -1;
        }
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        // Null while a successfully started run is in progress and before any run. Otherwise it
        // holds either the result gotoReadyState stored when the last run ended, or the failure
        // upgradeFirmware last returned.
        synchronized (state) {
            return state.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        // True from the moment a download or restart begins until gotoReadyState puts the stage
        // back to READY.
        return getStage() != UpgradeStage.READY;
    }

    @Override
    public void onDeviceConnected() {
        log.i("onDeviceConnected");

        super.onDeviceConnected();

        // Only RESTARTING acts on this event, by sending the init-transfer request and moving to
        // INITIALIZING_FLASH. READY and DOWNLOADING merely log it, and the flashing stages treat
        // it as unexpected.
        handleEvent(UpgradeEvent.device_connected);
    }

    @Override
    public void onDeviceNotConnected() {
        log.i("onDeviceNotConnected");
        // A disconnect fails the run with DEVICE_CONNECTION_ERROR in DOWNLOADING,
        // INITIALIZING_FLASH and FLASHING. In RESTARTING, where the connection was deliberately
        // interrupted, and in READY it is ignored.
        handleEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    protected void clearListeners() {

    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Device-info and firmware-revision packets only refresh cached state and raise no event.
        // The three transfer responses become events with the packet as args[0], and all other
        // packet types are dropped.
        switch (packet.getType()) {
            case FCPR_ReadDeviceInfoPacket:
                synchronized (state) {
                    state.deviceInfo = (FCPR_ReadDeviceInfoPacket)packet;
                }
                break;
            case FirmwareRevisionPacket:
                synchronized (state) {
                    // The cached revision supplies the device's current firmware location, from
                    // which prepareRestart chooses the opposite side to flash.
                    state.firmwareRevision = (FirmwareRevisionPacket) packet;
                }
                break;
            case FCPR_InitDataTansferPacket:
                log.v("processPacket", packet);
                handleEvent(UpgradeEvent.init_transfer_req_rsp, packet);
                break;
            case FCP_PacketResponsePacket:
                log.v("processPacket", packet);
                handleEvent(UpgradeEvent.data_packet_req_rsp, packet);
                break;
            case FCPR_EndTransferPacket:
                log.v("processPacket", packet);
                handleEvent(UpgradeEvent.end_transfer_req_rsp, packet);
                break;
            default:
                break;
        }
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware(@NonNull FirmwareVersion firmwareVersion,
                                                 @NonNull Listener listener,
                                                 @Nullable Object handle) {
        // The success() call relies on every stage handler returning a non-null result for
        // user_upgrade. Non-READY stages all return UPGRADE_ALREADY_IN_PROGRESS.
        FirmwareUpgradeResult result = handleEvent(UpgradeEvent.user_upgrade,
                firmwareVersion, listener, handle);

        // On success the last result is cleared, so getLastFirmwareResult reports null during the
        // run until gotoReadyState records the outcome. On failure the READY handler has already
        // stored the same result through gotoReadyState. Setting it here also covers
        // UPGRADE_ALREADY_IN_PROGRESS from the other stages, which leave the stage and the running
        // upgrade untouched.
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }

        return result;
    }

    /**
     * Claims the single firmware slot for a run. Only when state.firmware is null are the firmware
     * and a new Notifier for the listener and handle stored together under the lock; a second
     * claim gets UPGRADE_ALREADY_IN_PROGRESS and changes nothing.
     */
    private FirmwareUpgradeResult beginFlash(@NonNull WBFirmware firmware,
                                             @NonNull Listener listener,
                                             @Nullable Object handle) {
        boolean started;

        synchronized (state) {
            started = state.firmware == null;
            if (started) {
                state.firmware = firmware;
                state.notifier = new Notifier(mCallbackHandler, listener, handle);
            }
        }

        if (started) {
            // Called outside the lock once the slot is claimed, so the image that sendDataPacket
            // will encode starts from a reset code pointer.
            firmware.resetCodePointer();
            return FirmwareUpgradeResult.SUCCESS;
        } else {
            log.e("prepareRestart firmware procedure already in progress");
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }

    private void onUnexpectedEvent(@NonNull UpgradeEvent event) {
        log.e("Unexpected event", event, "in state", getStage());
    }

    @Nullable
    private Notifier getNotifier() {
        synchronized (state) {
            return state.notifier;
        }
    }

    @NonNull
    private UpgradeStage getStage() {
        synchronized (state) {
            return state.stage;
        }
    }

    /**
     * Clears the upgrade state, stores the result and returns to READY.
     */
    private void gotoReadyState(@NonNull FirmwareUpgradeResult result) {
        log.ie(result.success(), "gotoReadyState", result);

        AsyncFileDownload download = null;

        // Every run field is cleared in one locked step, so no other thread sees a half-reset
        // state. The download reference is taken out here so it can be cancelled after the lock is
        // released.
        synchronized (state) {
            state.firmware = null;
            download = state.download;
            state.download = null;
            state.notifier = null;
            state.lastResult = result;
        }

        // Non-null only when a run ends during DOWNLOADING, or when startDownload stored a
        // download whose begin() then failed.
        if (download != null) {
            download.cancel();
        }

        // Entering READY stops the poller. Because of that, isFirmwareUpgradeInProgress turns
        // false only after the state above has been cleared.
        setStage(UpgradeStage.READY);

        GoogleAnalytics.firmwareUpgradeResult(context, getObserver().getName(), result);
    }
    //----------------------------------------------------------------------
    // EVENT HANDLERS
    //----------------------------------------------------------------------

    @Nullable
    private synchronized FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event,
                                                           @NonNull Object... args) {
        // Events arrive from the poller, packet callbacks, download callbacks and the public API,
        // and are handled one at a time, so the stage read here stays current until the handler
        // is done. Only user_upgrade always yields a non-null result.
        UpgradeStage stage = getStage();

        // Ticks are left out of the verbose log because one arrives every poller period for as
        // long as a run lasts.
        if (event != UpgradeEvent.timer_tick) {
            log.v("handleEvent", event, "in", stage);
        }

        // Each stage handler has a case for every UpgradeEvent and throws an AssertionError after
        // its switch for anything else, so adding an event means adding a case to all five
        // handlers.
        switch (stage) {
            case READY:
                return handleReadyEvent(event, args);
            case DOWNLOADING:
                return handleDownloadingEvent(event, args);
            case RESTARTING:
                return handleRestartingEvent(event, args);
            case INITIALIZING_FLASH:
                return handleInitFlashEvent(event, args);
            case FLASHING:
                return handleFlashingEvent(event, args);
        }

        // Reached only if an UpgradeStage constant has no case above.
        throw new AssertionError("Unexpected enum constant " + stage);
    }

    /**
     * Events when downloading firmware file.
     */
    @Nullable
    private FirmwareUpgradeResult handleDownloadingEvent(@NonNull UpgradeEvent event,
                                                         @NonNull Object... args) {

        switch (event) {
            case user_upgrade: {
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            }
            case user_cancel: {
                AsyncFileDownload download = null;
                synchronized (state) {
                    // startDownload stores the download before the stage becomes DOWNLOADING, and
                    // only download_complete or gotoReadyState clear it. It is therefore present
                    // whenever a cancel arrives in this stage.
                    download = state.download;
                }
                download.cancel();

                // The listener is told before gotoReadyState, because gotoReadyState drops the
                // notifier.
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);

                return FirmwareUpgradeResult.USER_CANCELLED;
            }
            case download_complete: {
                File file = (File) args[0];
                synchronized (state) {
                    // Cleared first so that, if prepareRestart fails below, gotoReadyState has no
                    // finished download to cancel.
                    state.download = null;
                }

                Notifier notifier = getNotifier();
                // prepareRestart reaches beginFlash, which replaces the download-time Notifier
                // with a new one for the same listener and handle. The getNotifier() calls below
                // therefore reach that new notifier.
                FirmwareUpgradeResult result = prepareRestart(file, notifier.getListener(), notifier.getHandle());

                if (result.success()) {
                    // Same sequence as the local-file path in handleReadyEvent. It reports the
                    // download finished at 100, asks the observer to interrupt the connection,
                    // resets flash progress to 0, and then waits in RESTARTING for the device to
                    // connect again.
                    getNotifier().notifyFirmwareDownloadProgressChanged(100, true);
                    getUpgradeObserver().interupt();
                    getNotifier().notifyFirmwareFlashProgressChanged(0, false);
                    setStage(UpgradeStage.RESTARTING);
                } else {
                    log.e("prepareRestart FAILED", result);
                    getNotifier().notifyFirmwareUpgradeFailed(result);
                    gotoReadyState(result);
                }

                return null;
            }
            case download_progress: {
                // The percent comes from AsyncFileDownload. It is sent with false; only the final
                // 100 after a completed download is sent with true.
                Integer downloadProgress = (Integer) args[0];
                getNotifier().notifyFirmwareDownloadProgressChanged(downloadProgress, false);
                return null;
            }
            case download_failed: {
                // The observer in startDownload has already mapped the download error to
                // DOWNLOAD_CONNECTION_ERROR or DOWNLOAD_SERVER_ERROR.
                FirmwareUpgradeResult firmwareUpgradeResult = (FirmwareUpgradeResult) args[0];
                getNotifier().notifyFirmwareUpgradeFailed(firmwareUpgradeResult);
                gotoReadyState(firmwareUpgradeResult);
                return null;
            }
            case device_connected: {
                logIgnoredEvent(event);
                return null;
            }
            case device_disconnected: {
                // A lost connection ends the run even though only the download is active, since
                // prepareRestart also refuses a device that is not connected.
                FirmwareUpgradeResult result = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
                getNotifier().notifyFirmwareUpgradeFailed(result);
                gotoReadyState(result);
                return null;
            }
            case init_transfer_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case data_packet_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case end_transfer_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case timer_tick: {
                // stageTicks restarts from 0 at each stage change, so this logs on ticks 5, 10, 15
                // and so on. A download has no timeout of its own.
                if (incrementStageTicks() % 5 == 0) {
                    log.i("Still DOWNLOADING...");
                }
                return null;
            }
        }

        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Events during firmware flashing.
     */
    @Nullable
    private FirmwareUpgradeResult handleFlashingEvent(@NonNull UpgradeEvent event,
                                                      @NonNull Object... args) {

        switch (event) {
            case user_upgrade: {
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            }
            case user_cancel: {
                // As in INITIALIZING_FLASH, a reboot request is written to the control point
                // before the run is abandoned; the RESTARTING cancel sends none.
                sendRebootRequest();
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                return null;
            }
            case download_complete: {
                onUnexpectedEvent(event);
                return null;
            }
            case download_progress: {
                onUnexpectedEvent(event);
                return null;
            }
            case download_failed: {
                onUnexpectedEvent(event);
                return null;
            }
            case device_connected: {
                onUnexpectedEvent(event);
                return null;
            }
            case device_disconnected: {
                FirmwareUpgradeResult result = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
                getNotifier().notifyFirmwareUpgradeFailed(result);
                gotoReadyState(result);
                return null;
            }
            case init_transfer_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case data_packet_req_rsp: {
                WBFirmware firmware;
                synchronized (state) {
                    firmware = state.firmware;
                }

                // The transfer is paced by the device: each data response triggers exactly one
                // more write. When the firmware reports no data left, nothing is sent and the run
                // waits for end_transfer_req_rsp.
                if (firmware.hasDataToSend()) {
                    Integer flashProgress = sendDataPacket(firmware);
                    // Only DATA_PACKET writes return a percent. Block start, block end and
                    // END_TRANSFER writes, and unknown opcodes, return null and leave the reported
                    // progress as it was.
                    if (flashProgress != null) {
                        getNotifier().notifyFirmwareFlashProgressChanged(flashProgress, false);
                    }
                } else {
                    log.i("firmware has no more data");
                }

                return null;
            }
            case end_transfer_req_rsp: {
                FCPR_EndTransferPacket endTransferPacket = (FCPR_EndTransferPacket) args[0];
                // The reboot request is written whether the device reports the transfer as
                // successful or not.
                sendRebootRequest();

                if (endTransferPacket.successfull()) {
                    // The time comes from the poller, which setStage restarted on the last stage
                    // change into FLASHING.
                    GoogleAnalytics.firmwareUpgradeTime(context,
                            getObserver().getName(),
                            poller.getPollCountMs());

                    getNotifier().notifyFirmwareFlashProgressChanged(100, true);
                    gotoReadyState(FirmwareUpgradeResult.SUCCESS);
                } else {
                    getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                }

                return null;
            }
            case timer_tick: {
                if (incrementStageTicks() % 5 == 0) {
                    log.i("Still FLASHING...");
                }
                return null;
            }
        }

        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Events when preparing to flash the firmware.
     */
    @Nullable
    private FirmwareUpgradeResult handleInitFlashEvent(@NonNull UpgradeEvent event,
                                                       @NonNull Object... args) {

        switch (event) {
            case user_upgrade: {
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            }
            case user_cancel: {
                sendRebootRequest();
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                return null;
            }
            case download_complete: {
                onUnexpectedEvent(event);
                return null;
            }
            case download_progress: {
                onUnexpectedEvent(event);
                return null;
            }
            case download_failed: {
                onUnexpectedEvent(event);
                return null;
            }
            case device_connected: {
                onUnexpectedEvent(event);
                return null;
            }
            case device_disconnected: {
                FirmwareUpgradeResult result = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
                getNotifier().notifyFirmwareUpgradeFailed(result);
                gotoReadyState(result);
                return null;
            }
            case init_transfer_req_rsp: {
                // processPacket passes the response packet as the only argument for this event.
                FCPR_InitDataTansferPacket initDataTansferPacket = (FCPR_InitDataTansferPacket) args[0];
                WBFirmware firmware;
                synchronized (state) {
                    firmware = state.firmware;
                }
                if (initDataTansferPacket.successfull()) {
                    // The bootloader command version is applied only when the response includes
                    // one; otherwise setBootloadCommandVersion is not called.
                    if (initDataTansferPacket.isBootloaderCommandVersionKnown()) {
                        log.i("setBootloadCommandVersion", initDataTansferPacket.getBootloaderCommandVersion());
                        firmware.setBootloadCommandVersion(initDataTansferPacket.getBootloaderCommandVersion());
                    }

                    // The run is aborted only when the device states that it lacks encryption
                    // support. A response that leaves the point unknown goes on to flashing.
                    if (initDataTansferPacket.isSupportsEncryptionKnown()) {
                        if (!initDataTansferPacket.isSupportsEncryption()) {
                            log.e("device does not support encrypted firmware");
                            getUpgradeObserver().interupt();
                            getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            gotoReadyState(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            return null;
                        }
                    }

                    // The first write is sent here, not in reply to a data response. From then on
                    // each data_packet_req_rsp in FLASHING sends the next one, and the progress
                    // value of this first write is not reported.
                    sendDataPacket(firmware);
                    setStage(UpgradeStage.FLASHING);
                } else {
                    // A rejected init request fails the run with DEVICE_ERROR and writes no reboot
                    // request, unlike a cancel in this stage.
                    getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                }
                return null;
            }
            case data_packet_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case end_transfer_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case timer_tick: {
                if (incrementStageTicks() % 5 == 0) {
                    log.i("Still INITIALIZING FLASH...");
                }
                return null;
            }
        }

        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Events when ready to start a firmware upgrade.
     */
    @Nullable
    private FirmwareUpgradeResult handleReadyEvent(@NonNull UpgradeEvent event,
                                                   @NonNull Object... args) {

        switch (event) {
            case user_upgrade: {
                FirmwareVersion firmwareVersion = (FirmwareVersion) args[0];
                Listener listener = (Listener) args[1];
                Object handle = args[2];

                FirmwareUpgradeResult result;

                // The local file location is derived from the version. When that file already
                // exists the download step is skipped entirely.
                final File downloadFile = firmwareVersion.getDownloadFile(context,
                        FirmwareFileType.WFFIRMWARE);

                if (downloadFile.isFile()) {
                    result = prepareRestart(downloadFile, listener, handle);

                    if (result.success()) {
                        getNotifier().notifyFirmwareDownloadProgressChanged(100, true);
                        getUpgradeObserver().interupt();
                        getNotifier().notifyFirmwareFlashProgressChanged(0, false);
                        setStage(UpgradeStage.RESTARTING);
                    } else {
                        log.e("prepareRestart FAILED", result);
                        // No listener notification here: the caller receives the failure as the
                        // return value of upgradeFirmware, which also stores it as the last
                        // result.
                        gotoReadyState(result);
                    }
                } else {
                    // On success the run stays in DOWNLOADING until an observer callback in
                    // startDownload raises download_complete or download_failed.
                    result = startDownload(firmwareVersion.getDownloadUrl(FirmwareFileType.WFFIRMWARE),
                            downloadFile, listener, handle);

                    if (result.success()) {
                        setStage(UpgradeStage.DOWNLOADING);
                    } else {
                        log.e("startDownload FAILED", result);
                        gotoReadyState(result);
                    }
                }

                return result;
            }
            case user_cancel: {
                logIgnoredEvent(event);
                return null;
            }
            case download_complete: {
                onUnexpectedEvent(event);
                return null;
            }
            case download_progress: {
                onUnexpectedEvent(event);
                return null;
            }
            case download_failed: {
                onUnexpectedEvent(event);
                return null;
            }
            case device_connected: {
                logIgnoredEvent(event);
                return null;
            }
            case device_disconnected: {
                logIgnoredEvent(event);
                return null;
            }
            case init_transfer_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case data_packet_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case end_transfer_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case timer_tick: {
                onUnexpectedEvent(event);
                // A tick here can only be one that arrives after setStage stopped the poller. It
                // is logged as unexpected, but the counter still advances.
                incrementStageTicks();
                return null;
            }
        }

        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Events when device is restarting (rebooting).
     */
    @Nullable
    private FirmwareUpgradeResult handleRestartingEvent(@NonNull UpgradeEvent event,
                                                        @NonNull Object... args) {

        switch (event) {
            case user_upgrade: {
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            }
            case user_cancel: {
                // No reboot request is written, because the connection has already been
                // interrupted and the device is not reachable.
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                return null;
            }
            case download_complete: {
                onUnexpectedEvent(event);
                return null;
            }
            case download_progress: {
                onUnexpectedEvent(event);
                return null;
            }
            case download_failed: {
                onUnexpectedEvent(event);
                return null;
            }
            case device_connected: {
                // The reconnect after interupt() means the device is reachable again. The
                // init-transfer request is written at once, and INITIALIZING_FLASH then waits for
                // its response.
                sendInitTransferRequest();
                setStage(UpgradeStage.INITIALIZING_FLASH);
                return null;
            }
            case device_disconnected: {
                logIgnoredEvent(event);
                return null;
            }
            case init_transfer_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case data_packet_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case end_transfer_req_rsp: {
                onUnexpectedEvent(event);
                return null;
            }
            case timer_tick: {
                // Because setStage zeroed the counter, the first tick returns 1. The stage logs on
                // ticks 5, 10, 15, 20 and 25, and on tick 30 it logs once more and fails the run
                // with DEVICE_CONNECTION_ERROR if no device_connected has arrived.
                final long ticks = incrementStageTicks();
                if (ticks % 5 == 0) {
                    log.i("Still RESTARTING...");
                }
                if (ticks >= 30) {
                    log.e("TIMEOUT");
                    getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                }
                return null;
            }
        }

        throw new AssertionError("Unexpected enum constant " + event);
    }

    //----------------------------------------------------------------------
    // HELPERS
    //----------------------------------------------------------------------
    private void logIgnoredEvent(@NonNull UpgradeEvent event) {
        log.d("Ignoring event", event, "in state", getStage());
    }

    /**
     * Pre-increment under the lock returns the new count, so the first tick after a stage change
     * yields 1, and concurrent callers never see the same value.
     */
    private long incrementStageTicks() {
        synchronized (state) {
            return ++state.stageTicks;
        }
    }

    /**
     * Turns a downloaded or cached file into a flashable image and claims the run for it. The
     * device must be connected, the target must be the side opposite the current one and resolve
     * to A_SIDE or B_SIDE, and the package must parse and contain an image. Each failed check maps
     * to its own FirmwareUpgradeResult, and nothing in state changes unless beginFlash succeeds.
     */
    private FirmwareUpgradeResult prepareRestart(@NonNull File firmwareFile,
                                                 @NonNull Listener listener,
                                                 @Nullable Object handle) {

        log.i("prepareRestart", firmwareFile);

        if (getUpgradeObserver().isConnected()) {
            // With no cached revision packet the current location is UNKNOWN. The run then
            // continues only if UNKNOWN.opposite() gives A_SIDE or B_SIDE.
            FirmwareLocation newFirmwareLocation = getDeviceFirmwareLocation().opposite();

            FirmwareUpgradeResult result;

            if (newFirmwareLocation == FirmwareLocation.A_SIDE || newFirmwareLocation == FirmwareLocation.B_SIDE) {
                // The flag is true exactly when the target is A_SIDE, so the package is parsed for
                // the side that will receive the image.
                WBFirmwarePackage firmwarePackage = WBFirmwarePackage.fromFile(firmwareFile,
                        FirmwareLocation.A_SIDE == newFirmwareLocation);
                if (firmwarePackage != null) {
                    log.i("upgradeFirmware package creation from file OK", newFirmwareLocation);

                    // The encrypted image is preferred and the plain one is only a fallback. If
                    // neither is present the result is FIRMWARE_MISSING_ERROR.
                    WBFirmware wbFirmware = firmwarePackage.getFirmwareEncrypted();
                    if (wbFirmware == null) {
                        log.e("prepareRestart encrypted not found, using plain");
                        wbFirmware = firmwarePackage.getFirmwarePlain();
                    }

                    if (wbFirmware != null) {
                        result = beginFlash(wbFirmware, listener, handle);
                    } else {
                        log.e("prepareRestart neither encrytped not plain firmware found");
                        result = FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
                    }
                } else {
                    log.e("prepareRestart package creation from file FAILED", firmwareFile);
                    result = FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
                }
            } else {
                log.e("prepareRestart invalid target firmware location", newFirmwareLocation);
                result = FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
            }

            return result;
        } else {
            log.e("prepareRestart device is not connected");
            return FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }
    }

    /**
     * Read the next data block from the firmware, encode it and send it.
     *
     * @return the block percent for a data packet, otherwise null.
     */
    @Nullable
    private Integer sendDataPacket(@NonNull WBFirmware firmware) {
        // Every control-point write here is at most 20 bytes. encodeDataPacket fills the buffer
        // from the firmware's current position and returns the opcode it chose.
        ByteBuffer buffer = ByteBuffer.allocate(20);

        byte fcpOpCode = firmware.encodeDataPacket(buffer);
        FCP_OpCode opCode = FCP_OpCode.fromCode(fcpOpCode);

        Integer blockPercent = null;

        // Every recognised opcode is written the same way; only DATA_PACKET also captures the
        // block percent before falling through.
        switch (opCode) {
            case DATA_PACKET:
                blockPercent = firmware.blockPercent();
                // fall through: data packets are sent like the other block opcodes
            case DATA_BLOCK_START:
            case DATA_BLOCK_END:
            case END_TRANSFER:
                // Only the bytes the encoder wrote are sent. For example, if it wrote 17 bytes the
                // position is 17, the buffer is rewound to 0 and a 17-byte packet is copied out.
                byte[] packet = new byte[buffer.position()];
                buffer.position(0);
                for (int i = 0; i < packet.length; i++) {
                    packet[i] = buffer.get();
                }

                executeWriteCommand(packet, opCode.toString());
                break;
            // For any other opcode nothing is written, the case is logged with both the enum and
            // the raw byte, and null is returned.
            default:
                log.e("sendDataPacket unexpected opcode", opCode, fcpOpCode);
                break;
        }

        return blockPercent;
    }

    private void sendInitTransferRequest() {
        log.i("sendInitTransferRequest");

        FCPR_ReadDeviceInfoPacket deviceInfo;
        WBFirmware firmware;

        synchronized (state) {
            deviceInfo = state.deviceInfo;
        }

        synchronized (state) {
            firmware = state.firmware;
        }

        final boolean isDeviceInfoAvailable = deviceInfo != null;
        log.i("sendInitTransferRequest isDeviceInfoAvailable", isDeviceInfoAvailable);

        // Layout: byte 0 is the opcode, bytes 1–4 the base address and byte 5 the encryption byte.
        // Bytes 6–13 carry product id, vendor id, hardware version, model number and capabilities
        // when device info is known.
        byte[] data = new byte[20];
        long ulBaseAddress = firmware.ulBaseAddress();

        data[0] = FCP_OpCode.INIT_DATA_TRANSFER.getCode();
        // The address is written low byte first. For example, 0x00012000 becomes 0x00, 0x20, 0x01,
        // 0x00 in bytes 1 to 4.
        data[1] = (byte) (ulBaseAddress);
        data[2] = (byte) (ulBaseAddress >> 8);
        data[3] = (byte) (ulBaseAddress >> 16);
        data[4] = (byte) (ulBaseAddress >> 24);

        int len = 6;

        data[5] = firmware.getEncryptedByte();

        // With device info the request is 14 bytes; without it, len stays 6 and only the opcode,
        // address and encryption byte are sent.
        if (isDeviceInfoAvailable) {
            log.i("sendInitTransferRequest", deviceInfo);

            data[6] = deviceInfo.getProductId(0);
            data[7] = deviceInfo.getProductId(1);
            data[8] = deviceInfo.getVendorId();
            data[9] = deviceInfo.getHardwareVersion();
            data[10] = deviceInfo.getModelNumber(0);
            data[11] = deviceInfo.getModelNumber(1);
            data[12] = deviceInfo.getDeviceCapabilities(0);
            data[13] = deviceInfo.getDeviceCapabilities(1);
            len = 14;
        }

        executeWriteCommand(Arrays.copyOfRange(data, 0, len), "INIT_DATA_TRANSFER");
    }

    private void sendRebootRequest() {
        log.i("sendRebootRequest");
        // The reboot request is the single opcode byte with no arguments.
        byte[] rebootRequest = new byte[1];
        rebootRequest[0] = FCP_OpCode.REBOOT.getCode();
        executeWriteCommand(rebootRequest, "REBOOT");
    }

    private void setLastResult(@Nullable FirmwareUpgradeResult result) {
        synchronized (state) {
            state.lastResult = result;
        }
    }

    /**
     * A call with the current stage does nothing. Only a real change zeroes stageTicks, updates
     * the log prefix and stops or restarts the poller, so repeated calls never reset the
     * RESTARTING timeout.
     */
    private void setStage(@NonNull UpgradeStage newStage) {
        UpgradeStage oldStage;
        boolean doTransition = false;

        synchronized (state) {
            oldStage = state.stage;
            if (state.stage != newStage) {
                state.stage = newStage;
                state.stageTicks = 0;
                doTransition = true;
            }
        }

        if (doTransition) {
            log.i("setState", oldStage, ">>", newStage);
            log.setPrefix(newStage.toString());

            // The poller runs only outside READY, so tick events stop as soon as a run ends.
            if (newStage == UpgradeStage.READY) {
                poller.stop();
            } else {
                poller.restart();
            }
        }
    }

    private FirmwareUpgradeResult startDownload(@NonNull String downloadUrl,
                                                @NonNull File destinationFile,
                                                @NonNull Listener listener,
                                                @Nullable Object handle) {

        log.i("startDownload", downloadUrl, destinationFile);

        // Each callback is turned into an event and goes through the synchronized handleEvent, so
        // it is processed in turn with ticks, packets and API calls, whatever thread it arrives
        // on.
        AsyncFileDownload.Observer observer = new AsyncFileDownload.Observer() {
            @Override
            public void onDownloadProgressChanged(@NonNull AsyncFileDownload download,
                                                  int percent) {
                log.i("onDownloadProgressChanged", percent);
                handleEvent(UpgradeEvent.download_progress, percent);
            }

            @Override
            public void onDownloadFailed(@NonNull AsyncFileDownload download,
                                         @NonNull AsyncDownloadError error) {
                log.i("onDownloadFailed", error);

                // CONNECTION_ERROR and SERVER_ERROR are the only errors handled; any other
                // AsyncDownloadError throws an AssertionError.
                switch (error) {
                    case CONNECTION_ERROR: {
                        handleEvent(UpgradeEvent.download_failed,
                                FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                        return;
                    }
                    case SERVER_ERROR: {
                        handleEvent(UpgradeEvent.download_failed,
                                FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                        return;
                    }
                }

                throw new AssertionError("Unexpected enum constant " + error);
            }

            @Override
            public void onDownloadComplete(@NonNull AsyncFileDownload download,
                                           @NonNull File downloadedFile) {
                log.i("onDownloadComplete", downloadedFile);
                handleEvent(UpgradeEvent.download_complete, downloadedFile);
            }
        };

        AsyncFileDownload download = new AsyncFileDownload(downloadUrl, destinationFile,
                context, observer);

        FirmwareUpgradeResult result;

        boolean started;
        synchronized (state) {
            // Only one download at a time. The download and a new Notifier are stored together,
            // and later download events use that notifier.
            started = state.download == null;
            if (started) {
                state.download = download;
                state.notifier = new Notifier(mCallbackHandler, listener, handle);
            }
        }

        if (started) {
            // A failed begin() is reported as DOWNLOAD_SERVER_ERROR. The stored download and
            // notifier stay in state until the READY handler's gotoReadyState clears them and
            // cancels the download.
            if (download.begin().success()) {
                result = FirmwareUpgradeResult.SUCCESS;
            } else {
                log.e("startDownloadthe request to start download FAILED");
                result = FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            log.e("startDownload download already in progress");
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }

        return result;
    }

    private FCP_Helper.Observer getUpgradeObserver(){
        // The constructor receives an FCP_Helper.Observer and passes it to the superclass, and the
        // object that getObserver() returns is cast back to that interface here.
        return (FCP_Helper.Observer) getObserver();
    }

    @SuppressWarnings("WeakerAccess")
    private FirmwareLocation getDeviceFirmwareLocation() {
        synchronized (state) {
            // Returns UNKNOWN until processPacket has cached a FirmwareRevisionPacket.
            if (state.firmwareRevision != null) {
                return state.firmwareRevision.getCurrentFirmwareLocation();
            } else {
                log.d("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                return FirmwareLocation.UNKNOWN;
            }
        }
    }

    //----------------------------------------------------------------------
    // INNER CLASSES
    //----------------------------------------------------------------------

    private static class FirmwareUpgradeState {
        /**
         * Null until the constructor's first setStage; from then on it is always one of the five
         * stages.
         */
        UpgradeStage stage;
        /**
         * Zeroed on every stage change and advanced by each timer tick; RESTARTING gives up when
         * it reaches 30.
         */
        long stageTicks;
        /**
         * Set by startDownload and cleared on download_complete or by gotoReadyState.
         */
        AsyncFileDownload download;
        /**
         * Non-null from beginFlash until gotoReadyState; its null value is what lets a new run
         * claim the slot.
         */
        WBFirmware firmware;
        /**
         * Created by startDownload or beginFlash; null means no run is active, which the progress
         * getters report as -1.
         */
        Notifier notifier;
        /**
         * Set in the constructor and refreshed by processPacket; sendInitTransferRequest copies
         * its identity bytes into the request.
         */
        FCPR_ReadDeviceInfoPacket deviceInfo;
        /**
         * Null until a revision packet arrives, and prepareRestart reads the current firmware side
         * from it.
         */
        FirmwareRevisionPacket firmwareRevision;
        /**
         * Written by gotoReadyState and by upgradeFirmware, and read by getLastFirmwareResult.
         */
        FirmwareUpgradeResult lastResult;
    }
}
