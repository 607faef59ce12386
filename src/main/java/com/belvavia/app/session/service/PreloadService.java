/*
 * Runs two background jobs one at a time on the IntentService worker thread. The preload job
 * fetches the disciplines list and hands it to the app's disciplines repository. The clear job
 * empties the in-memory singletons and deletes cached JSON files. startPreload and clearData only
 * build an Intent with the matching action and start the service.
 */
package com.belvavia.app.session.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.app.SportHorseApp;
import com.belvavia.app.activesession.ActiveSessionSingletone;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.app.horse.HorsesSingletone;
import com.belvavia.app.ice.IceContactsSingletone;
import com.belvavia.app.ice.request.IceRequestsSingletone;
import com.belvavia.app.locations.LocationsSingletone;
import com.belvavia.app.sessionhistory.SessionHistorySingletone;
import com.belvavia.app.trainingprotocols.ProtocolsSingletone;
import com.belvavia.app.worktypes.WorktypeSingletone;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class PreloadService extends IntentService {
    public PreloadService() {
        super(PreloadService.class.getSimpleName());
    }

    /**
     * Action strings compared in onHandleIntent; an intent with any other action does nothing.
     */
    private static String ACTION__PRELOAD = "ACTION__PRELOAD";
    private static String ACTION__CLEAR = "ACTION__CLEAR";

    public static void startPreload(Context context) {
        Intent i = new Intent(context, PreloadService.class);
        i.setAction(ACTION__PRELOAD);
        context.startService(i);
    }

    public static void clearData(Context context) {
        Intent i = new Intent(context, PreloadService.class);
        i.setAction(ACTION__CLEAR);
        context.startService(i);
    }


    private static final String TAG = PreloadService.class.getSimpleName();

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The call is synchronous, so a network failure surfaces here as IOException and is
            // only logged; no retry is made.
            if (intent.getAction().equals(ACTION__PRELOAD)) {
                OkHttpClient client = new OkHttpClient();
                try {
                    getDisciplineData(client);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }


            } else if (intent.getAction().equals(ACTION__CLEAR)) {
                clearData();
            }
        }
    }

    /**
     * Clears each cache singleton and deletes four cached JSON files from app-private storage;
     * deleteFile returns false for an absent file, so clearing twice does not fail.
     */
    private void clearData() {
        ActiveSessionSingletone.clear();
        ConnectionsSingletone.clear();
        HorsesSingletone.clear();
        IceContactsSingletone.clear();
        IceRequestsSingletone.clear();
        LocationsSingletone.clear();
        SessionHistorySingletone.clear();
        ProtocolsSingletone.clear();
        WorktypeSingletone.clear();

        this.deleteFile("disciplines.json");
        this.deleteFile("locations.json");
        this.deleteFile("horses.json");
        this.deleteFile("worktypes.json");
    }

    /**
     * The blocking execute runs on the service's worker thread, not on the main thread.
     */
    private void getDisciplineData(OkHttpClient client) throws IOException {
        Request getRequest = PreloadRequestFactory.CreateDisciplineRequest(this);
        Response getResponse = client.newCall(getRequest).execute();

        // Unsuccessful responses are closed unread. Save runs before load so load reads the new
        // bytes.
        if (getResponse.isSuccessful()) {
            SportHorseApp.getInstance().getDisciplinesRepository().save(getResponse.body().bytes());
            SportHorseApp.getInstance().getDisciplinesRepository().load();
        } else {
            getResponse.body().close();
        }
    }
}
