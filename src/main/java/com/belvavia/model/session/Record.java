/*
 * Holds one sensor sample of a session: position, altitude, bearing, accuracies, heart rate,
 * speed, odometer, desired speed and heart rate, a target gait code and a timestamp. It offers
 * three outputs: toJSONObject with short keys, toPipedObject as one pipe-separated line, and
 * getLatLng for map display. ActiveSessionUpdate wraps a sample, and ActiveSessionUpdates orders
 * samples by timestamp and reads their speed.
 */
package com.belvavia.model.session;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Record implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A random UUID after the full constructor and null after the no-argument one; it is sent as
     * "xid" but left out of the piped form.
     */
    private String externalId;

    private double altitude;
    private double bearing;
    private double heartRate;
    private double heartRrateMovingAverage;
    private double horizontalAccuracy;
    private double latitude;
    private double longitude;
    /**
     * ActiveSessionUpdates.calcMaxSpeed compares this value across the held records.
     */
    private double speed;
    private double speedMovingAverage;
    private double verticalAccuracy;
    private double odometer;
    private double desiredSpeed;
    private double desiredHeartrate;
    private double targetGaitCode;
    private double altitudeMovingAverage;

    /**
     * ActiveSessionUpdate.getTime returns this value, so updates are sorted and the latest is
     * chosen by it.
     */
    private long timestamp;

    /**
     * The heart-rate and speed moving averages always start at 0, and each call draws a new random
     * externalId.
     */
    public Record(double altitude, double bearing,
                  double heartRate, double horizontalAccuracy, double latitude,
                  double longitude, double speed, double verticalAccuracy,
                  long timestamp,
                  double odometer, double desiredSpeed, double desiredHeartrate, double targetGaitCode, double altitudeMovingAverage) {
        this.altitude = altitude;
        this.bearing = bearing;
        this.heartRate = heartRate;
        this.heartRrateMovingAverage = 0;
        this.horizontalAccuracy = horizontalAccuracy;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.speedMovingAverage = 0;
        this.verticalAccuracy = verticalAccuracy;

        this.timestamp = timestamp;

        this.odometer = odometer;
        this.desiredSpeed = desiredSpeed;
        this.desiredHeartrate = desiredHeartrate;
        this.targetGaitCode = targetGaitCode;
        this.altitudeMovingAverage = altitudeMovingAverage;

        this.externalId = UUID.randomUUID().toString();
    }

    /**
     * Leaves every number at 0 and externalId null; setters or a deserializer must fill them
     * afterwards.
     */
    public Record() {}

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonO = new JSONObject();

        // Keys are short abbreviations, e.g. "al" for altitude, "hra" for the heart-rate moving
        // average and "ala" for the altitude moving average. Anything reading this output depends
        // on these exact keys, and a new field needs a new unique key.
        jsonO.put("al", altitude);
        jsonO.put("be", bearing);
        jsonO.put("hr", heartRate);
        jsonO.put("ha", horizontalAccuracy);
        jsonO.put("lat", latitude);
        jsonO.put("lon", longitude);
        jsonO.put("sp", speed);
        jsonO.put("va", verticalAccuracy);
        jsonO.put("xid", externalId);
        jsonO.put("ts", timestamp);

        jsonO.put("hra", heartRrateMovingAverage);
        jsonO.put("spa", speedMovingAverage);
        jsonO.put("o", odometer);
        jsonO.put("ds", desiredSpeed);
        jsonO.put("dh", desiredHeartrate);
        jsonO.put("tg", targetGaitCode);
        jsonO.put("ala", altitudeMovingAverage);

        return jsonO;
    }

    /**
     * Emits 16 values in a fixed order that differs from toJSONObject, with altitude first,
     * timestamp last and no externalId; a reader splitting on "|" depends on this order. Doubles
     * use Java's default formatting, so 0 prints as "0.0", and an all-zero sample with timestamp 5
     * yields fifteen "0.0" fields followed by "5".
     */
    public String toPipedObject() {
        return this.altitude + "|" +
                this.altitudeMovingAverage + "|" +
                this.bearing + "|" +
                this.heartRate + "|" +
                this.heartRrateMovingAverage + "|" +
                this.desiredHeartrate + "|" +
                this.horizontalAccuracy + "|" +
                this.verticalAccuracy + "|" +
                this.latitude + "|" +
                this.longitude + "|" +
                this.speed + "|" +
                this.speedMovingAverage + "|" +
                this.desiredSpeed + "|" +
                this.odometer + "|" +
                this.targetGaitCode + "|" +
                this.timestamp;
    }

    /**
     * LatLng clamps latitude into [-90, 90] and wraps longitude into [-180, 180), so out-of-range
     * stored values are adjusted here.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public double getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(double heartRate) {
        this.heartRate = heartRate;
    }

    public double getHeartRrateMovingAverage() {
        return heartRrateMovingAverage;
    }

    public void setHeartRrateMovingAverage(double heartRrateMovingAverage) {
        this.heartRrateMovingAverage = heartRrateMovingAverage;
    }

    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setHorizontalAccuracy(double horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getSpeedMovingAverage() {
        return speedMovingAverage;
    }

    public void setSpeedMovingAverage(double speedMovingAverage) {
        this.speedMovingAverage = speedMovingAverage;
    }

    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public void setVerticalAccuracy(double verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    public double getOdometer() {
        return odometer;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    public double getDesiredSpeed() {
        return desiredSpeed;
    }

    public void setDesiredSpeed(double desiredSpeed) {
        this.desiredSpeed = desiredSpeed;
    }

    public double getDesiredHeartrate() {
        return desiredHeartrate;
    }

    public void setDesiredHeartrate(double desiredHeartrate) {
        this.desiredHeartrate = desiredHeartrate;
    }

    public double getTargetGaitCode() {
        return targetGaitCode;
    }

    public void setTargetGaitCode(double targetGaitCode) {
        this.targetGaitCode = targetGaitCode;
    }

    public double getAltitudeMovingAverage() {
        return altitudeMovingAverage;
    }

    public void setAltitudeMovingAverage(double altitudeMovingAverage) {
        this.altitudeMovingAverage = altitudeMovingAverage;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
