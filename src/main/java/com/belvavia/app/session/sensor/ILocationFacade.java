/*
 * Receiver for location fixes and provider-enabled events, which GpsManager implements.
 */
package com.belvavia.app.session.sensor;

import android.location.Location;

public interface ILocationFacade {

    void onLocationChanged(Location location);
    
    void onProviderEnabled(String provider);
}
