/*
 * Drives a display device over two Bluetooth LE characteristics: simple get/set commands go out on
 * the command characteristic, while configuration uploads, deletes and element updates go out on
 * the transfer characteristic. Replies arrive through processPacket, which records values in one
 * shared state object and fans them out to listeners through mCallbackHandler. A configuration
 * load first offers the config's hash in 16-byte chunks; only when the device rejects a chunk does
 * the code start a data transfer, sending the hash and then the config in 20-byte packets,
 * followed by a CRC16. Element changes are collected between beginUpdates and endUpdates, queued,
 * and drained by a poller that packs items of one page into each packet. Shared fields are read
 * and written under the lock on state.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayFrame;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.display.DisplayUpdateItem;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet.DTCP_OpCode;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import com.ralrevio.connector.util.threading.Poller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every send method here only writes a request. The matching getter returns what processPacket
 * last stored from the device's reply, so a getter reflects a set only after that reply has
 * arrived.
 */
public class RFLKT_Helper extends ControlPointHelper implements Rflkt {

    private static final Logger logger = new Logger(RFLKT_Helper.class);

    /**
     * Carries the display-control requests: page, backlight, colour inversion, date, display
     * options, config versions and the sleep flag. The same characteristic is also handed to the
     * base class in the constructor.
     */
    private final BTLECharacteristic commandCharacteristic;

    /**
     * Carries the configuration hash checks, config data packets, the delete request and element
     * updates.
     */
    private final BTLECharacteristic transferCharacteristic;

    public RFLKT_Helper(
            Observer observer,
            BTLECharacteristic commandCharacteristic,
            BTLECharacteristic transferCharacteristic) {
        super(observer, commandCharacteristic);

        this.commandCharacteristic = commandCharacteristic;
        this.transferCharacteristic = transferCharacteristic;

        registerCapability(Capability.CapabilityType.Rflkt);
    }

    /**
     * Thread safe - state
     */
    private static class SharedState {
        /**
         * The notify methods copy this set before calling listeners, so adding or removing a
         * listener during a callback does not disturb the loop.
         */
        final Set<Listener> listeners = new HashSet<>();

        /**
         * Set at the start of startConfigLoad, before the transfer finishes, and cleared by
         * deleteConfig. setValue, setFrame and setHidden refuse to run while it is null.
         */
        DisplayConfiguration displayConfiguration; // Will also indicate if config has been loaded.

        /**
         * Set by startConfigLoad and cleared by finishTransfer or deleteConfig. While it is set, a
         * new startConfigLoad returns LOAD_ALREADY_IN_PROGRESS.
         */
        ConfigTransfer loadHelper;

        /**
         * This field and the two below hold the last successful reply from the device and keep
         * their Java defaults (false, 0, false) until the first one arrives.
         */
        boolean colorInverted;

        int backlightPercent;

        boolean sleepOnDisconnect;

        // In order to allow several display items to be grouped together for simultaneous updates
        List<DisplayUpdateItem> batchUpdates; // valid iff doing batch updates

        /**
         * Starts at -1 until a display-state or page-index reply arrives. updatePendingElements
         * uses it to choose which page to send first.
         */
        int pageIndex = -1; // Actual current page. Not necessarily pendingUpdates.get(0).getPageIndex()

        /**
         * Filled by endUpdates and drained one packet at a time by updatePendingElements, which
         * the poller calls.
         */
        final List<DisplayUpdateItem> pendingUpdates = new ArrayList<>(); // Items that haven't been sent yet

        /**
         * Updated from each display-state packet, so that listeners are told only about buttons
         * whose state changed.
         */
        final Set<DisplayButtonPosition> buttonsPressed = new HashSet<>();

        /**
         * The date and the four display options below hold the last successful replies and stay
         * null until those arrive.
         */
        Calendar date;

        DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat;

        DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat;

        DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek;

        DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle;

        /**
         * Written by notifyLoadComplete before it checks for listeners, so the result is kept even
         * when nobody is listening.
         */
        LoadConfigResult lastLoadResult = null;

        /**
         * Stored exactly as received from the device. startConfigLoad takes its largest entry to
         * choose the config format version.
         */
        int[] configVersions;
    }

    /**
     * Progress of a config transfer. Guarded by the state lock.
     */
    private static class ConfigTransfer {

        /**
         * The config encoded for the chosen version; it follows the hash in the data packets.
         */
        final byte[] configBytes;

        /**
         * Hash of configBytes from BTLEDataStream.computeHash. It is first offered in 16-byte
         * CONFIG_HASH packets and, if the device asks for data, sent again at the start of the
         * data packets.
         */
        final byte[] hashBytes;

        /**
         * Index of the next config byte to send. Once it reaches configBytes.length,
         * encodeDataPacket emits END_TRANSFER instead of data.
         */
        int configOffset = 0;

        /**
         * Shared by both phases: sendHashCheckPacket advances it by 16, encodeDataPacket by up to
         * 18, and resetOffsets sets it back to 0 before data starts.
         */
        int hashOffset = 0;

        /**
         * Reset to 0 when both offsets are 0, and written to the wire as one byte, so after 255
         * the sent value wraps to 0.
         */
        int sequenceNumber = 0;

        final int totalSize;

        /**
         * Counts whole encoded data packets, header bytes included, so it can grow past totalSize.
         */
        int bytesSent = 0;

        public ConfigTransfer(byte[] configBytes, byte[] hashBytes) {
            this.configBytes = configBytes;
            this.hashBytes = hashBytes;
            totalSize = configBytes.length + hashBytes.length;
        }

        /**
         * Integer percentage of bytesSent over totalSize, capped at 100 because bytesSent also
         * counts two header bytes per packet. For a 100-byte config and a 32-byte hash, totalSize
         * is 132; after three full 20-byte packets bytesSent is 60, and the result is 6000 / 132 =
         * 45.
         */
        public int getProgressPercent() {
            return Math.min(100, (bytesSent * 100) / totalSize);
        }
    }

    /**
     * Also serves as the lock: every access to its fields happens inside synchronized (state).
     * Java monitors are reentrant, so notify methods can take it again while processPacket already
     * holds it.
     */
    private final SharedState state = new SharedState();

    @Override
    public void addListener(Listener newListener) {
        synchronized (state) {
            state.listeners.add(newListener);
        }
    }

    @Override
    public void removeListener(Listener oldListener) {
        logger.d("removeListener");
        synchronized (state) {
            state.listeners.remove(oldListener);
        }
    }

