/*
 * Handles an incoming cloud message on a worker thread and turns a data message that carries both
 * text and a request id into a notification. Tapping the notification opens the view-request
 * screen for that id. Whatever the message type, the wake lock taken by GcmBroadcastReceiver is
 * released at the end of onHandleIntent.
 */
package com.belvavia.app.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belvavia.R;
import com.belvavia.app.ice.request.ViewRequestActivity_;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;
	private static final String TAG = "GcmIntentService";
	public static final String IS_NOTIFICATION_INTENT = "isNotificationIntent";
	/**
	 * Every notification is posted under this one id, so a newer request notification replaces the
	 * one already shown instead of adding a second.
	 */
	public static final int NOTIFICATION_ID_ICE_REQUEST = 4768652;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PreferenceManager.getDefaultSharedPreferences(this);
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		// Only plain data messages with a non-empty bundle lead to a notification. Send-error,
		// deleted and other types fall through, and they still reach the wake-lock release below.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
		    showNotification(extras);
			Log.i(TAG, "Received: " + extras.toString());
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void showNotification(Bundle extras) {
		extras.getString("type");
		String requestId = extras.getString("extra");
		String message = extras.getString("message");
		// Both values are needed: the text fills the notification and the id picks the request
		// that a tap opens. If either is missing, nothing is posted.
		if (message == null || requestId == null) return;
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message)
				.setPriority(Notification.PRIORITY_MAX);

		Intent notifyIntent = ViewRequestActivity_.intent(this).iceGuid(requestId).get();
		// The IS_NOTIFICATION_INTENT flag travels with the intent so the opened screen can read
		// that it was launched from this notification.
		notifyIntent.putExtra(IS_NOTIFICATION_INTENT, true);

		// The pending intent is shared by every request notification, so it takes this one's extras.
		PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(intent);
		// Auto-cancel removes the notification from the shade once it is tapped.
		notificationBuilder.setAutoCancel(true);
		Notification n = notificationBuilder.build();
		mNotificationManager.notify(NOTIFICATION_ID_ICE_REQUEST, n);
	}
}
