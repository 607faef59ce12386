package com.belvavia.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Takes a GCM push (com.google.android.c2dm.intent.RECEIVE) and hands it, extras and all, to
 * GcmIntentService, keeping the device awake until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, new Intent(intent).setClass(context, GcmIntentService.class));
	}
}