    @Override
    public LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration) {
        logger.d("loadConfig");
        // A null configuration means delete: the stored config is dropped and CONFIG_DELETE is
        // written. Otherwise the hash check of a new load starts and its immediate result is
        // returned, while the final outcome arrives later through onLoadComplete or onLoadFailed.
        return (displayConfiguration == null) ? deleteConfig() : startConfigLoad(displayConfiguration);
    }

    @Override
    public int getLoadProgressPercent() {
        synchronized (state) {
            // Returns -1 when no transfer is tracked, otherwise a value from 0 to 100.
            return (state.loadHelper != null) ? state.loadHelper.getProgressPercent() : -1;
        }
    }

    /**
     * Thread safe
     */
    @Override
    public int[] getConfigVersions() {
        synchronized (state) {
            // A copy is returned so callers cannot change the stored versions; null until the
            // device has replied.
            return state.configVersions != null ? Arrays.copyOf(state.configVersions, state.configVersions.length) : null;
        }
    }

    @Override
    public void beginUpdates() {
        logger.v("beginUpdates");

        // Checked through the locking getter before the lock is taken for the batch list.
        if (getDisplayConfiguration() == null) {
            throw new IllegalStateException("Must call loadConfig() before beginUpdates()");
        }

        synchronized (state) {
            // Keeping an existing list means items added since the first beginUpdates are not lost
            // by a second call.
            if (state.batchUpdates == null) {
                state.batchUpdates = new ArrayList<>();// beginUpdates can be called multiple times without endUpdates
            }
        }
    }

    @Override
    public void endUpdates() {
        logger.v("endUpdates");

        boolean startPolling = false;
        synchronized (state) {
            // The batch items are merged into the pending queue and the batch is closed. The
            // poller is started only when at least one new item was queued.
            if (state.batchUpdates != null) {
                for (DisplayUpdateItem batchUpdate : state.batchUpdates) {
                    if (!state.pendingUpdates.contains(batchUpdate)) { // Don't want to add dups
                        state.pendingUpdates.add(batchUpdate);
                        startPolling = true;
                    }
                }
                state.batchUpdates = null;
            } else {
                logger.e("endUpdates mMustLock.batchUpdates is null");
            }
        }

        // Checked and started outside the lock. Once running, the poller keeps draining until
        // updatePendingElements reports that nothing is left.
        if (startPolling && (!poller.isPolling())) {
            poller.start(true);
        }
    }

    @Override
    public boolean setValue(String key, String value) {
        logger.d("setValue", key, value);

        boolean updatesAdded = false;

        synchronized (state) {
            if (state.displayConfiguration == null) {
                // Both preconditions are checked under the same lock that guards the batch list,
                // so they still hold while items are added.
                throw new IllegalStateException("Must call loadConfig() before setValue()");
            }

            if (state.batchUpdates == null) {
                throw new IllegalStateException("Must call beginUpdates() before setValue()");
            }

            int count = 0;
            // A key can map to several elements; every matching string element that is not
            // constant receives the same value.
            List<DisplayElement> elements = state.displayConfiguration.getElementsForKey(key);
            if (!elements.isEmpty()) {
                for (DisplayElement displayElement : elements) {
                    // Only DisplayElementString elements can take a text value. Others are skipped
                    // with a warning and are not counted.
                    if (!(displayElement instanceof DisplayElementString)) {
                        logger.w("setValue element is not a string", displayElement);
                        continue;
                    }

                    DisplayElementString element = (DisplayElementString) displayElement;

                    // Constant elements keep their configured text and queue no update.
                    if (element.isConstant()) {
                        logger.w("setValue element is constant", element);
                        continue;
                    }

                    // The value is stored on the element inside the configuration at once; the
                    // queued item only records that the element must be resent to the device.
                    element.setValue(value);
                    DisplayUpdateItem update = new DisplayUpdateItem(element, DisplayUpdateItem.Type.VALUE);
                    state.batchUpdates.add(update);
                    updatesAdded = true;
                    count++;
                }
            } else {
                logger.e("setValue elements not found", key);
            }

            logger.d("setValue", key, count, "elements found");
        }

        // False covers both an unknown key and a key whose elements were all skipped.
        return updatesAdded;
    }

    /**
     * Needs loadConfig and beginUpdates first, like setValue. Unlike setValue, the frame is
     * applied to every element matching the key, whatever its type, and each one queues a FRAME
     * update. Returns true if at least one element matched.
     */
    public boolean setFrame(String key, DisplayFrame frame) {
        logger.d("setFrame", key, frame);

        boolean result = false;

        synchronized (state) {
            if (state.displayConfiguration == null) {
                throw new IllegalStateException("Must call loadConfig() before setValue()");
            }

            if (state.batchUpdates == null) {
                throw new IllegalStateException("Must call beginUpdates() before setValue()");
            }

            List<DisplayElement> elements = state.displayConfiguration.getElementsForKey(key);
            if (elements.isEmpty()) {
                logger.e("setFrame no elements found to match key", key);
            } else {
                for (DisplayElement element : elements) {
                    element.setFrame(frame.asList());

                    DisplayUpdateItem update = new DisplayUpdateItem(element, DisplayUpdateItem.Type.FRAME);
                    state.batchUpdates.add(update);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Needs loadConfig and beginUpdates first. Every element matching the key gets the hidden flag
     * and queues a HIDDEN update. Returns true if at least one element matched.
     */
    public boolean setHidden(String key, boolean hidden) {
        logger.d("setHidden", key, hidden);

        boolean result = false;

        synchronized (state) {
            if (state.displayConfiguration == null) {
                throw new IllegalStateException("Must call loadConfig() before setValue()");
            }

            if (state.batchUpdates == null) {
                throw new IllegalStateException("Must call beginUpdates() before setValue()");
            }

            List<DisplayElement> elements = state.displayConfiguration.getElementsForKey(key);
            if (elements.isEmpty()) {
                logger.e("setHidden no elements found to match key", key);
            } else {
                for (DisplayElement element : elements) {
                    element.setHidden(hidden);

                    DisplayUpdateItem update = new DisplayUpdateItem(element, DisplayUpdateItem.Type.HIDDEN);
                    state.batchUpdates.add(update);
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public DisplayPage getPage() {
        synchronized (state) {
            // Returns null before a configuration is loaded. Otherwise it looks up the page for
            // the last index the device reported, which stays -1 until a report arrives.
            return (state.displayConfiguration != null) ? state.displayConfiguration.getPage(state.pageIndex) : null;
        }
    }

    @Override
    public void sendGetPageIndex() {
        logger.d("sendGetPageIndex");
        // Only the request is written. processPacket later stores the index from the reply and
        // calls onPageIndexReceived.
        byte[] cmdPacket = DCPR_PageIndexPacket.encodeGetRequest();
        executeWriteCommand(commandCharacteristic, cmdPacket, "GET_PAGE");
    }

    @Override
    public void sendSetPageIndex(int pageIndex) {
        logger.d("sendSetPageIndex", pageIndex);
        // The stored page index is not changed here; it follows the device's reply.
        byte[] cmdPacket = DCPR_PageIndexPacket.encodeSetRequest(pageIndex);
        executeWriteCommand(commandCharacteristic, cmdPacket, String.format("SET_PAGE %d", pageIndex));
    }

    @Override
    public void sendSetPageIndex(int pageIndex, int timeout_s) {
        logger.d("sendSetPageIndex", pageIndex, timeout_s);
        // Same request with an extra timeout argument in seconds.
        byte[] cmdPacket = DCPR_PageIndexPacket.encodeSetRequest(pageIndex, timeout_s);
        executeWriteCommand(commandCharacteristic, cmdPacket, String.format("SET_PAGE_TIMEOUT %d %d", pageIndex, timeout_s));
    }

    @Override
    public void sendGetColorInverted() {
        logger.d("sendGetColorInverted");
        byte[] cmdPacket = DCPR_ColorInvertedPacket.encodeGetRequest();
        executeWriteCommand(commandCharacteristic, cmdPacket, "GET_INVERTED");
    }

    @Override
    public void sendSetColorInverted(boolean isInverted) {
        logger.d("sendSetColorInverted", isInverted);
        byte[] cmdPacket = DCPR_ColorInvertedPacket.encodeSetRequest(isInverted);
        executeWriteCommand(commandCharacteristic, cmdPacket, String.format("SET_COLOR_INVERTED %d", isInverted ? 1 : 0));
    }

    /**
     * Not one of the Rflkt overrides. onDeviceConnected calls it so that configVersions is known
     * before a load chooses its format version.
     */
    public void sendGetConfigVersions() {
        logger.d("sendGetConfigVersions");
        byte[] cmdPacket = DCPR_ConfigVersionsPacket.encodeRequest();
        executeWriteCommand(commandCharacteristic, cmdPacket, "GET_CONFIG_VERSIONS");
    }

    @Override
    public void sendGetBacklightPercent() {
        logger.d("sendGetBacklightPercent");
        byte[] cmdPacket = DCPR_BacklightPacket.encodeGetRequest();
        executeWriteCommand(commandCharacteristic, cmdPacket, "GET_BACKLIGHT");
    }

    @Override
    public void sendSetBacklightPercent(int backlightPercent) {
        logger.d("sendSetBacklightPercent", backlightPercent);
        byte[] cmdPacket = DCPR_BacklightPacket.encodeSetRequest(backlightPercent);
        executeWriteCommand(commandCharacteristic, cmdPacket, String.format("SET_BACKLIGHT %d", backlightPercent));
    }

    /**
     * Thread safe
     */
    @Override
    public boolean isColorInverted() {
        // This and the other plain getters return what processPacket last stored, read under the
        // lock.
        synchronized (state) {
            return state.colorInverted;
        }
    }

    /**
     * Thread safe
     */
    @Override
    public int getBacklightPercent() {
        synchronized (state) {
            return state.backlightPercent;
        }
    }

    /**
     * Thread safe
     */
    @Override
    public boolean isSleepOnDisconnect() {
        synchronized (state) {
            return state.sleepOnDisconnect;
        }
    }

    @Override
    public void sendSetSleepOnDisconnect(boolean sleepOnDisconnect) {
        logger.d("sendSetSleepOnDisconnect", sleepOnDisconnect);
        byte[] cmdPacket = DCPR_SleepOnDisconnectPacket.encodeRequest(sleepOnDisconnect);
        // The label shows the second byte of the encoded request rather than the boolean argument.
        executeWriteCommand(commandCharacteristic, cmdPacket, String.format("SET_SLEEP_ON_DISCONNECT %d", cmdPacket[1]));
    }

    /**
     * Thread safe
     */
    @Override
    public boolean isLoading() {
        synchronized (state) {
            return state.loadHelper != null;
        }
    }

    /**
     * Thread safe
     */
    @Override
    public LoadConfigResult getLastLoadConfigResult() {
        synchronized (state) {
            return state.lastLoadResult;
        }
    }

    /**
     * Thread safe
     */
    @Override
    public boolean isButtonPressed(DisplayButtonPosition pos) {
        synchronized (state) {
            return state.buttonsPressed.contains(pos);
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Sent on every connection so that startConfigLoad can pick a format version from the
        // device's answer instead of from its name.
        sendGetConfigVersions();
    }

    /**
     * Thread safe
     */
    @Override
    public int getPageIndex() {
        synchronized (state) {
            return state.pageIndex;
        }
    }

    /**
     * Thread safe
     */
    @Override
    public DisplayConfiguration getDisplayConfiguration() {
        synchronized (state) {
            return state.displayConfiguration;
        }
    }

    @Override
    public void sendSetAutoPageScrollDelay(int duration_s) {
        logger.d("sendSetAutoPageScrollDelay", duration_s);
        byte[] cmdPacket = DCPR_AutoPageScrollPacket.encodeRequest(duration_s);
        // The reply carries no value; processPacket only calls onAutoPageScrollRecieved when the
        // reply reports success.
        executeWriteCommand(commandCharacteristic, cmdPacket, String.format("SET_AUTO_PAGE_SCROLL %d", duration_s));
    }

    @Override
    public void sendGetDate() {
        logger.d("sendGetDate");
        byte[] cmdPacket = DCPR_DatePacket.encodeGetRequest();
        executeWriteCommand(commandCharacteristic, cmdPacket, "GET_DATE");
    }

    @Override
    public void sendSetDate(Calendar date) {
        logger.d("sendSetDate", date);
        // Both set requests in this group only write; the stored date and display options change
        // when a reply is processed.
        byte[] cmdPacket = DCPR_DatePacket.encodeSetRequest(date);
        executeWriteCommand(commandCharacteristic, cmdPacket, "SET_DATE");
    }

    @Override
    public void sendGetDisplayOptions() {
        logger.d("sendGetDisplayOptions");
        byte[] cmdPacket = DCPR_DateDisplayOptionsPacket.encodeGetRequest();
        executeWriteCommand(commandCharacteristic, cmdPacket, "GET_DATE_DISPLAY_OPTIONS");
    }

    @Override
    public void sendSetDisplayOptions(DisplayDateFormat dateFormat,
                                      DisplayTimeFormat timeFormat,
                                      DisplayDayOfWeek startDayOfWeek,
                                      DisplayWatchFaceStyle watchfaceStyle) {
        logger.d("sendSetDisplayOptions", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
        byte[] cmdPacket = DCPR_DateDisplayOptionsPacket.encodeSetRequest(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
        executeWriteCommand(commandCharacteristic, cmdPacket, "SET_DATE_DISPLAY_OPTIONS");
    }

    @Override
    public Calendar getDate() {
        synchronized (state) {
            // Returns the stored Calendar object itself, while getConfigVersions returns a copy.
            return state.date;
        }
    }

    @Override
    public DisplayDateFormat getDateFormat() {
        synchronized (state) {
            return state.dateFormat;
        }
    }

    @Override
    public DisplayTimeFormat getTimeFormat() {
        synchronized (state) {
            return state.timeFormat;
        }
    }

    @Override
    public DisplayDayOfWeek getStartDayOfWeek() {
        synchronized (state) {
            return state.startDayOfWeek;
        }
    }

    @Override
    public DisplayWatchFaceStyle getWatchfaceStyle() {
        synchronized (state) {
            return state.watchfaceStyle;
        }
    }

    /**
     * Thread safe
     */
    public DisplayConfiguration getConfiguration() {
        // Returns the same value as getDisplayConfiguration.
        synchronized (state) {
            return state.displayConfiguration;
        }
    }

    /**
     * Thread safe
     */
    private LoadConfigResult deleteConfig() {
        logger.d("doDeleteConfig");
        // Clearing loadHelper ends transfer tracking, so later transfer replies find no helper.
        // The delete opcode is written without waiting for a reply, and SUCCESS is returned
        // whatever the device does.
        synchronized (state) {
            state.displayConfiguration = null;
            state.loadHelper = null;
        }
        executeWriteCommand(transferCharacteristic, DTCP_OpCode.CONFIG_DELETE.getCode(), "CONFIG_DELETE");
        return LoadConfigResult.SUCCESS;
    }

    /**
     * Thread safe
     */
    private LoadConfigResult startConfigLoad(DisplayConfiguration displayConfiguration) {
        logger.d("doLoadConfig");
        synchronized (state) {
            // Only one load runs at a time; the existing transfer keeps going.
            if (state.loadHelper != null) {
                logger.e("doLoadConfig load is already in progress");
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            }

            // fwCfgVersion stays -1 when the device has not reported versions. Otherwise it
            // becomes the largest reported entry, or Integer.MIN_VALUE for an empty array. For
            // versions {1, 2} it is 2 and is used as is; for {4} or an empty array it falls
            // outside 1..3, and the device name decides instead.
            int fwCfgVersion = -1;
            if (state.configVersions != null) {
                fwCfgVersion = Integer.MIN_VALUE;
                for (int ver : state.configVersions) {
                    if (ver > fwCfgVersion) {
                        fwCfgVersion = ver;
                    }
                }
            }

            int usedVersion;

            if ((fwCfgVersion >= 1) && (fwCfgVersion <= 3)) {
                usedVersion = fwCfgVersion;
            } else {
                logger.i("doLoadConfig supported config versions unknown or invalid. Using device name to determine version", fwCfgVersion);
                // Of the three product types checked, the first two map to version 1, the third to
                // version 3, and any other name also maps to 1.
                ProductType type = ProductType.fromName(getObserver().getName());
                usedVersion = (type == ProductType.WAHOO_RFLKT) || (type == ProductType.WAHOO_RFLKT_PLUS) ? 1 :
                        (type == ProductType.MAGELLAN_ECHO) ? 3 : 1; // 3 is highest supported currently
            }

            // Stored before encoding, so the configuration stays set even when encoding throws and
            // CONFIG_ERROR is returned.
            state.displayConfiguration = displayConfiguration;

            try {
                byte[] configBytes = displayConfiguration.binaryRepresentationForVersion(usedVersion);
                // sendHashCheckPacket reads 16 hash bytes per packet, so the hash length is
                // expected to be a multiple of 16.
                byte[] hashBytes = BTLEDataStream.computeHash(configBytes);
                state.loadHelper = new ConfigTransfer(configBytes, hashBytes);

                // Starts the handshake by sending the first hash chunk with the continue flag 0.
                // HASH_FAILED here means no chunk went out, which happens when the hash is empty.
                // Every later step is driven by replies arriving in processPacket.
                DTCP_OpCode response = sendHashCheckPacket();

                if (response != DTCP_OpCode.CONFIG_HASH) {
                    logger.e("doLoadConfig sendHashCheckPacket() FAILED");
                    return LoadConfigResult.HASH_FAILED;
                }

                return LoadConfigResult.SUCCESS;
            } catch (Exception e) {
                logger.e("doLoadConfig " + e.getMessage());
                e.printStackTrace();
                return LoadConfigResult.CONFIG_ERROR;
            }
        }
    }

    /**
     * Thread safe
     */
    private void sendElementUpdates(List<ByteArrayOutputStream> updates, int pageIndex) {
        // Builds one ELEMENTS_UPDATE packet: opcode, page index and item count, one byte each,
        // then each item's bytes in order. updatePendingElements limits the items to 17 bytes so
        // the packet fits in 20. The page index and count are cast to byte, keeping only their low
        // 8 bits.
        logger.v("sendElementUpdates ", updates.size(), pageIndex);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(DTCP_OpCode.ELEMENTS_UPDATE.getCode());
        stream.write((byte) pageIndex);
        stream.write((byte) updates.size());

        // write(byte[]) comes from OutputStream and declares IOException, so the catch is needed
        // even for an in-memory stream. On failure nothing is written.
        try {
            for (ByteArrayOutputStream update : updates) {
                stream.write(update.toByteArray());
            }
        } catch (IOException e) {
            logger.e("sendElementUpdates", e.getMessage());
            return;
        }

        byte[] cmdPacket = stream.toByteArray();

        executeWriteCommand(transferCharacteristic, cmdPacket, "ELEMENTS_UPDATE");
    }

    @Override
    public void processPacket(Packet packet) {
        // This first switch handles display-control replies under the lock and updates stored
        // values before notifying. Each notify call re-enters the same monitor and posts a task to
        // mCallbackHandler, so listener code runs from that task rather than inside this lock.
        synchronized (state) {
            switch (packet.getType()) {
                case DCP_DisplayStatePacket: {
                    DCP_DisplayStatePacket displayStatePacket = (DCP_DisplayStatePacket) packet;

                    int pageIndex = displayStatePacket.getPageIndex();
                    // A display-state packet reports the page only when it differs from the stored
                    // index, while the explicit page-index reply below always notifies.
                    if (state.pageIndex != pageIndex) {
                        state.pageIndex = pageIndex;
                        notifyPageIndexReceived(pageIndex);
                    }

                    // Each button position is compared with the stored set, and only positions
                    // whose state flipped update the set and notify. If a packet shows button A
                    // newly pressed and button B still held, only A produces a callback.
                    for (DisplayButtonPosition pos : DisplayButtonPosition.VALUES) {
                        boolean isPressed = displayStatePacket.isButtonPressed(pos);
                        boolean wasPressed = state.buttonsPressed.contains(pos);
                        if (isPressed != wasPressed) {
                            if (isPressed) {
                                state.buttonsPressed.add(pos);
                            } else {
                                state.buttonsPressed.remove(pos);
                            }
                            notifyButtonStateChanged(pos, isPressed);
                        }
                    }
                }
                break;
                case DCPR_PageIndexPacket: {
                    DCPR_PageIndexPacket pageIndexPacket = (DCPR_PageIndexPacket) packet;
                    // Failed replies are logged and leave the stored values untouched; the same
                    // holds for every reply type below.
                    if (pageIndexPacket.successfull()) {
                        int pageIndex = pageIndexPacket.getPageIndex();
                        state.pageIndex = pageIndex;
                        notifyPageIndexReceived(pageIndex);
                    } else {
                        logger.e("processPacket invalid packet", packet);
                    }
                }
                break;
                case DCPR_DateDisplayOptionsPacket: {
                    DCPR_DateDisplayOptionsPacket displayOptionsPacket = (DCPR_DateDisplayOptionsPacket) packet;
                    if (displayOptionsPacket.successfull()) {
                        DisplayDateFormat dateFormat = displayOptionsPacket.getDateFormat();
                        state.dateFormat = dateFormat;
                        DisplayTimeFormat timeFormat = displayOptionsPacket.getTimeFormat();
                        state.timeFormat = timeFormat;
                        DisplayDayOfWeek startDayOfWeek = displayOptionsPacket.getStartDayOfWeek();
                        state.startDayOfWeek = startDayOfWeek;
                        DisplayWatchFaceStyle watchfaceStyle = displayOptionsPacket.getWatchfaceStyle();
                        state.watchfaceStyle = watchfaceStyle;
                        notifyDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
                    } else {
                        logger.e("processPacket invalid packet", packet);
                    }
                }
                break;
                case DCPR_ConfigVersionsPacket: {
                    DCPR_ConfigVersionsPacket configVersionsPacket = (DCPR_ConfigVersionsPacket) packet;
                    if (configVersionsPacket.successfull()) {
                        int[] configVersions = configVersionsPacket.getVersions();
                        // The received array is kept as is; getConfigVersions and
                        // notifyConfigVersionsReceived hand out copies.
                        state.configVersions = configVersions;
                        notifyConfigVersionsReceived(configVersions);
                    } else {
                        logger.e("processPacket invalid packet", packet);
                    }
                }
                break;
                case DCPR_DatePacket: {
                    DCPR_DatePacket datePacket = (DCPR_DatePacket) packet;
                    if (datePacket.successfull()) {
                        Calendar date = datePacket.getDate();
                        state.date = date;
                        notifyDateReceived(date);
                    } else {
                        logger.e("processPacket invalid packet", packet);
                    }
                }
                break;
                case DCPR_AutoPageScrollPacket: {
                    DCPR_AutoPageScrollPacket autoPageScrollPacket = (DCPR_AutoPageScrollPacket) packet;
                    if (autoPageScrollPacket.successfull()) {
                        notifyAutoPageScrollReceived();
                    } else {
                        logger.e("processPacket invalid packet", packet);
                    }
                }
                break;
                case DCPR_BacklightPacket: {
                    DCPR_BacklightPacket backlightPacket = (DCPR_BacklightPacket) packet;
                    if (backlightPacket.successfull()) {
                        int backlightPercent = backlightPacket.getBacklightPercent();
                        state.backlightPercent = backlightPercent;
                        notifyBacklightPercentReceived(backlightPercent);
                    } else {
                        logger.e("processPacket invalid packet", packet);
                    }
                }
                break;
                case DCPR_ColorInvertedPacket: {
                    DCPR_ColorInvertedPacket colorInvertedPacket = (DCPR_ColorInvertedPacket) packet;
                    if (colorInvertedPacket.successfull()) {
                        boolean inverted = colorInvertedPacket.isInverted();
                        state.colorInverted = inverted;
                        notifyColorInvertedReceived(inverted);
                    } else {
                        logger.e("processPacket invalid packet", packet);
                    }
                }
                break;
                case DCPR_SleepOnDisconnectPacket: {
                    DCPR_SleepOnDisconnectPacket sleepOnDisconnectPacket = (DCPR_SleepOnDisconnectPacket) packet;
                    if (sleepOnDisconnectPacket.successfull()) {
                        boolean sleepOnDisconnect = sleepOnDisconnectPacket.isSleepOnDisconnect();
                        state.sleepOnDisconnect = sleepOnDisconnect;
                        notifySleepOnDisconnectReceived(sleepOnDisconnect);
                    } else {
                        logger.e("processPacket invalid packet", packet);
                    }
                }
                break;
                default:
                    break;
            }
        }

        // Transfer replies are handled outside the lock. The methods they call take the lock
        // themselves and write to the device after releasing it.
        switch (packet.getType()) {
            case DTCPR_ConfigHashPacket:
                // A successful reply confirms the chunk just sent, and the next chunk follows.
                // Once hashOffset reaches the hash length, sendHashCheckPacket returns NULL and
                // the load finishes as SUCCESS without any data transfer. A failed reply switches
                // to a full data transfer.
                if (((DTCPR_ConfigHashPacket) packet).successful()) {
                    logger.d(" - - Received SUCCESS for a CONFIG HASH opcode");
                    DTCP_OpCode nextOp = sendHashCheckPacket(); // Sends the remaining hash, if any
                    if (nextOp == DTCP_OpCode.NULL) {
                        finishTransfer(LoadConfigResult.SUCCESS);
                    }
                } else {
                    logger.d(" - - Received FAILURE for a CONFIG HASH opcode. File either doesn't match or failed for some other reason.");
                    sendInitTransferRequest();
                }
                break;
            case DTCPR_InitDataTransferPacket:
                // Once the device accepts the init request, the first data packet goes out. Each
                // later DTCP_PacketResponsePacket asks for the next one, so the transfer advances
                // by one packet per reply.
                if (((DTCPR_InitDataTransferPacket) packet).successful()) {
                    sendDataPacket();
                } else {
                    finishTransfer(LoadConfigResult.DEVICE_ERROR);
                }
                break;
            case DTCPR_EndTransferPacket:
                // The END_TRANSFER reply finishes the load as SUCCESS; its content is not checked
                // here.
                finishTransfer(LoadConfigResult.SUCCESS);
                break;
            case DTCP_PacketResponsePacket:
                sendDataPacket();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the next packet of the config transfer and notifies the progress to the Listener
     */
    private void sendDataPacket() {
        logger.d("sendDataPacket");
        // buf.array() always has 20 bytes, so an encoded packet shorter than that is written
        // padded with zero bytes.
        ByteBuffer buf = ByteBuffer.allocate(20);
        DTCP_OpCode retVal = encodeDataPacket(buf);
        logger.d("encodeDataPacket returns= " + retVal);
        switch (retVal) {
            case DATA_PACKET: {
                executeWriteCommand(transferCharacteristic, buf.array(), "DATA_PACKET");
                int progress;
                synchronized (state) {
                    // The position is the number of encoded bytes, including the opcode and
                    // sequence byte. That is why the percentage can pass 100 and is clamped.
                    state.loadHelper.bytesSent += buf.position();
                    progress = state.loadHelper.getProgressPercent();
                    if (progress > 100) {
                        progress = 100;
                    }
                }
                // Progress is reported outside the lock once per data packet; END_TRANSFER reports
                // none.
                notifyLoadProgressChanged(progress);
            }
            break;
            case END_TRANSFER:
                executeWriteCommand(transferCharacteristic, buf.array(), "END_TRANSFER");
                break;
            default:
                // Reached when encodeDataPacket returns NULL because no transfer is tracked.
                logger.w("sendDataPacket. unrecognized command");
                break;
        }
    }

    /**
     * Thread safe
     */
    private DTCP_OpCode encodeDataPacket(ByteBuffer buf) {// length : 20
        // Encodes either the next data packet or the end packet into buf and returns which one it
        // was. A data packet holds the opcode, a sequence byte and up to 18 payload bytes, hash
        // first and then config. With a 32-byte hash and a 50-byte config: packet 0 takes 18 hash
        // bytes; packet 1 takes the last 14 hash bytes and 4 config bytes; packets 2, 3 and 4 take
        // 18, 18 and 10 config bytes; the next call finds no bytes left and returns END_TRANSFER.
        logger.d("encodeDataPacket");

        synchronized (state) {
            if (state.loadHelper == null) {
                logger.e("encodeDataPacket mMustLock.loadHelper is null");
                return DTCP_OpCode.NULL;
            }

            byte[] configData = state.loadHelper.configBytes;
            byte[] hashData = state.loadHelper.hashBytes;

            // Data packets are built in this scratch buffer and copied into buf at the end. The
            // END_TRANSFER branch writes into buf directly and returns early.
            ByteBuffer bbuf = ByteBuffer.allocate(20);

            int bytesLeft = configData.length - state.loadHelper.configOffset;
            DTCP_OpCode retval;
            // Only config bytes decide when to end. The hash is always fully sent before the end,
            // because each packet takes hash bytes before any config bytes.
            if (bytesLeft <= 0) {
                logger.d("encodeDataPacket. no bytes left");

                // 1. generate CRC16 hash of binary data.
                // 2. send to device
                int calculatedCRC = BTLEDataStream.computeCRC16(configData);
                logger.d("crc = " + calculatedCRC);
                logger.d("datasize = " + configData.length);
                // CRC16 over the config bytes only, low byte first, then high byte. For a CRC of
                // 0x1234 the packet holds the END_TRANSFER code, then 0x34, then 0x12.
                buf.put(DTCP_OpCode.END_TRANSFER.getCode());
                buf.put((byte) (calculatedCRC));
                buf.put((byte) (calculatedCRC >> 8));
                return DTCP_OpCode.END_TRANSFER;
            } else {
                logger.d("encodeDataPacket. bytesLeft=" + bytesLeft);

                retval = DTCP_OpCode.DATA_PACKET;
                // Both offsets are 0 only for the first data packet after resetOffsets, which
                // restarts the sequence.
                if (state.loadHelper.configOffset == 0 && state.loadHelper.hashOffset == 0) {
                    state.loadHelper.sequenceNumber = 0;
                }

                bbuf.put(DTCP_OpCode.DATA_PACKET.getCode());
                // The cast keeps the low 8 bits, so sequence number 256 goes out as 0.
                bbuf.put((byte) state.loadHelper.sequenceNumber++);

                //Copy the hash bytes not sent yet
                if (state.loadHelper.hashOffset < hashData.length) {
                    logger.d("encode hash packet");
                    // At most 18 hash bytes fit after the two header bytes.
                    int copyLen = Math.min(18, hashData.length - state.loadHelper.hashOffset);
                    for (int i = 0; i < copyLen; i++) {
                        bbuf.put(hashData[state.loadHelper.hashOffset + i]);
                    }
                    state.loadHelper.hashOffset += copyLen;
                }

                //Loop over file data
                int freespace = bbuf.remaining();
                // freespace is 0 when the hash took all 18 payload bytes, so that packet carries
                // no config data.
                if (freespace > 0) {
                    int copyLen = Math.min(freespace, bytesLeft); // Send less than 20 bytes if we're running out of data.
                    for (int i = 0; i < copyLen; i++) {
                        bbuf.put(configData[state.loadHelper.configOffset + i]);
                    }
                    state.loadHelper.configOffset += copyLen;
                }
            }

            // Copies only the encoded bytes, using absolute get so that bbuf's position is left
            // unchanged.
            if (bbuf.hasArray()) {
                int cnt = bbuf.position();
                for (int i = 0; i < cnt; i++) {
                    buf.put(bbuf.get(i));
                }
            }
            return retval;
        }
    }

    /**
     * Send a init transfer request packet to Wahoo RFLKT device
     *
     * @return always true
     */
    private boolean sendInitTransferRequest() {
        // The offsets go back to 0 so the data phase resends the hash from its first byte, even
        // though part or all of it was already sent during the hash check. This also makes
        // encodeDataPacket restart the sequence number.
        resetOffsets();

        byte[] configBytes;
        synchronized (state) {
            configBytes = state.loadHelper.configBytes;
        }

        logger.d("sendInitTransferRequest. configAsBytes length=" + configBytes.length);

        byte[] cmdPacket = new byte[6];

        cmdPacket[0] = DTCP_OpCode.INIT_DATA_TRANSFER.getCode(); //INIT_DATA_TRANSFER
        cmdPacket[1] = 0x00; //Command Flags
        // The length is sent as 16 bits, low byte first: a 300-byte config (0x012C) gives 0x2C,
        // then 0x01. Bits above 16 are dropped.
        cmdPacket[2] = (byte) (configBytes.length & 0xFF); //Config data length low byte
        cmdPacket[3] = (byte) ((configBytes.length >> 8) & 0xFF); //Config data length high byte
        cmdPacket[4] = 0x00; //CRC16 (not used)
        cmdPacket[5] = 0x00; //CRC16 (not used)

        executeWriteCommand(transferCharacteristic, cmdPacket, "INIT_DATA_TRANSFER");

        return true;
    }

    /**
     * Thread safe
     */
    private void resetOffsets() {
        // sequenceNumber and bytesSent are not touched here; encodeDataPacket resets the sequence
        // itself when it sees both offsets at 0.
        synchronized (state) {
            if (state.loadHelper != null) {
                state.loadHelper.configOffset = 0;
                state.loadHelper.hashOffset = 0;
            } else {
                logger.e("resetOffsets mMustLock.loadHelper is null");
            }
        }
    }

    @Override
    protected void clearListeners() {
        synchronized (state) {
            state.listeners.clear();
        }
    }

    /**
     * Sends the next 16 bytes of the config hash, if any are left
     *
     * @return CONFIG_HASH if a hash packet was sent, NULL otherwise
     */
    private DTCP_OpCode sendHashCheckPacket() {
        // Each CONFIG_HASH packet is 18 bytes: the opcode, a flag that is 0 for the first chunk
        // and 1 for later ones, and 16 hash bytes from hashOffset. With a 32-byte hash, the first
        // call sends bytes 0-15 with flag 0, the second sends bytes 16-31 with flag 1, and the
        // third returns NULL. The write happens after the lock block ends.
        logger.d("sendHashCheckPacket");
        DTCP_OpCode rv = DTCP_OpCode.NULL;
        ByteBuffer cmdPacket;

        synchronized (state) {
            // Without a configuration there is no load, so nothing is sent and NULL is returned.
            if (state.displayConfiguration == null) {
                logger.e("sendHashCheckPacket mMustLock.displayConfiguration is null");
                cmdPacket = null;
            } else if (state.loadHelper.hashOffset != state.loadHelper.hashBytes.length) {
                rv = DTCP_OpCode.CONFIG_HASH;
                cmdPacket = ByteBuffer.allocate(18);

                // byte 0 - op code (CONFIG_HASH)
                cmdPacket.put(DTCP_OpCode.CONFIG_HASH.getCode());

                // byte 1 - continue hash to previous value
                cmdPacket.put((byte) (state.loadHelper.hashOffset == 0 ? 0x00 : 0x01));

                // bytes 2-17 - hash bytes
                for (int i = 0; i < 16; i++) {
                    cmdPacket.put(state.loadHelper.hashBytes[state.loadHelper.hashOffset + i]);
                }
                state.loadHelper.hashOffset += 16;
            } else {
                logger.d("sendHashCheckPacket finished transferring hash");
                cmdPacket = null;
            }
        }

        if (cmdPacket != null) {
            logger.d("sendHashCheckPacket sending hash packet");
            executeWriteCommand(transferCharacteristic, cmdPacket.array(), "CONFIG_HASH");
        }

        return rv;
    }

    /**
     * Notifies auto page scroll to the Listener
     */
    private void notifyAutoPageScrollReceived() {
        logger.d("notifyAutoPageScrollRecieved");
        // All notify methods share this pattern: copy the listener set under the lock, return
        // early when it is empty, and call the listeners from a task posted to mCallbackHandler.
        // Callbacks therefore see the set as it was at notify time and run from the posted task
        // rather than inside synchronized blocks.
        final Set<Listener> snapshot;
        synchronized (state) {
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener o : snapshot) {
                    o.onAutoPageScrollRecieved();
                }
            }
        });
    }

    /**
     * Notifies backlight percent to the Listener
     */
    private void notifyBacklightPercentReceived(final int backlightPercent) {
        logger.d("notifyBacklightPercentReceived", backlightPercent);
        final Set<Listener> snapshot;
        synchronized (state) {
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener o : snapshot) {

                    o.onBacklightPercentReceived(backlightPercent);
                }
            }
        });
    }

    /**
     * Notifies button state change to the Listener
     */
    private void notifyButtonStateChanged(final DisplayButtonPosition pos, final boolean isPressed) {
        logger.d("notifyButtonStateChanged", pos, isPressed);
        final Set<Listener> snapshot;
        synchronized (state) {
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener o : snapshot) {

                    o.onButtonStateChanged(pos, isPressed);
                }
            }
        });
    }

    /**
     * Notifies color inversion to the Listener
     */
    private void notifyColorInvertedReceived(final boolean colorInverted) {
        logger.d("notifyColorInvertedReceived", colorInverted);
        final Set<Listener> snapshot;
        synchronized (state) {
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener o : snapshot) {

                    o.onColorInvertedReceived(colorInverted);
                }
            }
        });
    }

    /**
     * Notifies configuration version to the Listener
     */
    private void notifyConfigVersionsReceived(final int[] versions) {
        logger.d("notifyConfigVersionsReceived", Arrays.toString(versions));
        final Set<Listener> snapshot;
        synchronized (state) {
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener o : snapshot) {

                    // Each listener gets its own copy, so none can alter the array stored in state
                    // or the one seen by another listener.
                    o.onConfigVersionsReceived(Arrays.copyOf(versions, versions.length));
                }
            }
        });
    }

    /**
     * Notifies date to the Listener
     */
    private void notifyDateReceived(final Calendar date) {
        logger.d("notifyDateReceived", date);
        final Set<Listener> snapshot;
        synchronized (state) {
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener o : snapshot) {

                    o.onDateReceived(date);
                }
            }
        });
    }

    /**
     * Notifies display options to the Listener
     */
    private void notifyDisplayOptionsReceived(final DisplayDateFormat dateFormat, final DisplayTimeFormat timeFormat, final DisplayDayOfWeek startDayOfWeek, final DisplayWatchFaceStyle watchfaceStyle) {
        logger.d("notifyDisplayOptionsReceived", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
        final Set<Listener> snapshot;
        synchronized (state) {
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener o : snapshot) {

                    o.onDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
                }
            }
        });
    }

    /**
     * Stores the load result and notifies it to the Listener
     */
    private void notifyLoadComplete(final LoadConfigResult result) {
        logger.i("notifyLoadComplete", result);
        final Set<Listener> snapshot;
        synchronized (state) {
            // Stored before the empty check, so getLastLoadConfigResult reflects the outcome even
            // when there are no listeners.
            state.lastLoadResult = result;
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // result.success() chooses between onLoadComplete and onLoadFailed; only the
                // failure callback receives the result.
                if (result.success()) {
                    for (Listener o : snapshot) {
                        o.onLoadComplete();
                    }
                } else {
                    for (Listener o : snapshot) {
                        o.onLoadFailed(result);
                    }
                }
            }
        });
    }

    /**
     * Notifies load progress to the Listener
     */
    private void notifyLoadProgressChanged(final int progressPercent) {
        logger.i("notifyLoadProgressChanged", progressPercent);
        final Set<Listener> snapshot;
        synchronized (state) {
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener o : snapshot) {
                    o.onLoadProgressChanged(progressPercent);
                }
            }
        });
    }

    /**
     * Notifies page index to the Listener
     */
    private void notifyPageIndexReceived(final int pageIndex) {
        logger.d("notifyPageIndexReceived", pageIndex);
        final Set<Listener> snapshot;
        synchronized (state) {
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener o : snapshot) {
                    o.onPageIndexReceived(pageIndex);
                }
            }
        });
    }

    /**
     * Notifies sleep on disconnect to the Listener
     */
    private void notifySleepOnDisconnectReceived(final boolean sleepOnDisconnect) {
        logger.d("notifySleepOnDisconnectReceived", sleepOnDisconnect);
        final Set<Listener> snapshot;
        synchronized (state) {
            if (state.listeners.isEmpty()) {
                return;
            }
            snapshot = new HashSet<>(state.listeners);
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener o : snapshot) {

                    o.onSleepOnDisconnectReceived(sleepOnDisconnect);
                }
            }
        });
    }

    /**
     * Ends the config transfer and notifies the result to the Listener
     */
    private void finishTransfer(LoadConfigResult result) {
        logger.d("transferFinished", result);
        synchronized (state) {
            // Dropping loadHelper ends the load, so isLoading turns false and a new load may
            // start. Listeners are notified after this lock is released.
            state.loadHelper = null;
        }
        notifyLoadComplete(result);
        resetOffsets();
    }

    /**
     * Sends as many pending updates of one page as fit into a single packet.
     * Items of the currently viewed page are preferred, so that page is drawn before any other.
     *
     * @return true means there are more pending updates to be sent
     * <br>
     * Thread safe
     */
    private boolean updatePendingElements() {
        int pageIndex;

        List<ByteArrayOutputStream> toSend = new ArrayList<>();

        boolean morePending;

        synchronized (state) {
            if (state.pendingUpdates.isEmpty()) {
                logger.w("updatePendingElements pending queue empty");
                return false;
            }

            // Page index to update items for. Prefer current page - even if a different page is first in the list.
            pageIndex = state.pendingUpdates.get(0).getPageIndex();
            // If the queue holds items for page 2 and then page 0, and the device shows page 0,
            // page 0 is chosen. When no item belongs to the shown page, the first item's page is
            // used.
            for (DisplayUpdateItem pendingItem : state.pendingUpdates) {
                if (pendingItem.getPageIndex() == state.pageIndex) {
                    logger.d("updatePendingElements current page elements found, prefer current page");
                    pageIndex = state.pageIndex;
                    break;
                }
            }

            // Max number of bytes we can send in a packet
            // op code - 1 byte
            // page index - 1 byte
            // number of items - 1 byte
            // items... - remaining bytes
            final short BYTES_AVAILABLE = 20 - (1 + 1 + 1);

            // Items to remove are collected first, because removing from pendingUpdates while
            // iterating over it would throw ConcurrentModificationException.
            List<DisplayUpdateItem> toDelete = new ArrayList<>();

            short bytesUsed = 0;

            // Items are taken in queue order. With 17 bytes available and items of 6, 6 and 6
            // bytes, the first two (12 bytes) are sent and the third waits for the next poll,
            // since the total would be 18. Each item must be at most 17 bytes to fit a packet.
            for (DisplayUpdateItem pendingItem : state.pendingUpdates) {
                if (pendingItem.getPageIndex() != pageIndex) {
                    continue;
                }

                // need to jump out as soon as we hit an item that doesn't fit into the packet.
                ByteArrayOutputStream update = pendingItem.getUpdateData();
                if (BYTES_AVAILABLE < bytesUsed + update.size()) {
                    break;
                } else {
                    bytesUsed += update.size();
                    toSend.add(update);
                    toDelete.add(pendingItem);
                }
            }

            for (DisplayUpdateItem x : toDelete) {
                // remove drops the first equal element; items of other pages stay queued for later
                // polls.
                state.pendingUpdates.remove(x);
            }

            // Counts items of every page, so the poller keeps running while any page still has
            // updates.
            morePending = state.pendingUpdates.size() > 0;
        }

        if (toSend.size() > 0) {
            logger.v("updatePendingElements sending", toSend.size(), "items for page", pageIndex);
            // Written outside the lock, after the queue has already been trimmed.
            sendElementUpdates(toSend, pageIndex);
        } else {
            logger.w("updatePendingElements nothing to send");
        }

        return morePending;
    }

    /**
     * Sends pending element updates until none are left
     */
    private final Poller poller = new Poller(200) {

        @Override
        protected void onPoll() {
            logger.v("onPoll");
            // Each poll sends at most one packet. The poller stops itself when
            // updatePendingElements returns false, whether the queue has just emptied or was
            // already empty, and endUpdates starts it again.
            if (!updatePendingElements()) {
                // BTW if an update comes in after this it will restart polling.
                logger.d("onPoll no more element updates. Stop polling");
                poller.stop();
            }
        }
    };

}
