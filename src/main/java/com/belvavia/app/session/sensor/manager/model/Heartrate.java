/*
 * Tracks one stream of heart-rate readings. Each accepted value updates the latest value, a
 * running maximum and a running integer average, and moves the state to VALID. invalidate and
 * setDisconnected change only the state (invalidate also sets value to -1), so max and average
 * survive gaps in the signal. update copies another instance's reading in, which is how
 * SessionDataModel.setHeartrate feeds the session's single Heartrate.
 */
package com.belvavia.app.session.sensor.manager.model;

import java.io.Serializable;

public class Heartrate implements Serializable {
    public Heartrate() {
        this.count = 0;
        this.state = State.INVALID;
    }

    /**
     * Clears count, max and total so a new average starts; value and state are left as they are.
     */
    public void resetAvg() {
        this.count = 0;
        this.max = 0;
        this.avgTotal = 0;
    }

    public void setDisconnected() {
        this.state = State.DISCONNECTED;
    }

    public enum State {
        VALID, INVALID, DISCONNECTED;
    }
    /**
     * VALUE
     */
    private int value;

    public int getValue() {
        return value;
    }

    /**
     * Any value, 0 included, counts as a reading: it enters max and average and turns an INVALID
     * or DISCONNECTED reading VALID.
     */
    public void setValue(int value) {
        this.value = value;
        setMax(value);
        setAvg(value);
        if (this.state == State.INVALID || this.state == State.DISCONNECTED) {
            this.state = State.VALID;
        }
    }

    /**
     * AVG
     */
    private int count;
    private long avgTotal;

    /**
     * Integer division truncates: readings 70 and 71 give 141 / 2 = 70. Before any reading it
     * returns 0 instead of dividing by zero.
     */
    public long getAvg() {
        if (this.count > 0) {
            return this.avgTotal / this.count;
        } else {
            return 0;
        }

    }

    private void setAvg(int value) {
        this.count++;
        this.avgTotal += value;
    }

    /**
     * MAX
     */
    private int max;

    public int getMax() {
        return this.max;
    }

    /**
     * Max starts at the int default 0, so only positive readings can raise it.
     */
    private void setMax(int max) {
        if (max > this.max) {
            this.max = max;
        }
    }

    /**
     * STATE
     */
    private State state;

    public State getState() {
        return this.state;
    }

    public void setState(State state) {
        this.state = state;
    }

    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }


    private String batteryLevel;

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevelCharacteristic) {
        this.batteryLevel = batteryLevelCharacteristic;
    }

    /**
     * GENERIC METHODS
     */
    public void invalidate() {
        this.value = -1;
        this.state = State.INVALID;
    }

    /**
     * Only a VALID source is counted; a source in any other state invalidates this reading and
     * leaves max and average untouched.
     */
    public void update(Heartrate update) {
        if (update.state == State.VALID) {
            this.setValue(update.value);
        } else {
            invalidate();
        }
    }
}
