/*
 * Each notify method stores its percent under the notifier's own monitor and then posts the
 * listener call to the handler. The progress getters read under that same monitor, so they show a
 * new value before the listener has heard of it. The failure report stores nothing and only posts.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.ralrevio.connector.capabilities.FirmwareUpgrade;

/**
 * Reports one firmware upgrade to its listener, with the handle the caller gave, on the helper's
 * callback handler, and keeps the progress last reported.
 */
class Notifier {

	private final Handler handler;
	private final FirmwareUpgrade.Listener listener;
	private final Object handle;

	/**
	 * Both start at 0 and keep the last percent given; nothing here resets them, so they stay as
	 * they were after a failure is reported.
	 */
	private int downloadProgress;
	private int flashProgress;

	Notifier(Handler handler, FirmwareUpgrade.Listener listener, Object handle) {
		this.handler = handler;
		this.listener = listener;
		this.handle = handle;
	}

	FirmwareUpgrade.Listener getListener() {
		return listener;
	}

	Object getHandle() {
		return handle;
	}

	synchronized int getDownloadProgress() {
		return downloadProgress;
	}

	synchronized int getFlashProgress() {
		return flashProgress;
	}

	void notifyFirmwareDownloadProgressChanged(final int percent, final boolean done) {
		synchronized (this) {
			downloadProgress = percent;
		}
		// The listener runs later on the handler's thread, not on the caller's.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFirmwareDownloadProgressChanged(handle, percent, done);
			}
		});
	}

	void notifyFirmwareFlashProgressChanged(final int percent, final boolean done) {
		synchronized (this) {
			flashProgress = percent;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFirmwareFlashProgressChanged(handle, percent, done);
			}
		});
	}

	void notifyFirmwareUpgradeFailed(final FirmwareUpgrade.FirmwareUpgradeResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFirmwareUpgradeFailed(handle, result);
			}
		});
	}
}
