/*
 * Wraps an Android GATT descriptor with a type derived from the 16-bit code in characters 4 to 8
 * of its UUID string. The create factory returns null when that code is not in the table built
 * from the Type constants. A BTLECharacteristic keeps only the descriptors that create accepts.
 * Equality and hashing use only the raw descriptor's UUID.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.UUID;

public class BTLEDescriptor {

    /**
     * The lookup table built from these codes decides which descriptors can be wrapped. Any
     * descriptor UUID with other digits is dropped by create.
     */
    public enum Type {

        HRS(0x180D),

        /**
         * Because this constant's code is 0, a UUID whose characters 4 to 8 read "0000" maps to
         * NONE rather than being rejected.
         */
        NONE(0x0000),

        CHARACTERISTIC_EXTENDED_PROPERTIES(0x2900),
        CHARACTERISTIC_USER_DESCRIPTION(0x2901),
        CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902),
        SERVER_CHARACTERISTIC_CONFIGURATION(0x2903),
        CHARACTERISTIC_PRESENTATION_FORMAT(0x2904),
        CHARACTERISTIC_AGGREGATE_FORMAT(0x2905),
        VALID_RANGE(0x2906),
        EXTERNAL_REPORT_REFERENCE(0x2907),
        REPORT_REFERENCE(0x2908),
        NUMBER_OF_DIGITS(0x2909),
        TRIGGER_SETTING(0x290a),
        ;

        /**
         * The table is filled once from every constant in declaration order. A repeated code would
         * keep only the later constant.
         */
        @NonNull
        private static final SparseArray<Type> lookup = new SparseArray<Type>();

        static {
            for (Type type : Type.values()) {
                lookup.put(type.getCode(), type);
            }
        }

        private final int code;

        private Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static Type fromCode(int code) {
            return lookup.get(code);
        }
    }

    /**
     * For example, "00002902-0000-1000-8000-00805f9b34fb" gives "2902", which parses to 0x2902 and
     * maps to CLIENT_CHARACTERISTIC_CONFIGURATION. An unknown code, or any exception while
     * parsing, yields null, and the exception is printed.
     */
    @Nullable
    public static BTLEDescriptor create(@NonNull BluetoothGattDescriptor descriptor) {
        try {
            String uuidStr = descriptor.getUuid().toString();
            String codeStr = uuidStr.substring(4, 8);
            Type type = Type.fromCode(Integer.parseInt(codeStr, 16));

            if (type != null) {
                return new BTLEDescriptor(descriptor, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    private final BluetoothGattDescriptor rawDescriptor;

    @NonNull
    private final Type type;

    private BTLEDescriptor(@NonNull BluetoothGattDescriptor rawDescriptor, @NonNull Type type) {
        this.rawDescriptor = rawDescriptor;
        this.type = type;
    }

    @NonNull
    public BluetoothGattDescriptor getRawDescriptor() {
        return rawDescriptor;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @NonNull
    public String toString() {
        return "BTLEDescriptor [" + type + ", " + rawDescriptor.getUuid() + "]";
    }

    /**
     * Compares enum constants, so a null argument returns false instead of throwing.
     */
    public boolean isType(Type type) {
        return this.type.equals(type);
    }

    /**
     * Uses only the raw UUID, which matches equals. Two wrappers of different raw descriptors with
     * the same UUID hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.getUuid() == null) ? 0 : this.getUuid().hashCode());
        return result;
    }

    /**
     * Two descriptors are equal when their raw UUIDs match, or when both are null. Descriptors
     * with the same UUID on different characteristics also compare equal.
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
        BTLEDescriptor other = (BTLEDescriptor) obj;
        if (this.getUuid() == null) {
            return other.getUuid() == null;
        } else {
            return this.getUuid().equals(other.getUuid());
        }
    }

    @Nullable
    private UUID getUuid() {
        return this.rawDescriptor.getUuid();
    }

}
