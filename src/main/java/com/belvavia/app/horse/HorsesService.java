package com.belvavia.app.horse;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.app.session.service.PreloadRequestFactory;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * IntentService for the user's horses: results and errors reach the UI through HorsesSingletone
 * observers.
 */
public class HorsesService extends IntentService {
    private static final String TAG = HorsesService.class.getSimpleName();
    private static final String ACTION_GET_HORSES = "ACTION_GET_HORSES";

    public static void getHorses(Context context) {
        Intent intent = new Intent(context, HorsesService.class);
        intent.setAction(ACTION_GET_HORSES);
        context.startService(intent);
    }

    public HorsesService() {
        super("HorsesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            try {
                OkHttpClient client = new OkHttpClient();
                if (ACTION_GET_HORSES.equals(action)) {
                    getData(client);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                HorsesSingletone.getInstance().notifyError("Couldn't Contact Server.");
            }
        }
    }

    private void getData(OkHttpClient client) throws IOException {
        Response response = client.newCall(PreloadRequestFactory.CreateHorsesRequest(this)).execute();
        if (response.isSuccessful()) {
            // The body is saved as horses.json, then reread, before observers are told.
            HorsesSingletone.getInstance().getHorsesRepository().save(response.body().bytes());
            HorsesSingletone.getInstance().getHorsesRepository().load();
            HorsesSingletone.getInstance().notifyObservers();
        } else {
            HorsesSingletone.getInstance().notifyError(response.message());
        }
    }
}
