package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGatt;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;

class ConnectErrorMapper {

	/**
	 * Convert between a gatt error code and a {@link SensorConnectionError}.
	 * @param gattErrorCode the gatt status code
	 * @return the corresponding {@link SensorConnectionError}
	 */
	static SensorConnectionError toConnectError(final int gattErrorCode) {
		switch (gattErrorCode) {
		case BluetoothGatt.GATT_FAILURE:
			return SensorConnectionError.BTLE_CONNECT_GATT_FAILURE;
		// 141 is the stack-specific GATT_ENCRYPTED_NO_MITM code that ToString also names. Every
		// other code, including GATT_SUCCESS, maps to the unknown error.
		case 141: // GATT_ENCRYPTED_NO_MITM
			return SensorConnectionError.BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM;
		default:
			return SensorConnectionError.BTLE_CONNECT_GATT_UNKNOWN_ERROR;
		}

	}
}
