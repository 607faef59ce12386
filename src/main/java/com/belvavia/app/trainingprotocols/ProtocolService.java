/*
 * Runs training-protocol network calls off the main thread as an IntentService and publishes the
 * results through ProtocolsSingletone. Callers use the three static starters. Each one sends an
 * Intent with an action and extras, and onHandleIntent handles queued intents one after another on
 * the service's worker thread, branching by action. Loaded lists are stored in the singleton's
 * repositories or connection fields, and then observers get notifyObservers. Failures reach
 * observers through notifyError, either with the HTTP status message or, for an IOException, a
 * fixed text.
 */
package com.belvavia.app.trainingprotocols;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.app.SportHorseApp;
import com.belvavia.model.connections.TrainerConnection;
import com.belvavia.model.trainingprotocol.TrainingProtocol;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.List;

public class ProtocolService extends IntentService {

    /**
     * onHandleIntent matches these action strings, and the extra keys written by the starters
     * below must match the keys it reads back.
     */
    private static final String ACTION_LOAD_PROTOCOLS = "ACTION_LOAD_PROTOCOLS";
    private static final String ACTION_SHARE_PROTOCOL = "ACTION_SHARE_PROTOCOL";
    private static final String ACTION_LOAD_COACH_PROTOCOL = "ACTION_LOAD_COACH_PROTOCOL";
    private final static String TAG = "ProtocolService";

    /**
     * Loads the protocols for the stored user ID, then both connection lists.
     */
    public static void loadProtocols(Context context) {
        Intent intent = new Intent(context, ProtocolService.class);
        intent.setAction(ACTION_LOAD_PROTOCOLS);
        context.startService(intent);
    }

    /**
     * The protocol and the target user travel as extras and are read back by key, so the private
     * overload's reversed parameter order does not matter.
     */
    public static void shareProtocols(Context context, String protocolID, String toUserID) {
        Intent intent = new Intent(context, ProtocolService.class);
        intent.setAction(ACTION_SHARE_PROTOCOL);
        intent.putExtra("protocolGuid", protocolID);
        intent.putExtra("userGuid", toUserID);
        context.startService(intent);
    }

    /**
     * Loads a coach's protocols into the separate trainer repository and leaves the user's own
     * list untouched.
     */
    public static void loadTrainerProtocols(Context context, String coach) {
        Intent intent = new Intent(context, ProtocolService.class);
        intent.setAction(ACTION_LOAD_COACH_PROTOCOL);
        intent.putExtra("coachID", coach);
        context.startService(intent);
    }

