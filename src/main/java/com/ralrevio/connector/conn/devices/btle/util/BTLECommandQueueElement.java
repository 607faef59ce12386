/*
 * Describes one pending GATT operation: a characteristic, an optional descriptor, the kind of
 * operation and an optional payload. These are fixed at construction. The only mutable part is a
 * small per-send record of retry count and send time, which is guarded by its own lock, so a
 * sender and a timeout check on different threads can update and read it. Equality covers the
 * target, the command type and the payload contents, but not the tag or any timing. Two separately
 * built commands for the same operation are therefore equal.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

public class BTLECommandQueueElement {

    public enum CommandType {
        DESCRIPTOR_SET_NOTIFICATION,
        DESCRIPTOR_SET_INDICATION,
        DESCRIPTOR_SET_NOTIFICATION_AND_INDICATION,

        CHARACTERISTIC_CMD_READ,

        CHARACTERISTIC_CMD_WRITE,
    }

    /**
     * Groups the fields that change on each send attempt so they can share one lock. sendTime
     * stays 0 until setSendTime is called.
     */
    private static class SendState {
        int retryCount = 0;
        long sendTime;
    }

    @NonNull
    private final SendState state = new SendState();

    @NonNull
    private final String tag;

    @NonNull
    private final BTLECharacteristic characteristic;

    @Nullable
    private final BTLEDescriptor descriptor;

    @NonNull
    private final CommandType commandType;

    private final long constructTime;

    @Nullable
    private final byte[] value;

    /**
     * The tag is wrapped in brackets before any check. A null tag becomes "[null]", and the short
     * constructor's empty tag becomes "[]". A null characteristic is rejected with
     * IllegalArgumentException. The value array is stored as given, so later changes by the caller
     * show up in getValue, equals and hashCode.
     */
    public BTLECommandQueueElement(@NonNull BTLECharacteristic characteristic, @Nullable BTLEDescriptor descriptor, @NonNull CommandType commandType,
                                   @Nullable byte[] value, @Nullable String tag) {
        this.tag = "[" + tag + "]";
        if (characteristic == null) {
            throw new IllegalArgumentException("characteristic cannot be null");
        }
        this.characteristic = characteristic;
        this.descriptor = descriptor;
        this.commandType = commandType;
        this.value = value;
        this.constructTime = System.currentTimeMillis();
    }

    /**
     * Builds a command with no payload, which is the form used for reads and descriptor
     * subscription changes.
     */
    public BTLECommandQueueElement(@NonNull BTLECharacteristic characteristic, @Nullable BTLEDescriptor descriptor, @NonNull CommandType commandType) {
        this(characteristic, descriptor, commandType, null, "");
    }

    /***
     * @return time this command was constructed in millis since 1970
     */
    public long getConstructTime() {
        return constructTime;
    }

    /***
     * @return time since this command was constructed in millis
     */
    public long getTimeSinceConstruct() {
        return System.currentTimeMillis() - constructTime;
    }

    @NonNull
    public BTLECharacteristic getCharacteristic() {
        return characteristic;
    }

    @Nullable
    public BTLEDescriptor getDescriptor() {
        return descriptor;
    }

    @NonNull
    public CommandType getCommandType() {
        return commandType;
    }

    /**
     * Reads under the state lock so a retry count set on another thread is seen. It starts at 0.
     */
    public int getRetryCount() {
        synchronized (state) {
            return state.retryCount;
        }
    }

    public void setRetryCount(int retryCount) {
        synchronized (state) {
            state.retryCount = retryCount;
        }
    }

    /**
     * Measured from the last setSendTime. If that was never called, sendTime is 0, and the result
     * is the whole current epoch time in millis, which is far larger than any real timeout.
     */
    public long getTimeSinceSend() {
        synchronized (state) {
            return System.currentTimeMillis() - state.sendTime;
        }
    }

    /**
     * Takes the time from the caller rather than reading the clock, so it can record the actual
     * moment of dispatch.
     */
    public void setSendTime(long sendTime) {
        synchronized (state) {
            state.sendTime = sendTime;
        }
    }

    @Nullable
    public byte[] getValue() {
        return value;
    }

    @NonNull
    public BluetoothGattCharacteristic getRawCharacteristic() {
        return characteristic.getRawCharacteristic();
    }

    @NonNull
    @Override
    public String toString() {
        // Shows the descriptor's type rather than its UUID, and shows "null" when there is no
        // descriptor. The tag and payload are not included.
        String rawDescriptorStr = descriptor != null ? descriptor.getType().toString() : "null";
        return new StringBuilder("BTLECommandQueueElement [").append(characteristic.getType()).append(", ").append(rawDescriptorStr)
                .append(", ").append(commandType).append("]").toString();
    }

    public String getTag() {
        return tag;
    }

    /**
     * Lets the caller reach the Android descriptor directly. It returns null when this command
     * targets only a characteristic.
     */
    @Nullable
    public BluetoothGattDescriptor getRawDescriptor() {
        if (descriptor != null) {
            return descriptor.getRawDescriptor();
        } else {
            return null;
        }
    }

    /**
     * Combines the same four parts that equals compares. The characteristic and descriptor parts
     * depend only on their UUIDs, and the payload is hashed by content.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((characteristic == null) ? 0 : characteristic.hashCode());
        result = prime * result + ((commandType == null) ? 0 : commandType.hashCode());
        result = prime * result + ((descriptor != null) ? descriptor.hashCode() : 0);
        result = prime * result + Arrays.hashCode(value);
        return result;
    }

    /**
     * Compares the characteristic and descriptor by UUID, the command type by identity, and the
     * payload by content, where two null payloads count as equal. Construction time, tag, retry
     * count and send time are ignored.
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
        BTLECommandQueueElement other = (BTLECommandQueueElement) obj;
        if (characteristic == null) {
            if (other.characteristic != null) {
                return false;
            }
        } else if (!characteristic.equals(other.characteristic)) {
            return false;
        }
        if (commandType != other.commandType) {
            return false;
        }
        if (descriptor == null) {
            if (other.descriptor != null) {
                return false;
            }
        } else if (!descriptor.equals(other.descriptor)) {
            return false;
        }
        if (!Arrays.equals(value, other.value)) {
            return false;
        }
        return true;
    }
}
