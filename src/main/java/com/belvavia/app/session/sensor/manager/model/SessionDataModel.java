/*
 * Holds the live state of one session: user, horse, location, work type tag, protocol, timing and
 * the last GPS fixes, with speed, distance and heart rate kept in a SessionStatistics created in
 * the constructor. Sensor code feeds it through updateSpeed, setHeartrate and setCurrent, and
 * setCurrent adds the great-circle distance between successive fixes to the running odometer.
 * bundleData snapshots the values a session screen shows into a Bundle. Start time defaults to
 * construction time and can be overwritten when the session really starts.
 */
package com.belvavia.app.session.sensor.manager.model;

import android.location.Location;
import android.os.Bundle;

import com.belvavia.model.User;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.model.trainingprotocol.TrainingProtocol;

import java.io.Serializable;

public class SessionDataModel implements Serializable{

    private SessionStatistics statistics;
    private long startTime;
    private long endTime;
    private Horse horse;
    private User user;
    private com.belvavia.model.session.Location location;
    private WorkTypeTag tag;
    private double latitude;
    private double altitude;
    private double longitude;
    /**
     * Marked transient, so they are not serialized and are null in a deserialized copy; the first
     * setCurrent after that adds no distance.
     */
    private transient Location previous;
    private transient Location current;
    private TrainingProtocol protocol;
    private boolean isStarted;

    public SessionDataModel(User user) {
        this.user = user;
        this.statistics = new SessionStatistics();
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Speed and maxSpeed are put in whatever unit the Speed object was fed; distance is the
     * odometer in metres; heartrate goes in through putSerializable, which is why Heartrate is
     * Serializable.
     */
    public Bundle bundleData() {
        Bundle singlepack = new Bundle();

        singlepack.putDouble("speed", statistics.getSpeed().getValue());
        singlepack.putDouble("maxSpeed", statistics.getSpeed().getMax());
        singlepack.putDouble("latitude", latitude);
        singlepack.putDouble("longitude", longitude);
        singlepack.putDouble("altitude", altitude);

        singlepack.putDouble("distance", statistics.getDistance());

        singlepack.putSerializable("heartrate", statistics.getHeartrate());
        return singlepack;
    }

    /**
     * Haversine formula with a mean Earth radius of 6,371,000 m, so the result is in metres.
     * Example: fixes 0.001° apart in latitude give 0.001 × π/180 × 6371000 ≈ 111 m. Needs both
     * previous and current non-null, which setCurrent checks.
     */
    private Double calculateDistance() {
        final int R = 6371000;

        Double latDistance = toRad(current.getLatitude() - previous.getLatitude());
        Double lonDistance = toRad(current.getLongitude() - previous.getLongitude());
        Double lat1 = toRad(previous.getLatitude());
        Double lat2 = toRad(current.getLatitude());

        Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) +
                Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2) * Math.cos(lat1) * Math.cos(lat2);

        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    private double toRad(Double val) {
        return val * Math.PI / 180;
    }

    /**
     * Multiplies by 3.6 to turn m/s into km/h, so 5 m/s is stored as 18; setSpeed below stores its
     * argument without converting.
     */
    public void updateSpeed(double speed) {
        this.statistics.getSpeed().setValue(convertSpeedToKph(speed));
    }

    public SessionStatistics getStatistics() {
        return statistics;
    }

    public Heartrate getHeartrate() {
        return statistics.getHeartrate();
    }

    /**
     * Merges into the existing Heartrate rather than replacing it, so its max and average keep
     * accumulating over the session.
     */
    public void setHeartrate(Heartrate heartrate) {
        this.statistics.getHeartrate().update(heartrate);
    }

    public double getMaxSpeed() {
        return statistics.getSpeed().getMax();
    }

    public double getSpeed() {
        return statistics.getSpeed().getValue();
    }

    public void setSpeed(double speed) {
        this.statistics.getSpeed().setValue(speed);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Horse getHorse() {
        return horse;
    }

    public void setHorse(Horse horse) {
        this.horse = horse;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public com.belvavia.model.session.Location getLocation() {
        return location;
    }

    public void setLocation(com.belvavia.model.session.Location location) {
        this.location = location;
    }

    public WorkTypeTag getTag() {
        return tag;
    }

    public void setTag(WorkTypeTag tag) {
        this.tag = tag;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Location getPrevious() {
        return previous;
    }

    public void setPrevious(Location previous) {
        this.previous = previous;
    }

    public Location getCurrent() {
        return current;
    }

    /**
     * Shifts the old current into previous before storing the new fix; the first fix, or a null
     * one, adds no distance. setPrevious alone never adds distance.
     */
    public void setCurrent(Location current) {
        this.previous = this.current;
        this.current = current;
        if (this.current != null && this.previous != null) {
            statistics.addDistance(calculateDistance());
        }
    }

    /**
     * The accumulated distance in metres from setCurrent, unless setOdometer has overwritten it.
     */
    public double getOdometer() {
        return statistics.getDistance();
    }

    public void setOdometer(double odometer) {
        this.statistics.setDistance(odometer);
    }

    public TrainingProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(TrainingProtocol protocol) {
        this.protocol = protocol;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setStarted(boolean started) {
        isStarted = started;
    }

    private double convertSpeedToKph(double speed) {
        return speed * 3.6;
    }
}
