/*
 * Turns GPS fixes into session state and server updates. The constructor gets the location
 * service, wraps itself in ClockitLocationListener and requests GPS updates straight away if the
 * provider is enabled; otherwise onProviderEnabled requests them later. While the model reports
 * started, the first fix fixes a GPS-to-local clock offset. Each fix that LocationUtils judges
 * better than the best so far becomes the new best, gets a local timestamp, and is dropped if it
 * falls before the session start. An accepted fix updates the model's position, current location
 * and speed, then goes to the callbacks as a Record wrapped in an ActiveSessionUpdate. cleanup
 * removes the location updates.
 */
package com.belvavia.app.session.sensor.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.belvavia.app.session.sensor.ClockitLocationListener;
import com.belvavia.app.session.sensor.ILocationFacade;
import com.belvavia.app.session.sensor.manager.model.SessionDataModel;
import com.belvavia.model.session.ActiveSessionUpdate;
import com.belvavia.model.session.Record;
import com.belvavia.utils.LocationUtils;

/**
 * Manage positions using GPS position data
 */
public class GpsManager extends AbstractSessionManager implements ILocationFacade {
    
    private static final String TAG = GpsManager.class.getSimpleName();

    /**
     * True from API 17, where fixes carry an elapsed-realtime timestamp.
     */
    private boolean isElapsedRealTimeSupported;

    private LocationManager mLocationManager;

    private ClockitLocationListener mLocationListener;

    /**
     * Wall-clock time at boot in ms; for example, now 1,000,000 minus 400,000 ms since boot gives
     * 600,000.
     */
    private long deviceStartTime;

    private SessionDataModel model;

    private Location bestLocation;

    private GpsManagerCallbacks callbacks;
    
    /**
     * Local clock minus the GPS time of the first fix; used only when elapsed realtime is not
     * supported.
     */
    private long difference;
    
    /**
     * Set false after the first fix received while the session is started, so the offset is
     * computed only once.
     */
    private boolean isFirst = true;

    public GpsManager(Context context, SessionDataModel model, GpsManagerCallbacks callbacks) {
        this.model = model;
        this.callbacks = callbacks;
        
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new ClockitLocationListener(this);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isElapsedRealTimeSupported = true;
            deviceStartTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        }

        // Start geolocation
        startGPSPositioning();
    }

    private void startGPSPositioning() {
        // If GPS is off here, no fixes arrive until onProviderEnabled reports the GPS provider.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
            Log.d("GPSService", "GPS Enabled");
            
            // A minimum time of 0 and a minimum distance of 0 ask for every fix the provider
            // produces.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0, mLocationListener);
        }
        else {
            Log.e("GPSService", "GPS disabled");
        }
    }

    private void stopGPSPositioning() {
        mLocationManager.removeUpdates(mLocationListener);
    }
    
    private long getGpsTimeDifference(long gpsTime) {
        return System.currentTimeMillis() - gpsTime;
    }
    
    private long timeGpsToLocal(long gpsTime) {
        return gpsTime + difference;
    }

    @SuppressLint("NewApi")
    @Override
    public void onLocationChanged(Location location) {
        if (model.isStarted() == true) {
            if (isFirst == true) {
                // For example, local time 10,000 and GPS time 9,200 give 800, so a later GPS time
                // of 9,500 maps to 10,300.
                difference = getGpsTimeDifference(location.getTime());
                isFirst = false;
            }
            
            if (LocationUtils.isBetterLocation(location, bestLocation) == true) {
                // The best fix is replaced before the start-time check, so a fix that is then
                // ignored still becomes the baseline for later comparisons.
                bestLocation = location;

                // See if this is recorded after the start time
                long improvedTimestamp = getImprovedTimestamp(location);
                
                // Both sides are in milliseconds; fixes stamped before the session began are not
                // recorded.
                if (improvedTimestamp < model.getStartTime()) {
                    return; // Ignore
                }
                
                Log.d(TAG, "Record");
                
                model.setLatitude(location.getLatitude());
                model.setLongitude(location.getLongitude());
                model.setAltitude(location.getAltitude());
                model.setCurrent(location);
                // The model is updated first because getRecord reads speed, heart rate and
                // odometer from the model, not from the fix.
                model.updateSpeed(location.getSpeed());

                Record record = getRecord(location);

                // Update session manager
                callbacks.updateSession(new ActiveSessionUpdate(record));
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only the GPS provider restarts updates; other providers are ignored.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            Log.d("GPSService", "GPS Enabled");

            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0, mLocationListener);
        }
    }

    @SuppressLint("NewApi")
    private long getImprovedTimestamp(Location location) {
        if (isElapsedRealTimeSupported) {
            // Nanoseconds are divided down to ms; for example, 5,000,000,000 ns since boot adds
            // 5,000 ms to the boot time.
            return deviceStartTime + (location.getElapsedRealtimeNanos() / 1000000);
        }
        
        return timeGpsToLocal(location.getTime());
    }

    private Record getRecord(Location location) {
        double altitude = location.getAltitude();
        double bearing = location.getBearing();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double speed = model.getSpeed();
        double error = location.getAccuracy();
        // The record stores seconds; integer division truncates, so 1,234,567 ms gives 1,234.
        long timestamp = location.getTime() / 1000;
        double heartrate = model.getHeartrate().getValue();
        double odometer = model.getOdometer();
        // These sensors have no source here, so they are always sent as 0.
        double steps = 0;
        double horseBekaHeartrate = 0;
        double horseBekaBreathingRate = 0;
        double horseBekaBodyTemperature = 0;
        double horseBekaSkinTemperature = 0;
        
        return new Record(altitude, bearing, heartrate, error, latitude, longitude, speed, steps, timestamp, odometer, horseBekaHeartrate, horseBekaBreathingRate, horseBekaBodyTemperature, horseBekaSkinTemperature);
    }

    @Override
    public void cleanup() {
        stopGPSPositioning();
    }
    
    /**
     * Convert a speed given in meters per second to kilometers per hour
     */
    private double convertSpeedToKph(double speed) {
        // For example, 10 m/s gives 36 km/h.
        return speed * 3.6;
    }
    
    /**
     * The creator implements this to receive one update for each accepted fix.
     */
    public interface GpsManagerCallbacks {
        
        void updateSession(ActiveSessionUpdate activeSessionUpdate);
    }
    
}
