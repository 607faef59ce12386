package com.belvavia.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BlueToothUtils {

	/**
	 * Bluetooth LE needs API 18 and the hardware feature.
	 */
	public static boolean isApiSupportingBTLE(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * False on a device without Bluetooth.
	 */
	public static boolean isBluettothEnabled(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
}
