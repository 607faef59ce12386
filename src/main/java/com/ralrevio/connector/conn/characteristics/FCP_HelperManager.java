/*
 * Picks a firmware-upgrade worker for the device and forwards firmware commands to it. On connect
 * it writes a device-info request. The first reply chooses the worker, either Gen3Helper or
 * FirmwareUpgradeController, and registers the FirmwareUpgrade capability. The latest device-info
 * reply and the latest firmware revision are cached in a shared FirmwareState, guarded by its own
 * monitor. Each time either packet arrives, a firmware check runs, but it only proceeds once both
 * are present. Until a worker exists, the forwarding methods return -1, null, false or NOT_READY,
 * or do nothing.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;

/**
 * Manages Firmware Control Point interactions on a device, delegating firmware upgrades to a Gen2 or Gen3 worker.
 */
public class FCP_HelperManager extends ControlPointHelper implements FirmwareUpgrade, FCP_Helper {

    private static final Logger log = new Logger(FCP_HelperManager.class);

    private final Context context;

    /**
     * Relays FirmwareChecker2's update-required callback to this helper's observer. The cast holds
     * because the constructor only accepts an FCP_Helper.Observer.
     */
    private final FirmwareChecker2.Observer firmwareObserver = new FirmwareChecker2.Observer() {

        @Override
        public void onFirmwareUpdateRequired(String currentFirmwareVersion, String recommendedFirmwareVersion) {
            log.d("<< onFirmwareUpdateRequired", currentFirmwareVersion, recommendedFirmwareVersion);
            ((FCP_Helper.Observer) getObserver()).onFirmwareUpdateRequired(currentFirmwareVersion, recommendedFirmwareVersion);
        }
    };
    /**
     * Built in the constructor from firmwareObserver. Field initializers run before the
     * constructor body, so that observer is already non-null when it is passed in.
     */
    private final FirmwareChecker2 firmwareChecker;

    /**
     * All three fields are read and written only inside synchronized (state). Callers copy them
     * out and then act on them outside the lock.
     */
    private final FirmwareState state = new FirmwareState();

    public FCP_HelperManager(FCP_Helper.Observer observer, BTLECharacteristic characteristic, Context context) {
        super(observer, characteristic);
        this.context = context;
        firmwareChecker = new FirmwareChecker2(context, firmwareObserver);
    }

    @Override
    public void cancelFirmwareUpgrade() {
        log.i("cancelFirmwareUpgrade");
        // Before the first device-info reply there is no worker, so cancelling is a no-op.
        FCP_Helper worker = getFirmwareHelper();

        if (worker != null) {
            worker.cancelFirmwareUpgrade();
        }
    }

    /**
     * Disable Debug.
     */
    @Override
    public void disableDebug() {
        log.i("disableDebug");
        executeWriteCommand(FCP_Packet.FCP_OpCode.DISABLE_DEBUG.getCode(), "DISABLE_DEBUG");
    }

    /**
     * Enable Debug.
     */
    @Override
    public void enableDebug() {
        log.i("enableDebug");
        executeWriteCommand(FCP_Packet.FCP_OpCode.ENABLE_DEBUG.getCode(), "ENABLE_DEBUG");
    }

    /**
     * @return String - current firmware revision
     */
    @Override
    public String getCurrentFirwareRevision() {
        synchronized (state) {
            // This is null until a FirmwareRevisionPacket arrives. It becomes null again on
            // disconnect and after an upgrade starts successfully.
            return state.firmwareRevisionPacket != null ? state.firmwareRevisionPacket.getFirmwareRevisionNumber() : null;
        }
    }

    public FirmwareChecker2 getFirmwareChecker() {
        return firmwareChecker;
    }

    @Override
    public int getFirmwareDownloadProgess() {
        FCP_Helper worker = getFirmwareHelper();
        // -1 means no worker has been chosen yet, so progress is unknown.
        return worker != null ? worker.getFirmwareDownloadProgess() : -1;
    }

    @Override
    public int getFirmwareFlashProgess() {
        FCP_Helper worker = getFirmwareHelper();
        return worker != null ? worker.getFirmwareFlashProgess() : -1;
    }

    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult() {
        FCP_Helper worker = getFirmwareHelper();
        return worker != null ? worker.getLastFirmwareResult() : null;
    }

    @Override
    public String getRecommendedFirmwareRevision() {
        return firmwareChecker.getRecommendedFirmwareVersionNumber();
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        FCP_Helper worker = getFirmwareHelper();
        return worker != null && worker.isFirmwareUpgradeInProgress();
    }

