/*
 * Keeps the latest speed together with a running maximum and mean; each setValue counts once
 * toward both, and nothing here resets them.
 */
package com.belvavia.app.session.sensor.manager.model;

import java.io.Serializable;

public class Speed implements Serializable {
    public Speed() {
        this.count = 0;
    }

    /**
     * VALUE
     */
    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value=value;
        setMax(value);
        setAvg(value);
    }

    /**
     * AVG
     */
    private int count;
    private double avgTotal;

    /**
     * Double division: values 10 and 15 give 25 / 2 = 12.5. Before any value it returns 0.
     */
    public double getAvg() {
        if (this.count > 0) {
            return this.avgTotal / this.count;
        }else{
            return 0;
        }

    }

    private void setAvg(double value) {
        this.count++;
        this.avgTotal += value;
    }

    /**
     * MAX
     */
    private double max;

    public double getMax() {
        return this.max;
    }

    /**
     * Since max starts at 0, negative values never become the maximum.
     */
    private void setMax(double max) {
        if (max > this.max) {
            this.max = max;
        }
    }
}
