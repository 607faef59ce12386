/*
 * Drives a Stopwatch from the Handler's message queue. A start message starts the watch and posts
 * an update message, and each update broadcasts the elapsed milliseconds and reposts itself 1000
 * ms later, so updates keep coming until a stop removes the pending one. The elapsed time goes out
 * both as an app-local broadcast and as a system broadcast under a second action, each with an
 * "elapsed" extra.
 */
package com.belvavia.app.session.sensor.stopwatch;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

public class StopwatchHandler extends Handler {

    final int MSG_START_TIMER = 0;
    final int MSG_STOP_TIMER = 1;
    final int MSG_UPDATE_TIMER = 2;
    final int MSG_START_TIMER_AT_TIME = 3;
    final int REFRESH_RATE = 1000;

    private static final String TAG = "StopwatchHandler";

    private Context context;
    private Stopwatch timer;

    public StopwatchHandler(Context context, Stopwatch timer) {
        this.context = context;
        this.timer = timer;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case MSG_START_TIMER:
                timer.start();
                sendEmptyMessage(MSG_UPDATE_TIMER);
                break;

            case MSG_UPDATE_TIMER:
                broadcastTime(timer.getElapsedTime());
                sendEmptyMessageDelayed(MSG_UPDATE_TIMER, REFRESH_RATE);
                break;
            case MSG_START_TIMER_AT_TIME:
                // The start time travels boxed as a Long in msg.obj, as startFrom sets it.
                timer.startAtTime((Long) msg.obj);
                sendEmptyMessage(MSG_UPDATE_TIMER);
                break;
            case MSG_STOP_TIMER:
                // Removing the queued update ends the self-reposting loop; stopping the watch
                // alone would keep broadcasting 0 every second.
                removeMessages(MSG_UPDATE_TIMER);
                timer.stop();
                break;

            default:
                break;
        }
    }

    private void broadcastTime(long msElapsed) {

        Intent intentLocal = new Intent("FILTER_TIMER_UPDATE");
        intentLocal.putExtra("elapsed", msElapsed);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentLocal);

        Intent intentTts = new Intent("FILTER_TTS_TIMER_UPDATE");
        intentTts.putExtra("elapsed", msElapsed);
        context.sendBroadcast(intentTts);
    }

    public void startCounting() {
        this.sendEmptyMessage(MSG_START_TIMER);
    }

    public void startFrom(long startTime) {
        Message message = new Message();
        message.what = MSG_START_TIMER_AT_TIME;
        message.obj = startTime;
        this.sendMessage(message);
    }

    /**
     * Same effect as MSG_STOP_TIMER, but done at once on the caller's thread instead of going
     * through the queue.
     */
    public void stopCounting() {
        this.removeMessages(MSG_UPDATE_TIMER);
        this.timer.stop();
    }
}