    @Override
    public boolean isFirmwareUpgradeRequired() {
        // When the revision is unknown, the answer is false without asking the checker.
        String currentFirwareRevision = getCurrentFirwareRevision();
        if (currentFirwareRevision != null) {
            return firmwareChecker.isFirmwareUpgradeRequired(currentFirwareRevision);
        }
        return false;
    }

    @Override
    public void onDeviceConnected() {
        log.i("onDeviceConnected");
        super.onDeviceConnected();
        // The device info is requested on every connect, and processPacket uses the reply to
        // choose the worker. A worker left from an earlier connection is kept, so it is told about
        // the reconnect here.
        sendDeviceInfoRequest();

        FCP_Helper worker = getFirmwareHelper();
        if (worker != null) {
            worker.onDeviceConnected();
        }
    }

    @Override
    public void onDeviceNotConnected() {
        log.i("onDeviceNotConnected");
        // Only the revision is dropped, so a stale revision is never checked after reconnecting.
        // The device-info packet and the worker are kept.
        clearFirmwareRevision();

        FCP_Helper worker = getFirmwareHelper();
        if (worker != null) {
            worker.onDeviceNotConnected();
        }
    }

    @Override
    public void processPacket(Packet packet) {
        boolean checkFirmware = false;

        switch (packet.getType()) {
            case FCPR_ReadDeviceInfoPacket:
                synchronized (state) {
                    // Every reply replaces the cached one, even after a worker exists, so
                    // checkFirmware always uses the newest device info.
                    state.deviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                    // A worker is chosen only once for the life of this manager. Later replies
                    // never swap between Gen2 and Gen3.
                    if (state.worker == null) {
                        FCPR_ReadDeviceInfoPacket deviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                        if (deviceInfoPacket.successfull()) {
                            // If successful, we can just use the WahooBluePlatform field to determine if the Gen2 or Gen3 worker should be used
                            byte wahooBluePlatform = deviceInfoPacket.getWahooBluePlatform();
                            // Example: a platform byte of 3 gives Gen3Helper. A value of 2, or any
                            // other value, gives FirmwareUpgradeController, which is handed the
                            // reply itself.
                            if (wahooBluePlatform == 3) {
                                log.i("processPacket WahooBluePlatform 3 using Gen3 worker");
                                state.worker = new Gen3Helper(getHelperObserver(), getCharacteristic(), context);
                                registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                            } else {
                                log.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen2 worker");
                                state.worker = new FirmwareUpgradeController(getHelperObserver(), getCharacteristic(), context, deviceInfoPacket);
                                registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                            }

                        } else {
                            // If the device info request failed, fall back to the Gen2 worker
                            log.i("processPacket FCPR_ReadDeviceInfoPacket failed using Gen2 worker");
                            // A failed reply still yields the Gen2 worker, but it gets no device
                            // info (null).
                            state.worker = new FirmwareUpgradeController(getHelperObserver(), getCharacteristic(), context, null);
                            registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                        }
                    }
                }
                checkFirmware = true;
                break;
            case FirmwareRevisionPacket:
                synchronized (state) {
                    state.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                }
                checkFirmware = true;
                break;
        }

        // The packet is forwarded after worker selection. This means a worker created just above
        // also receives the very reply that created it.
        FCP_Helper worker = getFirmwareHelper();
        if (worker != null) {
            worker.processPacket(packet);
        }

        if (checkFirmware) {
            // The check runs last, outside the lock, after the worker has handled the packet. It
            // asks the worker whether an upgrade is in progress.
            checkFirmware();
        }
    }

