/*
 * Uploads one session in the background. startUploading puts the Session in an Intent extra, and
 * onHandleIntent shows an indeterminate progress notice, reads the data file name from preferences
 * and posts the request built by UploadRequestFactory. A 200 response deletes both data files and
 * clears the notice, while any other status or a thrown exception replaces it with a tap-to-retry
 * notice. Both notices share NOTIFICATION_ID, so each one overwrites the last.
 */
package com.belvavia.app.session.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.belvavia.R;
import com.belvavia.model.session.Session;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UploadSessionDataService extends IntentService {
	
	/**
	 * Extra key shared by startUploading and onHandleIntent; both must use the same constant.
	 */
	private static final String SESSION_DATA = "sesion";
	private static final String TAG = UploadSessionDataService.class.getSimpleName();
	private static final int NOTIFICATION_ID = 12345666;
	
	public UploadSessionDataService() {
		super("UploadSessionDataService");
	}
	
	public static void startUploading(Context context, Session session) {		
		Intent service = new Intent(context, UploadSessionDataService.class);
		// Session travels as a Serializable extra and is read back with getSerializableExtra.
		service.putExtra(SESSION_DATA, session);
		context.startService(service);
	}

	

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			try {
				NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
				notifyStartUpload(managerCompat);	
				
				SharedPreferences settings = getSharedPreferences("ClockitPreferences", MODE_PRIVATE);
				// The same base name is what UploadRequestFactory expands into the data and
				// records files, and what gets deleted after success.
				String fileName = settings.getString("accelerometer file", null);
				
				if(fileName != null) {
					// create request
					Session session = (Session)intent.getSerializableExtra(SESSION_DATA);
					JSONObject object = session.toJSONObject();					
					HttpPost request = UploadRequestFactory.createUploadSessionRequest(this, fileName, object.toString());
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(request);
					StatusLine statusLine = response.getStatusLine();
					// Only exactly 200 counts as success; a 201 or 204, for example, takes the
					// retry path and keeps the files.
					if(statusLine.getStatusCode() == HttpStatus.SC_OK){
						// Delete data file
						deleteFile(fileName);
						// Delete records file
						deleteFile(fileName + "-records");
						
						managerCompat.cancel(NOTIFICATION_ID);
						// TODO: remove cached values
					}
					else{
						Log.d(TAG, statusLine.getReasonPhrase());
						Log.d(TAG, "" + statusLine.getStatusCode());
						notifyError(intent, managerCompat);
					}
					// Runs after both the success branch and the error branch of the status check.
					httpclient.getConnectionManager().shutdown();
				}
				else{
					Log.e(TAG, "Accelerometer data file missing");
				}

			}
			catch(Exception ex){
				// Exceptions, including network failures, replace the progress notice with the
				// retry notice, as a non-200 response does.
				Log.e(TAG, ex.getMessage(), ex);
				notifyError(intent, NotificationManagerCompat.from(this));
			}
		}
	}

	private void notifyError(Intent intent, NotificationManagerCompat managerCompat){
		// update notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CLOCK_IT_FOREGROUND_NOTIFICATION");
		// The PendingIntent wraps the original Intent, so tapping the notice starts this service
		// again with the same Session extra and retries the whole upload.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		builder.setContentTitle("Upload failed. Tap to retry.")
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentIntent(pendingIntent);

		managerCompat.notify(NOTIFICATION_ID, builder.build());
	}
	
	private void notifyStartUpload(NotificationManagerCompat managerCompat){
		// update notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CLOCK_IT_FOREGROUND_NOTIFICATION");
		builder.setContentTitle("Clockit is uplaoding session data")
		.setContentText("Uplaoding Data...")
		.setProgress(0, 0, true)
		.setSmallIcon(R.drawable.ic_launcher);

		managerCompat.notify(NOTIFICATION_ID, builder.build());
	}
}