    public ProtocolService() {
        super("ProtocolService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            List<TrainingProtocol> trainingProtocols;
            // One OkHttpClient is built per intent and shared by every request in that branch.
            OkHttpClient client = new OkHttpClient();
            try {
                if (intent.getAction().equals(ACTION_LOAD_PROTOCOLS)) {
                    // If the protocol request fails, null is stored in the repository and the
                    // connections are still fetched. On success getConnectionsData notifies
                    // observers itself, so on this path observers are told of a change twice.
                    trainingProtocols = getTrainingProtocolData(client, PrefUtils.getUserID(SportHorseApp.getInstance()));
                    ProtocolsSingletone.getInstance().getProtocolsRepository().set(trainingProtocols);
                    getConnectionsData(client);
                    ProtocolsSingletone.getInstance().notifyObservers();
                } else if (intent.getAction().equals(ACTION_SHARE_PROTOCOL)) {
                    shareProtocols(intent.getStringExtra("userGuid"), intent.getStringExtra("protocolGuid"), client);
                } else if (intent.getAction().equals(ACTION_LOAD_COACH_PROTOCOL)) {
                    trainingProtocols = getTrainingProtocolData(client, intent.getStringExtra("coachID"));
                    ProtocolsSingletone.getInstance().getTrainerProtocolsRepository().set(trainingProtocols);
                    ProtocolsSingletone.getInstance().notifyObservers();
                }
            } catch (IOException ioe) {
                ProtocolsSingletone.getInstance().notifyError("Error, Couldn't contact the server.");
                Log.e(TAG, ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Posts a JSON body with userGuid and protocolGuid. The response body is closed at once
     * because only the status is used. A successful status notifies observers, and the share
     * screen takes that as its signal to close.
     */
    private void shareProtocols(String userGuid, String protocolGuid, OkHttpClient client) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("userGuid", userGuid);
        json.addProperty("protocolGuid", protocolGuid);

        Request.Builder requestBuilder = new Request.Builder().url(Constants.API_V1_ROUTE + "/TrainingProtocolShare");
        ClockitPreferences.addOkHeaders(this, requestBuilder);
        requestBuilder.method("POST", RequestBody.create(MediaType.parse("application/json; " +
                        "charset=UTF-8"), json.toString()));
        Response response = client.newCall(requestBuilder.build()).execute();
        response.body().close();
        if (response.isSuccessful()) {
            ProtocolsSingletone.getInstance().notifyObservers();
        } else {
            ProtocolsSingletone.getInstance().notifyError(response.message());
        }
    }

    /**
     * Fetches a user's protocols from a JSON object whose protocols array maps to
     * TrainingProtocol. On an unsuccessful status it calls notifyError and returns null. When Gson
     * cannot map the array it logs and returns null; the try covers only that mapping step.
     */
    private List<TrainingProtocol> getTrainingProtocolData(OkHttpClient client, String userID)
            throws IOException {

        Request.Builder requestBuilder = new Request.Builder().url(Constants.API_V1_ROUTE + "/users/" + userID + "/TrainingProtocols");
        ClockitPreferences.addOkHeaders(this, requestBuilder);
        Response getResponse = client.newCall(requestBuilder.build()).execute();
        if (getResponse.isSuccessful()) {
            final Gson gson = new Gson();
            JsonObject toObject = new JsonParser().parse(getResponse.body().string())
                    .getAsJsonObject();
            JsonArray trainingProtocolJsonArray = toObject.get("protocols").getAsJsonArray();
            // The anonymous TypeToken subclass keeps the generic element type, which a plain class
            // literal loses to erasure, so Gson builds TrainingProtocol objects.
            final Type protocolListType = (new TypeToken<List<TrainingProtocol>>() {
            }).getType();
            try {
                return gson.fromJson(trainingProtocolJsonArray, protocolListType);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }
        } else {
            getResponse.body().close();
            ProtocolsSingletone.getInstance().notifyError(getResponse.message());
            return null;
        }
    }

    /**
     * Fetches the current user's connections as an object holding trainerConnections and
     * traineeConnections arrays. It parses both into TrainerConnection lists and stores them in
     * the singleton before notifying.
     */
    private void getConnectionsData(OkHttpClient client) throws IOException {
        String userGuid = PrefUtils.getUserID(this);

        Request.Builder requestBuilder = new Request.Builder();
        ClockitPreferences.addOkHeaders(this, requestBuilder);
        requestBuilder.url(Constants.API_V1_ROUTE + "/users/" + userGuid + "/allConnections");
        Response getResponse = client.newCall(requestBuilder.build()).execute();
        if (getResponse.isSuccessful()) {
            JsonObject toObject = new JsonParser()
                    .parse(getResponse.body().string())
                    .getAsJsonObject();

            GsonBuilder builder = new GsonBuilder();
            // Date fields in the connection JSON must follow this pattern: year, month and day,
            // then a space and the time.
            builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
            final Gson gson = builder.create();

            final Type connectionListType = (new TypeToken<List<TrainerConnection>>() {
            }).getType();

            // A missing key gives a null element, which Gson turns into a null list.
            final List<TrainerConnection> trainerConnections = gson.fromJson(toObject
                    .get("trainerConnections"), connectionListType);
            final List<TrainerConnection> traineeConnections = gson.fromJson(toObject
                    .get("traineeConnections"), connectionListType);
            ProtocolsSingletone.getInstance().setTraineeConnections(traineeConnections);
            ProtocolsSingletone.getInstance().setTrainerConnections(trainerConnections);
            ProtocolsSingletone.getInstance().notifyObservers();
        } else {
            ProtocolsSingletone.getInstance().notifyError(getResponse.message());
        }
    }
}
