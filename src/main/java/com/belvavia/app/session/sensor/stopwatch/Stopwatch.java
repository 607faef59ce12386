/*
 * Measures elapsed wall-clock milliseconds from a start point. pause stores the elapsed time and
 * resume moves the start point back by it, so timing continues from where it stopped. Every getter
 * returns 0 whenever the watch is not running, including while paused.
 */
package com.belvavia.app.session.sensor.stopwatch;

public class Stopwatch {
    private long startTime = 0;
    private boolean running = false;
    private long currentTime = 0;

    public void start() {
        startTime = System.currentTimeMillis();
        running = true;
    }

    public void startAtTime(long startTime) {
        this.startTime = startTime;
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void pause() {
        running = false;
        currentTime = System.currentTimeMillis() - startTime;
    }

    /**
     * Example: started at 1000, paused at 6000 (stored 5000), resumed at 10000 gives start 5000,
     * so at 12000 the elapsed time is 7000.
     */
    public void resume() {
        running = true;
        startTime = System.currentTimeMillis() - currentTime;
    }

    public long getElapsedTime() {
        return (running ? (System.currentTimeMillis() - startTime) : 0);
    }

    /**
     * The part getters split one elapsed value: 3725500 ms gives hour 1, minute 2, second 5 and
     * millisecond 500; hours are not wrapped.
     */
    public long getElapsedTimeMiliseconds() {
        return (running ? ((System.currentTimeMillis() - startTime) % 1000) : 0);
    }

    public long getElapsedTimeSecs() {
        return (running ? (((System.currentTimeMillis() - startTime) / 1000) % 60) : 0);
    }

    public long getElapsedTimeMin() {
        return (running ? (((System.currentTimeMillis() - startTime) / 1000) / 60) % 60 : 0);
    }

    public long getElapsedTimeHour() {
        return (running ? (((System.currentTimeMillis() - startTime) / 1000) / 60) / 60 : 0);
    }
}
