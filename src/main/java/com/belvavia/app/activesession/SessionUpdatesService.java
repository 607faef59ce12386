/*
 * Polls the server for updates on one active-session subscription and rebroadcasts each reply body
 * inside the app. onStartCommand stores the session and subscription IDs in fields and starts a
 * round. Each round does a blocking GET, broadcasts the body as ACTION_UPDATE_RECIVED, sleeps
 * three seconds, and then calls onPostExecute, which starts the next round. The loop ends when the
 * request cannot be made or returns a non-200 status, which stops the service and broadcasts
 * ACTION_UPDATE_ENDED, or when onDestroy sets stop.
 */
package com.belvavia.app.activesession;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.constants.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.UiThread;

@EService
public class SessionUpdatesService extends Service {

    private static final String TAG = SessionUpdatesService.class.getSimpleName();
    private static final String RESPONSE_STATUS = "status";
    private static final String RESPONSE_MESSAGE = "message";
    private static final String RESPONSE_BODY = "body";
    public static final String ACTION_UPDATE_RECIVED = "com.clockiteq.ACTION_UPDATE_RECIVED";
    public static final String ACTION_UPDATE_ENDED = "com.clockiteq.ACTION_UPDATE_ENDED";
    /**
     * Extra key under which doBroadcast puts the raw response body.
     */
    public static final String ACTIVE_SESSION_UPDATE = "active session update";
    public static final String ACTIVE_SESSION_ID = "activeSessionId";
    public static final String SUBSCRIPTION_ID = "subscriptionId";
    public static final int NOTIFICATION_ID = 1358423;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Set on the main thread by onDestroy and read by the polling thread after each broadcast.
     */
    private boolean stop = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command overwrites these shared fields and calls getSessionUpdates again, so
        // every start launches another polling chain, and all chains use the latest IDs.
        activeSessionID = intent.getExtras().getString(ACTIVE_SESSION_ID);
        subscriptionID = intent.getExtras().getString(SUBSCRIPTION_ID);

        getSessionUpdates();

        // Not restarted after its process dies: a restart would come with no intent, so no IDs.
        return START_NOT_STICKY;
    }

    @Background
    protected void getSessionUpdates() {

        try {
            // Null means no HTTP exchange took place, because of a bad URL or an IOException. A
            // non-200 reply still returns a Bundle.
            Bundle response = getActiveSession();

            //the request could not be made at all
            if (response == null) {
                // stopSelf leads to onDestroy, which also sets stop. Receivers then learn from
                // broadcastFinish that polling has ended.
                this.stopSelf();
                broadcastFinish();
                Log.e(TAG, "Failed to contact server");
                return;
            }

            int status = response.getInt(RESPONSE_STATUS);
            String error = response.getString(RESPONSE_MESSAGE);


            if (status != HttpURLConnection.HTTP_OK) {
                this.stopSelf();
                broadcastFinish();
                Log.e(TAG, "Failed with http status code: "+status+"Message: "+error);
                return;
            }

            // The body is present only for status 200, which the check above guarantees.
            String updateReceived = response.getString(RESPONSE_BODY);
            doBroadcast(updateReceived);

            Log.d(TAG, updateReceived);

            // Checked only after the broadcast, so an update that arrives while the service is
            // being destroyed is still sent.
            if(stop){
                Log.d(TAG, "Service stopped externally");
            }else {
                // Rounds are spaced by request time plus three seconds. An interrupt here ends the
                // loop without an ACTION_UPDATE_ENDED broadcast.
                Thread.sleep(3000);
                onPostExecute();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy, stopping async task loop...");
        stop = true;
        super.onDestroy();
    }

    /**
     * Carries no extras, so receivers learn only that polling has ended, not why.
     */
    private void broadcastFinish(){
        //sends intent to main app
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_ENDED);
        this.sendBroadcast(intent);
    }

    String activeSessionID, subscriptionID;

    private void doBroadcast(String update) {
        //sends intent to main app
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_RECIVED);
        intent.putExtra(ACTIVE_SESSION_UPDATE, update);
        // Delivered to this app's receivers only.
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    @UiThread
    protected void onPostExecute() {
        getSessionUpdates();
    }

    /**
     * Returns a Bundle with the status code and reason phrase, plus the body only on 200, or null
     * when the connection or read throws.
     */
    private Bundle getActiveSession() {
        Bundle params = new Bundle();
        StringBuilder result = new StringBuilder();
        String url = Constants.API_V1_ROUTE + "/active";
        // For example, activeSessionID "a1" and subscriptionID "s9" give API_V1_ROUTE +
        // "/active?topic=a1&id=s9".
        url += "?topic=" + activeSessionID + "&id=" + subscriptionID;


        try {
            URL urls = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urls.openConnection();
            conn.setRequestMethod("GET");

            // The app's stored request headers are copied onto the connection before the JSON
            // content-type header is set.
            Map<String, String> headers = ClockitPreferences.getRequestHeaders(this);
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                conn.setRequestProperty(key, value);
            }

            //json content type header
            conn.setRequestProperty("Content-Type", "application/json");

            conn.connect();
            // getResponseCode sends the request if it is still pending and blocks until the status
            // line arrives.
            int status = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            params.putInt(RESPONSE_STATUS, status);
            params.putString(RESPONSE_MESSAGE, responseMessage);

            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                while ((line = rd.readLine()) != null) {
                    // A newline is appended after every line, so a non-empty body always ends with
                    // "\n".
                    result.append(line + "\n");
                }

                rd.close();
                params.putString(RESPONSE_BODY, result.toString());
                return params;
            } else {
                return params;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return null;
    }
}
