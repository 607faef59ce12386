/*
 * Sends a Facebook access token from a started service to the FacebookSessions endpoint and
 * reports the result as a broadcast. login builds and starts the intent. onHandleIntent runs on
 * the IntentService worker thread and posts the token as JSON. On HTTP 200 it saves the sign-in
 * through LoginActivity, and it broadcasts a result intent whenever the action matches.
 */
package com.belvavia.app.login;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.constants.Constants;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Asks the server for the account of a Facebook access token. On success the sign-in is stored;
 * the outcome is broadcast as ACTION_FACEBOOK_LOGIN with the HTTP "code" (200 signed in, 404 no
 * account, 406 not activated) and a "message".
 */
public class FacebookService extends IntentService {
    private static final String TAG = FacebookService.class.getSimpleName();
    private static final String ACTION_FACEBOOK_LOGIN = "ACTION_FACEBOOK_LOGIN";
    /**
     * Name of the intent extra that carries the token; the JSON property uses the same text as a
     * literal.
     */
    private static final String accessToken = "accessToken";

    public static void login(Context context, String token) {
        Intent intent = new Intent(context, FacebookService.class);
        intent.setAction(ACTION_FACEBOOK_LOGIN);
        intent.putExtra(FacebookService.accessToken, token);
        context.startService(intent);
    }

    public FacebookService() {
        super("FacebookService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an intent with another action is ignored and produces no broadcast.
        if (intent != null && ACTION_FACEBOOK_LOGIN.equals(intent.getAction())) {
            JsonObject body = new JsonObject();
            body.addProperty("accessToken", intent.getStringExtra(accessToken));

            Request.Builder builder = new Request.Builder();
            // Common headers are added from ClockitPreferences before the URL and body are set.
            ClockitPreferences.addOkHeaders(this, builder);
            builder.url(Constants.API_V1_ROUTE + "/FacebookSessions")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), body.toString()));

            Intent result = new Intent(ACTION_FACEBOOK_LOGIN);
            try {
                Response response = new OkHttpClient().newCall(builder.build()).execute();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    LoginActivity.storeSignIn(this, response.body().string());
                }
                // Any status is passed through as it is; for example, 401 arrives as code 401,
                // with the message from RegisterActivity.errorMessage.
                result.putExtra("code", response.code());
                result.putExtra("message", RegisterActivity.errorMessage(response));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                // A network failure is reported as 500, so receivers handle it like a server
                // error.
                result.putExtra("code", HttpURLConnection.HTTP_INTERNAL_ERROR);
                result.putExtra("message", "Couldn't contact server.");
            }
            sendBroadcast(result);
        }
    }
}
