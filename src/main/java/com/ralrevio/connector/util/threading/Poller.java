package com.ralrevio.connector.util.threading;

import android.os.Handler;

/**
 * Calls onPoll every periodMs while started. new Handler() binds to the Looper of the constructing
 * thread, so a Poller must be built on a thread with a Looper; onPoll runs on that thread. Any
 * thread may start and stop it, and onPoll may stop or restart its own Poller.
 */
public abstract class Poller {

	private final int periodMs;

	private final Handler handler = new Handler();

	private boolean polling;

	private long pollCount;

	private final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (Poller.this) {
				if (!polling) {
					return;
				}
				pollCount++;
				// The next poll is queued first, so stop() or restart() inside onPoll replaces it.
				handler.postDelayed(this, periodMs);
			}
			onPoll();
		}
	};

	public Poller(int periodMs) {
		this.periodMs = periodMs;
	}

	protected abstract void onPoll();

	/**
	 * Does nothing when already polling.
	 * 
	 * @param pollNow true to poll as soon as the Looper gets to it, false to wait one period first
	 */
	public synchronized void start(boolean pollNow) {
		if (!polling) {
			polling = true;
			pollCount = 0;
			handler.postDelayed(pollRunnable, pollNow ? 0 : periodMs);
		}
	}

	public void restart() {
		restart(false);
	}

	public synchronized void restart(boolean pollNow) {
		stop();
		start(pollNow);
	}

	public synchronized void stop() {
		polling = false;
		handler.removeCallbacks(pollRunnable);
	}

	public synchronized boolean isPolling() {
		return polling;
	}

	/**
	 * The time covered by the polls since the last start: their count times the period.
	 */
	public synchronized long getPollCountMs() {
		return pollCount * periodMs;
	}
}
