package com.belvavia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationUtils {

	private static final long TWO_MINUTES = 2 * 60 * 1000;

	/**
	 * Whether a fix should replace the current best one (null when there is none). A fix more than
	 * two minutes newer always wins and one more than two minutes older never does; otherwise the
	 * more accurate fix wins, a newer fix wins unless it is less accurate, and a newer fix from the
	 * same provider wins unless it is less accurate by more than 200 m.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		if (timeDelta > TWO_MINUTES) {
			return true;
		} else if (timeDelta < -TWO_MINUTES) {
			return false;
		}
		boolean isNewer = timeDelta > 0;

		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean sameProvider = location.getProvider() == null
				? currentBestLocation.getProvider() == null
				: location.getProvider().equals(currentBestLocation.getProvider());

		if (accuracyDelta < 0) {
			return true;
		} else if (isNewer && accuracyDelta == 0) {
			return true;
		} else if (isNewer && accuracyDelta <= 200 && sameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * When GPS is off, asks the user to turn it on in the location settings.
	 */
	public static void promptGPS(final Activity activity) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage("GPS is turned off. Turn it on to record your position.")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
