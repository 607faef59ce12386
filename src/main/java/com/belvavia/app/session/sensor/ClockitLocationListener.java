/*
 * Adapts Android location callbacks to an ILocationFacade: new fixes and provider-enabled events
 * are forwarded unchanged, on whatever thread the LocationManager invokes the listener, while the
 * disabled and status callbacks return without calling it.
 */
package com.belvavia.app.session.sensor;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Hands fixes and provider changes from the LocationManager to the facade.
 */
public class ClockitLocationListener implements LocationListener {

	private ILocationFacade facade;

	public ClockitLocationListener(ILocationFacade facade) {
		this.facade = facade;
	}

	@Override
	public void onLocationChanged(Location location) {
		facade.onLocationChanged(location);
	}

	@Override
	public void onProviderEnabled(String provider) {
		facade.onProviderEnabled(provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
