/*
 * Groups the running distance with one Speed and one Heartrate, both created once in the
 * constructor; the getters hand out those same objects, so callers update them in place.
 */
package com.belvavia.app.session.sensor.manager.model;

import java.io.Serializable;

public class SessionStatistics implements Serializable {
    private double distance;
    private Speed speed;

    private Heartrate heartrate;

    public SessionStatistics() {
        speed = new Speed();
        heartrate = new Heartrate();
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Heartrate getHeartrate() {
        return heartrate;
    }

    public Speed getSpeed() {
        return speed;
    }

    public void addDistance(Double increment) {
        this.distance += increment;
    }
}