    public void setNordicDfuCharacteristic(BTLECharacteristic controlPoint, BTLECharacteristic packet) {
        log.i("setNordicDfuCharacteristic", controlPoint, packet);
        // Only Gen3Helper accepts these characteristics. If this is called before the device-info
        // reply arrives, or on a Gen2 worker, it only logs an error and the characteristics are
        // dropped.
        FCP_Helper worker = getFirmwareHelper();
        if (worker != null) {
            if (worker instanceof Gen3Helper) {
                ((Gen3Helper) worker).setNordicDfuCharacteristic(controlPoint, packet);
            } else {
                log.e("setNordicDfuCharacteristic nordic characteristic cannot be set for Gen2 devices");
            }
        } else {
            log.e("setNordicDfuCharacteristic not ready. Gen2/Gen3 unknown");
        }
    }

    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareUpgrade.Listener listener, Object handle) {
        log.i("upgradeFirmware recommended");

        // If the checker has no recommended version, the result is FIRMWARE_MISSING_ERROR and the
        // worker is never touched.
        FirmwareVersion firmware = firmwareChecker.getRecommendedFirmwareVersion();
        if (firmware != null) {
            return upgradeFirmware(firmware, listener, handle);
        } else {
            log.e("upgradeFirmware recommended firmware version not found");
            return FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }
    }

    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmware, FirmwareUpgrade.Listener listener, Object handle) {
        log.i("upgradeFirmware", firmware);

        FCP_Helper worker = getFirmwareHelper();
        if (worker != null) {
            FirmwareUpgrade.FirmwareUpgradeResult firmwareUpgradeResult = worker.upgradeFirmware(firmware, listener, handle);
            // After a successful start the revision is cleared. Until a new FirmwareRevisionPacket
            // arrives, isFirmwareUpgradeRequired returns false and checkFirmware will not check.
            if (firmwareUpgradeResult.success()) {
                clearFirmwareRevision();
            }
            return firmwareUpgradeResult;
        } else {
            log.e("upgradeFirmware not ready. Gen2/Gen3 unknown");
            return FirmwareUpgrade.FirmwareUpgradeResult.NOT_READY;
        }
    }

    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(String firmwareName, FirmwareUpgrade.Listener listener, Object handle) {
        log.i("upgradeFirmware", firmwareName);

        // The name is resolved through the checker. An unknown name returns FIRMWARE_MISSING_ERROR
        // before the worker is consulted.
        FirmwareVersion firmware = firmwareChecker.getFirmware(firmwareName);
        if (firmware != null) {
            return upgradeFirmware(firmware, listener, handle);
        } else {
            log.e("upgradeFirmware FirmwareVersion not found", firmwareName);
            return FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }
    }

    private void clearFirmwareRevision() {
        synchronized (state) {
            state.firmwareRevisionPacket = null;
        }
    }

    /**
     * Left empty because this helper keeps no listener set of its own; events reach the observer
     * directly.
     */
    @Override
    protected void clearListeners() {
    }

    private FCP_Helper getFirmwareHelper() {
        synchronized (state) {
            // Only the read of the reference is locked. Callers use the returned worker outside
            // the lock.
            return state.worker;
        }
    }

    private void sendDeviceInfoRequest() {
        log.i("sendDeviceInfoRequest FCPR_ReadDeviceInfoPacket");
        // The reply to this command is what processPacket handles as FCPR_ReadDeviceInfoPacket.
        executeWriteCommand(FCPR_ReadDeviceInfoPacket.encodeRequest(), "READ_DEVICE_INFO");
    }

    private FCP_Helper.Observer getHelperObserver() {
        return (FCP_Helper.Observer) getObserver();
    }

    ///////////////////////////////////////////////////////////////////////////////
    /// Handle Firmware Requirement
    ///////////////////////////////////////////////////////////////////////////////

    private boolean checkFirmware() {

        // Both packets are copied out under the lock and the checker is called outside it. A
        // successful device-info reply is checked against the revision using the device info; a
        // failed reply falls back to the observer's device name. processPacket ignores the boolean
        // returned.
        log.d("checkFirmware");

        if (isFirmwareUpgradeInProgress()) {
            log.e("checkFirmware firmware in progress, cannot check");
        } else {
            FirmwareRevisionPacket currentFirmwareRevision;
            FCPR_ReadDeviceInfoPacket deviceInfoPacket;

            synchronized (state) {
                currentFirmwareRevision = state.firmwareRevisionPacket;
                deviceInfoPacket = state.deviceInfoPacket;
            }

            // Example: if the revision packet arrives before the device-info reply, this branch
            // logs and returns false. The later reply triggers the check again.
            if (currentFirmwareRevision == null || deviceInfoPacket == null) {
                log.i("checkFirmware cannot check firmware. Not enough data",
                        currentFirmwareRevision,
                        deviceInfoPacket);
            } else {
                if (deviceInfoPacket.successfull()) {
                    return firmwareChecker.checkFirmwareUsingDeviceInfo(
                            deviceInfoPacket,
                            currentFirmwareRevision.getFirmwareRevisionNumber());
                } else {
                    return firmwareChecker.checkFirmwareUsingName(
                            getObserver().getName(),
                            currentFirmwareRevision.getFirmwareRevisionNumber());
                }
            }
        }
        return false;
    }

    /**
     * Holds the newest device-info reply, the newest revision and the chosen worker. All three
     * share one monitor.
     */
    private static class FirmwareState {
        FCPR_ReadDeviceInfoPacket deviceInfoPacket;
        FirmwareRevisionPacket firmwareRevisionPacket;
        FCP_Helper worker;
    }
}
