/*
 * Turns Android GATT status codes, connection states, write types, permission bitmasks and
 * characteristic or descriptor identities into readable text for logging. Each method is static
 * and independent; the switch-based lookups fall back to a label carrying the raw number, so an
 * unknown value never fails.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.ralrevio.connector.util.WFUtility;

public abstract class ToString {

	/**
	 * Standard BluetoothGatt constants are matched first, then stack-specific codes from 128 to
	 * 142 that BluetoothGatt does not name; e.g. 133 gives "BluetoothGattErrors.GATT_ERROR", while
	 * 200 gives "UNKNOWN_ERROR_200".
	 */
	public static String gattStatus(int status) {
		switch (status) {
		case BluetoothGatt.GATT_SUCCESS:
			return "BluetoothGatt.GATT_SUCCESS";
		case BluetoothGatt.GATT_READ_NOT_PERMITTED:
			return "BluetoothGatt.GATT_READ_NOT_PERMITTED";
		case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
			return "BluetoothGatt.GATT_WRITE_NOT_PERMITTED";
		case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
			return "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION";
		case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
			return "BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION";
		case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
			return "BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED";
		case BluetoothGatt.GATT_INVALID_OFFSET:
			return "BluetoothGatt.GATT_INVALID_OFFSET";
		case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
			return "BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH";
		case BluetoothGatt.GATT_FAILURE:
			return "BluetoothGatt.GATT_FAILURE";
		// stack-specific GATT error codes
		case 134:
			return "BluetoothGattErrors.GATT_CMD_STARTED";
		case 132:
			return "BluetoothGattErrors.GATT_BUSY";
		case 136:
			return "BluetoothGattErrors.GATT_PENDING";
		case 137:
			return "BluetoothGattErrors.GATT_AUTH_FAIL";
		case 138:
			return "BluetoothGattErrors.GATT_MORE";
		case 139:
			return "BluetoothGattErrors.GATT_INVALID_CFG";
		case 140:
			return "BluetoothGattErrors.GATT_SERVICE_STARTED";
		case 141:
			return "BluetoothGattErrors.GATT_ENCRYPTED_NO_MITM";
		case 142:
			return "BluetoothGattErrors.GATT_NOT_ENCRYPTED";
		case 128:
			return "BluetoothGattErrors.GATT_NO_RESOURCES";
		case 129:
			return "BluetoothGattErrors.GATT_INTERNAL_ERROR";
		case 130:
			return "BluetoothGattErrors.GATT_WRONG_STATE";
		case 131:
			return "BluetoothGattErrors.GATT_DB_FULL";
		case 133:
			return "BluetoothGattErrors.GATT_ERROR";
		case 135:
			return "BluetoothGattErrors.GATT_ILLEGAL_PARAMETER";
		default:
			return "UNKNOWN_ERROR_" + Integer.toString(status);
		}
	}

	/**
	 * Unrecognised states come back as "UNKNOWN " plus the number, e.g. 7 gives "UNKNOWN 7".
	 */
	public static String gattConnectionState(int state) {
		switch (state) {
		case BluetoothProfile.STATE_CONNECTED:
			return "STATE_CONNECTED";
		case BluetoothProfile.STATE_CONNECTING:
			return "STATE_CONNECTING";
		case BluetoothProfile.STATE_DISCONNECTED:
			return "STATE_DISCONNECTED";
		case BluetoothProfile.STATE_DISCONNECTING:
			return "STATE_DISCONNECTING";
		default:
			return "UNKNOWN " + Integer.toString(state);
		}
	}

	/**
	 * Shows the characteristic's UUID prefix and its current cached value in hex, as formatted by
	 * WFUtility.
	 */
	public static String gattCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
		return WFUtility.getUuidPrefix(gattCharacteristic.getUuid()) + ": " + WFUtility.getHexString(gattCharacteristic.getValue());
	}

	/**
	 * Requires the descriptor to be attached to a characteristic, since that characteristic's UUID
	 * prefix is printed alongside the full descriptor UUID.
	 */
	public static String gattDescriptor(BluetoothGattDescriptor gattDescriptor) {
		return "(" + WFUtility.getUuidPrefixString(gattDescriptor.getCharacteristic().getUuid().toString()) + ": " + gattDescriptor.getUuid() + ")";
	}

	/**
	 * Used when logging the write type chosen automatically before a characteristic write.
	 */
	public static String gattWriteType(int writeType) {
		switch (writeType) {
		case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
			return "WRITE_TYPE_DEFAULT";
		case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
			return "WRITE_TYPE_NO_RESPONSE";
		case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
			return "WRITE_TYPE_SIGNED";
		default:
			return "UNKNOWN " + Integer.toString(writeType);
		}
	}

	/**
	 * Each set permission bit appends its name and a space, and trim drops the final space; e.g.
	 * PERMISSION_READ | PERMISSION_WRITE gives "READ WRITE", and 0 gives an empty string.
	 */
	public static String gattCharacteristicPermissions(int permissions) {
		StringBuilder sb = new StringBuilder();
		if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ) > 0)
			sb.append("READ ");
		if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) > 0)
			sb.append("READ_ECNRYPTED ");
		if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) > 0)
			sb.append("READ_ENCRYPTED_MITM ");
		if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE) > 0)
			sb.append("WRITE ");
		if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) > 0)
			sb.append("WRITE_ENCRYPTED ");
		if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) > 0)
			sb.append("WRITE_ENCRYPTED_MITM ");
		if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) > 0)
			sb.append("WRITE_SIGNED ");
		if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) > 0)
			sb.append("WRITE_SIGNED_MITM ");
		return sb.toString().trim();
	}

}
