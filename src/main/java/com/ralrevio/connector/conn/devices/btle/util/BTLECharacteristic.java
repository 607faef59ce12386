/*
 * Wraps an Android GATT characteristic together with a recognised type and the descriptors this
 * code knows. The type comes from the 16-bit short code that sits in characters 4 to 8 of the
 * characteristic's UUID string. That code is looked up in a table that is filled once from the
 * Type constants. The factories return null for any characteristic whose code is not in that
 * table, so every instance has a non-null type. Equality and hashing use only the raw UUID.
 * Helpers split the current value into a leading op-code byte and the response bytes that follow
 * it.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.Convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class BTLECharacteristic {

    @NonNull
    private static final Logger LOG = new Logger(BTLECharacteristic.class);

    /**
     * Reads the hex digits at string positions 4 to 8 of the UUID, which hold the 16-bit code in a
     * Bluetooth base UUID. For example, "00002a37-0000-1000-8000-00805f9b34fb" gives "2a37", which
     * parses to 0x2A37. The rest of the UUID is ignored, so any UUID with the same digits there
     * gets the same code.
     */
    private static final int codeFromUuid(@NonNull UUID uuid) {
        String code_str = uuid.toString().substring(4, 8);
        return Integer.parseInt(code_str, 16);
    }

    /**
     * Returns null both when the UUID's code is not in Type's table and when any exception is
     * thrown while deriving it. The exception is printed, not rethrown.
     */
    @Nullable
    public static BTLECharacteristic create(@NonNull BluetoothGattCharacteristic rawCharacteristic) {
        try {
            Type type = Type.fromUuid(rawCharacteristic.getUuid());
            if (type != null) {
                return new BTLECharacteristic(rawCharacteristic, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only Type constants built from a full UUID string carry a UUID, so this returns null for all
     * the int-coded constants. The locally built characteristic is write-only and has no
     * descriptors. Routing it back through create(raw) derives the type again from its UUID.
     */
    @Nullable
    public static BTLECharacteristic create(@NonNull Type type) {
        UUID uuid = type.getUuid();
        if (uuid != null) {
            BluetoothGattCharacteristic rawCharacteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            return BTLECharacteristic.create(rawCharacteristic);
        } else {
            return null;
        }
    }

    @NonNull
    private final BluetoothGattCharacteristic rawCharacteristic;

    @NonNull
    private final Type type;

    /**
     * Holds only the descriptors that BTLEDescriptor recognised. It is fixed at construction and
     * is not refreshed if the raw characteristic gains descriptors later.
     */
    @NonNull
    private final Collection<BTLEDescriptor> descriptors;

    /**
     * Each raw descriptor is wrapped through BTLEDescriptor.create. Any it rejects are logged with
     * their UUID and left out, so this collection can be smaller than the raw list.
     */
    private BTLECharacteristic(@NonNull BluetoothGattCharacteristic rawCharacteristic, @NonNull Type type) {
        this.rawCharacteristic = rawCharacteristic;
        this.type = type;
        Collection<BTLEDescriptor> tmpDescriptors = new ArrayList<BTLEDescriptor>();
        for (BluetoothGattDescriptor rawDescriptor : this.rawCharacteristic.getDescriptors()) {
            BTLEDescriptor descriptor = BTLEDescriptor.create(rawDescriptor);
            if (descriptor != null) {
                tmpDescriptors.add(descriptor);
            } else {
                LOG.w("construct Unsupported descriptor " + rawDescriptor.getUuid());
            }
        }
        // Callers get a read-only view, so getDescriptors cannot be used to add or remove entries.
        this.descriptors = Collections.unmodifiableCollection(tmpDescriptors);
    }

    /**
     * Each constant maps a 16-bit code to a characteristic kind. The table built from these codes
     * is what decides which raw characteristics can be wrapped at all.
     */
    public enum Type {

        GENERAL_DEVICE_NAME(0x2A00),
        GENERAL_APPEARANCE(0x2A01),
        GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2A02),
        GENERAL_RECONNECTION_ADDRESS(0x2A03),
        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2A04),

        GENERIC_SERVICE_CHANGED(0x2A05),

        DEVICE_SYSTEM_ID(0x2A23),
        DEVICE_MODEL_NUMBER(0x2A24),
        DEVICE_SERIAL_NUMBER(0x2A25),
        DEVICE_FIRMWARE_REV(0x2A26),
        DEVICE_HARDWARE_REV(0x2A27),
        DEVICE_SOFTWARE_REV(0x2a28),
        DEVICE_MANUFACTURER_NAME(0x2A29),
        DEVICE_REGULATORY_CERT_DATA_LIST(0x2a2a),
        DEVICE_PNP_ID(0x2A50),

        BATTERY_LEVEL(0x2A19),
        BATTERY_POWER_STATE(0x2A1A),
        BATTERY_LEVEL_STATE(0x2A1B),

        HEARTRATE_MEASUREMENT(0x2A37),
        HEARTRATE_BODY_SENSOR_LOCATION(0x2A38),

        LINKLOSS_ALERT_LEVEL(0x2A06),
        TX_POWER_LEVEL(0x2A07),

        THERMOMETER_MEASUREMENT(0x2A1C),
        THERMOMETER_TYPE(0x2A1D),
        THERMOMETER_INTERMEDIATE_TEMP(0x2A1E),
        THERMOMETER_MEASUREMENT_INTERVAL(0x2A21),

        BLOOD_PRESSURE_MEASUREMENT(0x2A35),
        BLOOD_PRESSURE_FEATURE(0x2A49),
        BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2A36),

        BLOOD_GLUCOSE_MEASUREMENT(0x2A18),
        BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(0x2A34),
        BLOOD_GLUCOSE_FEATURE(0x2A51),
        BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(0x2A52),

        CYC_SPEED_CADENCE_MEASUREMENT(0x2A5B),
        CYC_SPEED_CADENCE_FEATURE(0x2A5C),
        CYC_SPEED_CADENCE_SENSOR_LOCATION(0x2A5D),
        CYC_SPEED_CADENCE_CONTROL_POINT(0x2A55),
        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xEB8B),

        CYC_POWER_METER_MEASUREMENT_DEPRECATED(0x2b00),
        CYC_POWER_METER_MEASUREMENT(0x2A63),
        CYC_POWER_METER_CONTROL_POINT(0x2A66),
        CYC_POWER_METER_WAHOO_CONTROL_POINT(0xE005),

        ENVIRONMENTAL_PRESSURE(0x1902),
        ENVIRONMENTAL_TEMPERATURE(0x1903),

        RUN_SPEED_CADENCE_MEASUREMENT(0x2A53),
        RUN_SPEED_CADENCE_FEATURE(0x2A54),
        RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE008),

        FIRMWARE_CONTROL_POINT(0xE002),
        FIRMWARE_DEBUG(0xE004),
        FIRMWARE_CONNECTION_CONTROL_POINT(0xE009),

        DISPLAY_CONTROL_POINT(0xe006),
        DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xe00a),
        DISPLAY_WAHOO_ENVIRONMENTAL(0xe00b),

        DATA_TRANSFER_CONTROL_POINT(0xe007),

        SCALE_MEASUREMENT(0x2b01),
        SCALE_CONTROL_POINT(0xE003),

        TICKRX_CONTROL_POINT(0xE00c),
        TICKRX_MOTION_ANALYSIS(0xE00d),
        TICKRX_MOTION_ANALYSIS_CUMULATIVE(0xE00e),

        /**
         * These two constants are built from full UUIDs, and their code is taken from that string.
         * For example, "00001531-…" yields 0x1531, which is the key used in the lookup table.
         */
        NORDIC_DFU_CONTROL_POINT("00001531-1212-efde-1523-785feabcd123"),
        NORDIC_DFU_PACKET("00001532-1212-efde-1523-785feabcd123"),

        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),
        SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),
        NEW_ALERT(0x2A46),
        ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),

        CURRENT_TIME(0x2A2B),

        LOCAL_TIME_INFORMATION(0x2A0F),

        ;

        /**
         * The table is filled once, in declaration order. If two constants ever shared a code, the
         * later one would replace the earlier, and fromCode would return only that later one.
         */
        @NonNull
        private static final SparseArray<Type> lookup = new SparseArray<Type>();

        static {
            for (Type type : Type.values()) {
                lookup.put(type.getCode(), type);
            }
        }

        private final int code;

        @Nullable
        private final UUID uuid;

        /**
         * Int-coded constants have no UUID, so getUuid returns null for them, and create(Type)
         * cannot build a characteristic from them.
         */
        private Type(int code) {
            this.code = code;
            this.uuid = null;
        }

        /**
         * The code is derived from the UUID string rather than given, so it always matches what
         * fromUuid computes for the same UUID.
         */
        private Type(@NonNull String uuid) {
            this.uuid = UUID.fromString(uuid);
            this.code = BTLECharacteristic.codeFromUuid(this.uuid);
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public UUID getUuid() {
            return this.uuid;
        }

        /**
         * Matching uses only the 16-bit code, so a UUID with a different base but the same digits
         * at positions 4 to 8 maps to the same constant.
         */
        @Nullable
        public static Type fromUuid(@NonNull UUID uuid) {
            return Type.fromCode(BTLECharacteristic.codeFromUuid(uuid));
        }

        @Nullable
        public static Type fromCode(int code) {
            return lookup.get(code);
        }
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @NonNull
    public BluetoothGattCharacteristic getRawCharacteristic() {
        return rawCharacteristic;
    }

    @Override
    @NonNull
    public String toString() {
        return "BTLECharacteristic [" + type + ", " + rawCharacteristic.getUuid() + "]";
    }

    /**
     * Scans the descriptors linearly and returns the first one of the requested type. It returns
     * null when none matches, including when the collection is empty.
     */
    @Nullable
    public BTLEDescriptor getDescriptor(BTLEDescriptor.Type dtype) {
        for (BTLEDescriptor descriptor : descriptors) {
            if (descriptor.isType(dtype)) {
                return descriptor;
            }
        }
        return null;
    }

    public boolean containsDescriptor(@NonNull BTLEDescriptor.Type type) {
        return getDescriptor(type) != null;
    }

    public boolean isType(@NonNull Type type) {
        return this.getType().equals(type);
    }

    @NonNull
    public Collection<BTLEDescriptor> getDescriptors() {
        return descriptors;
    }

    /**
     * Returns the first byte of the characteristic's current value. When the value is null or
     * empty, the exception is caught and 0 is returned, so a result of 0 does not show whether a
     * value was present.
     */
    public byte getOpCode() {
        try {
            return rawCharacteristic.getValue()[0];
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns everything after the op-code byte. For example, a value of {0x10, 0x01, 0x02} gives
     * {0x01, 0x02}, and a one-byte value gives an empty array. A null or empty value throws
     * inside, and the method returns null.
     */
    @Nullable
    public byte[] getCommandResponseBytes() {
        try {
            byte[] value = rawCharacteristic.getValue();
            return Arrays.copyOfRange(value, 1, value.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses only the raw characteristic's UUID, which matches equals. Two wrappers around different
     * raw objects with the same UUID therefore hash and compare alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.getUuid() == null) ? 0 : this.getUuid().hashCode());
        return result;
    }


    /**
     * Type, descriptors and value are not compared. Two instances are equal when their raw
     * characteristics report the same UUID, or when both report null.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BTLECharacteristic other = (BTLECharacteristic) obj;
        if (this.getUuid() == null) {
            return other.getUuid() == null;
        } else {
            return this.getUuid().equals(other.getUuid());
        }
    }

    @Nullable
    private UUID getUuid() {
        return this.rawCharacteristic.getUuid();
    }

    /**
     * Reads the raw value at call time, so the hex text reflects the latest value received or set,
     * not the value at construction.
     */
    @NonNull
    public String getValueHumanReadable() {
        return Convert.bytesToHexString(getRawCharacteristic().getValue());
    }
}
