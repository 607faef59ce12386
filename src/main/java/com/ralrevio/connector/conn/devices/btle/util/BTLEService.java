package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.connector.util.WFUtility;

/**
 * A GATT service of a known Type, wrapping the raw service.
 */
public class BTLEService {

    /**
     * Returns null when the UUID's 16-bit code (digits 5-8, as for characteristics) has no Type.
     */
    @Nullable
    public static BTLEService create(@NonNull BluetoothGattService rawService) {
        Type type = Type.fromCode(WFUtility.getUuidPrefix(rawService.getUuid()));
        if (type != null) {
            return new BTLEService(rawService, type);
        }
        return null;
    }

    @NonNull
    private final BluetoothGattService rawService;

    @NonNull
    private final Type type;

    private BTLEService(@NonNull BluetoothGattService rawService, @NonNull Type type) {
        this.rawService = rawService;
        this.type = type;
    }

    /**
     * Services are identified by their 16-bit code. DISPLAY is a vendor service: 0xEE01 is used
     * here and must be what a display advertises.
     */
    public enum Type {

        DEVICE_INFORMATION(0x180A),
        HEARTRATE(0x180D),
        BATTERY(0x180F),
        CYC_SPEED_CADENCE(0x1816),
        CYC_POWER_METER(0x1818),
        DISPLAY(0xEE01),
        ;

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

    @Override
    @NonNull
    public String toString() {
        return "BTLEService [" + type + ", " + rawService.getUuid() + "]";
    }
}
