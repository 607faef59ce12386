/*
 * Runs the active-session REST calls for the signed-in user on an IntentService worker thread:
 * fetching the session list, subscribing to a session for a horse, and unsubscribing. The static
 * helpers pack an action and ID extras into an intent, and onHandleIntent dispatches on that
 * action with a fresh OkHttpClient each time. The fetched list goes into the
 * ActiveSessionSingletone repository, and observers are notified. The subscribe outcome is
 * broadcast under ACTION_SUBSCRIBE with a status code and, on success, the subscriptionId.
 * Unsubscribe results are discarded, and an IOException from any call becomes a notifyError on the
 * singleton.
 */
package com.belvavia.app.activesession;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.model.session.ActiveSession;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class ActiveSessionService extends IntentService {

    private static final String TAG = ActiveSessionService.class.getSimpleName();
    /**
     * Public because the same string is also the action of the result broadcast sent by the
     * private subscribe, which receivers filter on.
     */
    public static final String ACTION_SUBSCRIBE = "ACTION_SUBSCRIBE";
    private static final String ACTION_GET_ACTIVE_SESSIONS = "ACTION_GET_ACTIVE_SESSIONS";
    private static final String ACTION_UNSUBSCRIBE = "ACTION_UNSUBSCRIBE";

    /**
     * IntentService handles queued intents one at a time in arrival order, so repeated calls run
     * as sequential fetches rather than in parallel.
     */
    public static void get(Context context) {
        Intent intent = new Intent(context, ActiveSessionService.class);
        intent.setAction(ACTION_GET_ACTIVE_SESSIONS);
        context.startService(intent);
    }

    public static void subscribe(Context context, String horseID, String activeSessionID) {
        Intent intent = new Intent(context, ActiveSessionService.class);
        intent.putExtra("horseID", horseID);
        intent.putExtra("activeSessionID", activeSessionID);
        intent.setAction(ACTION_SUBSCRIBE);
        context.startService(intent);
    }

    /**
     * subscriptionID is the value delivered in the subscribe result broadcast, and it forms the
     * last segment of the DELETE path.
     */
    public static void unSubscribe(Context context, String horseID, String activeSessionID, String subscriptionID) {
        Intent intent = new Intent(context, ActiveSessionService.class);
        intent.putExtra("horseID", horseID);
        intent.putExtra("activeSessionID", activeSessionID);
        intent.putExtra("subscriptionID", subscriptionID);
        intent.setAction(ACTION_UNSUBSCRIBE);
        context.startService(intent);
    }

    public ActiveSessionService() {
        super("ActiveSessionService");
    }

    /**
     * A null intent or an unrecognised action does nothing. Only IOException from the network
     * calls is caught and turned into the "Couldn't Contact Server" error notification.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            try {
                OkHttpClient client = new OkHttpClient();
                if (ACTION_GET_ACTIVE_SESSIONS.equals(action)) {
                    getData(client);
                } else if (ACTION_SUBSCRIBE.equals(action)) {
                    String horseID = intent.getStringExtra("horseID");
                    String activeSessionID = intent.getStringExtra("activeSessionID");
                    subscribe(client, horseID, activeSessionID);
                } else if (ACTION_UNSUBSCRIBE.equals(action)) {
                    String horseID = intent.getStringExtra("horseID");
                    String activeSessionID = intent.getStringExtra("activeSessionID");
                    String subscriptionID = intent.getStringExtra("subscriptionID");
                    unsubscribe(client, horseID, activeSessionID, subscriptionID);
                }

            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                ActiveSessionSingletone.getInstance().notifyError("Couldn't Contact Server");
            }
        }
    }

    private void getData(OkHttpClient client) throws IOException {
        //create the request
        Request.Builder builder = new Request.Builder();
        // The user ID comes from stored preferences, so the result is empty or wrong until a user
        // ID has been saved.
        String url = Constants.API_V1_ROUTE + "/users/" + PrefUtils.getUserID(this) + "/activeSessions";
        builder.url(url);
        //add ok headers
        ClockitPreferences.addOkHeaders(this, builder);

        Request request = builder.build();

        Response response = client.newCall(request).execute();

        if (response.isSuccessful()) {

            // string() reads the whole body and closes it, so this branch needs no separate close.
            String body = response.body().string();

            //parse the active sessions list
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(body).getAsJsonObject();
            // Expects a top-level JSON object holding an "activeSessions" array, e.g.
            // {"activeSessions":[...]}.
            JsonArray activeSessionsJson = json.get("activeSessions").getAsJsonArray();

            // The anonymous subclass keeps the generic List<ActiveSession> type at runtime, which
            // Gson needs to build ActiveSession elements instead of plain maps.
            Type listType = new TypeToken<List<ActiveSession>>() {
            }.getType();

            List<ActiveSession> activeSessions = new Gson().fromJson(activeSessionsJson, listType);

            // The repository is replaced before observers are notified, so observers that read it
            // see the new list.
            ActiveSessionSingletone.getInstance().getActiveSessionRepository().set(activeSessions);
            ActiveSessionSingletone.getInstance().notifyObservers();

        } else {
            // The body is closed without being read so the connection is released. Observers get
            // the server's reason phrase as the error text.
            response.body().close();
            ActiveSessionSingletone.getInstance().notifyError(response.message());
        }

    }

    private void subscribe(OkHttpClient client, String horseID, String activeSessionID) throws IOException {
        String url = "/users/" + PrefUtils.getUserID(this) + "/horses/" + horseID + "/activeSessions/" + activeSessionID + "/subscribe";

        Request.Builder builder = new Request.Builder();
        builder.url(Constants.API_V1_ROUTE + url);

        //add ok headers
        ClockitPreferences.addOkHeaders(this, builder);

        //empty json body
        JSONObject body = new JSONObject();
        MediaType jsonMediaType = MediaType.parse("application/json");
        // An empty JSONObject serialises to "{}", so the POST carries an empty JSON object as its
        // body.
        RequestBody requestBody = RequestBody.create(jsonMediaType, body.toString());
        builder.method("POST", requestBody);

        Request request = builder.build();

        Response response = client.newCall(request).execute();

        if (response.isSuccessful()) {
            String bodystr = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(bodystr).getAsJsonObject();
            // A 2xx reply can still carry an error object under "response". That case is reported
            // to receivers as code 500 with no subscriptionId.
            if (json.has("response")) {
                //the server answered with an error object
                Intent intent = new Intent(ACTION_SUBSCRIBE);
                intent.putExtra("code", HttpURLConnection.HTTP_INTERNAL_ERROR);
                this.sendBroadcast(intent);
            } else {
                // A success reply must hold a string "subscriptionId". Receivers get code 200 plus
                // this ID for a later unSubscribe.
                String subsID = json.get("subscriptionId").getAsString();
                Intent intent = new Intent(ACTION_SUBSCRIBE);
                intent.putExtra("code", HttpURLConnection.HTTP_OK);
                intent.putExtra("subscriptionId", subsID);
                this.sendBroadcast(intent);
            }
        } else {
            // A non-2xx status is passed on unchanged, e.g. 404 becomes code 404, with no
            // subscriptionId extra.
            Intent intent = new Intent(ACTION_SUBSCRIBE);
            intent.putExtra("code", response.code());
            response.body().close();
            this.sendBroadcast(intent);
        }
    }

    private void unsubscribe(OkHttpClient client, String horseID, String activeSessionID, String subscriptionID) throws IOException {
        String url = "/users/" + PrefUtils.getUserID(this) + "/horses/" + horseID + "/activeSessions/" + activeSessionID + "/subscriptions/"
                + subscriptionID;

        Request.Builder builder = new Request.Builder();
        builder.url(Constants.API_V1_ROUTE + url);
        builder.method("DELETE", null);
        //add ok headers
        ClockitPreferences.addOkHeaders(this, builder);

        Request request = builder.build();
        // The status is ignored and no broadcast or notification follows. The body is only closed
        // to free the connection.
        client.newCall(request).execute().body().close();
    }
}
