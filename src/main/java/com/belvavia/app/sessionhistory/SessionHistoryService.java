/*
 * Does the network work for session history on an IntentService worker thread, one intent at a
 * time. The static helpers get, view, archive and uploadLocal pack an action and extras into an
 * intent and start the service, and onHandleIntent dispatches on that action. Each handler writes
 * its results into repositories held by SessionHistorySingletone and then calls notifyObservers,
 * or calls notifyError on failure, which is how the list fragment learns the outcome. Server reads
 * and archives use OkHttp, while local session upload uses an Apache HttpPost built by
 * UploadRequestFactory.
 */
package com.belvavia.app.sessionhistory;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.app.session.service.UploadRequestFactory;
import com.belvavia.model.session.Record;
import com.belvavia.model.session.Session;
import com.belvavia.provider.LocalSession;
import com.belvavia.provider.SessionColumns;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SessionHistoryService extends IntentService {

    /**
     * onHandleIntent matches these action strings; an intent with any other action does nothing.
     */
    private static final String ACTION_GET_HISTORY = "ACTION_GET_HISTORY";
    private static final String ACTION_VIEW_HISTORY = "ACTION_VIEW_HISTORY";
    private static final String ACTION_ARCHIVE_HISTORY = "ACTION_ARCHIVE_HISTORY";
    private static final String ACTION_UPLOAD_SESSION = "ACTION_UPLOAD_SESSION";

    private static final String TAG = SessionHistoryService.class.getSimpleName();

    public SessionHistoryService() {
        super("SessionHistoryService");
    }

    public static void get(Context context) {
        Intent intent = new Intent(context, SessionHistoryService.class);
        intent.setAction(ACTION_GET_HISTORY);
        context.startService(intent);
    }

    public static void view(Context context, String id) {
        Intent intent = new Intent(context, SessionHistoryService.class);
        intent.setAction(ACTION_VIEW_HISTORY);
        intent.putExtra("sessionID", id);
        context.startService(intent);
    }

    public static void archive(Context context, Session item) {
        Intent intent = new Intent(context, SessionHistoryService.class);
        intent.setAction(ACTION_ARCHIVE_HISTORY);
        // The Session travels as a Serializable extra and is read back with getSerializableExtra
        // under the same key.
        intent.putExtra("session", item);
        context.startService(intent);
    }

    public static void uploadLocal(Context context, String id) {
        Intent intent = new Intent(context, SessionHistoryService.class);
        intent.setAction(ACTION_UPLOAD_SESSION);
        intent.putExtra("sessionID", id);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            try {
                // A new OkHttpClient is built for each intent, even for upload, which does not use
                // it.
                OkHttpClient client = new OkHttpClient();
                if (ACTION_GET_HISTORY.equals(action)) {
                    getData(client);
                } else if (ACTION_VIEW_HISTORY.equals(action)) {
                    String externalID = intent.getStringExtra("sessionID");
                    view(client, externalID);
                } else if (ACTION_UPLOAD_SESSION.equals(action)) {
                    String id = intent.getStringExtra("sessionID");
                    uploadLocal(id);
                } else if (ACTION_ARCHIVE_HISTORY.equals(action)) {
                    Session session = (Session) intent.getSerializableExtra("session");
                    archive(client, session);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                SessionHistorySingletone.getInstance().notifyError("Couldn't Contact Server");
            }
        }
    }

    private void getData(OkHttpClient client) throws IOException {
        Request.Builder builder = new Request.Builder();
        // Local sessions are reloaded from the provider before the request, so the local
        // repository is refreshed even if the request then fails or throws.
        List<LocalSession> localSessions = LocalSession.finAll(this);
        SessionHistorySingletone.getInstance().getLocalSessionRepository().set(localSessions);


        // For example, user id 42 gives API_V1_ROUTE + "/users/42/sessions". The shared request
        // headers are added next.
        builder.url(Constants.API_V1_ROUTE + "/users/" + PrefUtils.getUserID(this) + "/sessions");
        ClockitPreferences.addOkHeaders(this, builder);


        Response response = client.newCall(builder.build()).execute();
        if (response.isSuccessful()) {
            JsonParser parser = new JsonParser();

            // The body must be a JSON object whose "sessions" field is an array of sessions.
            JsonArray array = parser.parse(response.body().string())
                    .getAsJsonObject().get("sessions")
                    .getAsJsonArray();

            // The anonymous TypeToken subclass captures List<Session> so Gson knows the element
            // type to build.
            Type type = new TypeToken<List<Session>>() {
            }.getType();
            Gson g = new Gson();

            List<Session> items = g.fromJson(array, type);
            SessionHistorySingletone.getInstance().getSessionHistoryRepository().set(items);
            SessionHistorySingletone.getInstance().notifyObservers();
        } else {
            // On a non-success status, the response's status message becomes the observer error
            // text.
            SessionHistorySingletone.getInstance().notifyError(response.message());
        }
    }

    private void view(OkHttpClient client, String sessionID) throws IOException {
        Request.Builder builder = new Request.Builder();

        builder.url(Constants.API_V1_ROUTE + "/users/" + PrefUtils.getUserID(this) + "/sessions/" + sessionID);

        ClockitPreferences.addOkHeaders(this, builder);

        Response response = client.newCall(builder.build()).execute();
        if (response.isSuccessful()) {

            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(response.body().string()).getAsJsonObject();
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Unlike getData, the detail response is parsed with a custom deserializer registered
            // for Record.
            gsonBuilder.registerTypeAdapter(Record.class, new ObfuscatedRecordDeserializer());
            Gson g = gsonBuilder.create();
            Session session = g.fromJson(object, Session.class);

            // edit replaces the entry with the same external id. A session not already in the list
            // is not stored.
            SessionHistorySingletone.getInstance().getSessionHistoryRepository().edit(session);
            SessionHistorySingletone.getInstance().notifyObservers();
        } else {
            SessionHistorySingletone.getInstance().notifyError(response.message());
        }
    }

    private void uploadLocal(String id) throws IOException {
        try {
            LocalSession session = LocalSession.findById(this, id);

            String filename = session.getFilename();
            // With no data file, nothing is uploaded and no error is sent, but observers are still
            // notified below.
            if (filename == null) {
                Log.e(TAG, "Accelerometer data file missing");
            } else {
                HttpPost request = UploadRequestFactory.createUploadSessionRequest(this, filename, session.getContent());
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(request);

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // Only a 200 status deletes the data file, its "-records" companion and the
                    // provider row by _id, then reloads the local list. Any other status,
                    // including other 2xx codes, is reported as an error.
                    deleteFile(filename);
                    deleteFile(filename + "-records");

                    String[] selectionArgs = {session.getId()};
                    getContentResolver().delete(SessionColumns.CONTENT_URI,
                            "_id = ?",
                            selectionArgs);

                    List<LocalSession> items = LocalSession.finAll(this);
                    SessionHistorySingletone.getInstance().getLocalSessionRepository().set(items);

                } else {
                    Log.d(TAG, statusLine.getReasonPhrase());
                    Log.d(TAG, statusLine.getStatusCode()  + "");
                    SessionHistorySingletone.getInstance().notifyError(new com.belvavia.observer.Error(statusLine.getReasonPhrase()));
                }
                // The connection manager is shut down after either status branch.
                httpClient.getConnectionManager().shutdown();
            }

            // Observers are notified after both success and error statuses, so the list is rebuilt
            // either way.
            SessionHistorySingletone.getInstance().notifyObservers();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            SessionHistorySingletone.getInstance().notifyError("Couldn't Contact Server");
        }
    }

    private void archive(OkHttpClient client, Session item) throws IOException {
        Request.Builder builder = new Request.Builder();
        ClockitPreferences.addOkHeaders(this, builder);
        // Sends DELETE to …/sessions/<externalId>. The builder does not care that the headers were
        // added before the URL.
        builder.url(Constants.API_V1_ROUTE + "/users/" + PrefUtils.getUserID(this) + "/sessions/" + item.getExternalId()).delete();
        Response response = client.newCall(builder.build()).execute();
        if (response.isSuccessful()) {
            // The session leaves the local repository only after the server confirms the delete.
            SessionHistorySingletone.getInstance().getSessionHistoryRepository().delete(item);
            SessionHistorySingletone.getInstance().notifyObservers();
        } else {
            SessionHistorySingletone.getInstance().notifyError(response.message());
        }
    }
}
