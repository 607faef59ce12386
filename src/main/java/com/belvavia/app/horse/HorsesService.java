package com.belvavia.app.horse;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.app.session.service.PreloadRequestFactory;
import com.belvavia.model.horse.Horse;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;

/**
 * IntentService for the user's horses: results and errors reach the UI through HorsesSingletone
 * observers.
 */
public class HorsesService extends IntentService {
    private static final String TAG = HorsesService.class.getSimpleName();
    private static final String ACTION_GET_HORSES = "ACTION_GET_HORSES";
    private static final String ACTION_GET_OWNER_HORSES = "ACTION_GET_OWNER_HORSES";
    private static final String ACTION_ADD_HORSE = "ACTION_ADD_HORSE";
    private static final String ACTION_EDIT_HORSE = "ACTION_EDIT_HORSE";

    public static void getHorses(Context context) {
        Intent intent = new Intent(context, HorsesService.class);
        intent.setAction(ACTION_GET_HORSES);
        context.startService(intent);
    }

    public static void getOwnerHorses(Context context, String ownerID) {
        Intent intent = new Intent(context, HorsesService.class);
        intent.setAction(ACTION_GET_OWNER_HORSES);
        intent.putExtra("ownerID", ownerID);
        context.startService(intent);
    }

    public static void addHorse(Context context, Horse horse) {
        Intent intent = new Intent(context, HorsesService.class);
        intent.setAction(ACTION_ADD_HORSE);
        // The Horse travels as a Serializable extra.
        intent.putExtra("horse", horse);
        context.startService(intent);
    }

    public static void editHorse(Context context, Horse horse) {
        Intent intent = new Intent(context, HorsesService.class);
        intent.setAction(ACTION_EDIT_HORSE);
        intent.putExtra("horse", horse);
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
                } else if (ACTION_GET_OWNER_HORSES.equals(action)) {
                    getOwnerData(client, intent.getStringExtra("ownerID"));
                } else if (ACTION_ADD_HORSE.equals(action)) {
                    Horse horse = (Horse) intent.getSerializableExtra("horse");
                    send(client, new Request.Builder().url(horsesUrl()).post(body(horse)));
                } else if (ACTION_EDIT_HORSE.equals(action)) {
                    Horse horse = (Horse) intent.getSerializableExtra("horse");
                    send(client, new Request.Builder().url(horsesUrl() + "/" + horse.getExternalId()).put(body(horse)));
                }
            } catch (IOException | JSONException e) {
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

    private void getOwnerData(OkHttpClient client, String ownerID) throws IOException {
        Response response = client.newCall(PreloadRequestFactory.CreateOwnerHorseRequest(this, ownerID)).execute();
        if (response.isSuccessful()) {
            JsonArray list = new JsonParser().parse(response.body().string()).getAsJsonObject().get("horses").getAsJsonArray();
            List<Horse> horses = new Gson().fromJson(list, new TypeToken<List<Horse>>(){}.getType());
            // An owner's horses are kept only in memory, unlike the user's, which go through the file.
            HorsesSingletone.getInstance().getOwnerHorsesRepository().set(horses);
            HorsesSingletone.getInstance().notifyObservers();
        } else {
            HorsesSingletone.getInstance().notifyError(response.message());
        }
    }

    private String horsesUrl() {
        return Constants.API_V1_ROUTE + "/users/" + PrefUtils.getUserID(this) + "/horses";
    }

    /** The horse as Horse.toJSONObject writes it, which is what the horse lists read back. */
    private RequestBody body(Horse horse) throws JSONException {
        return RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), horse.toJSONObject().toString());
    }

    /**
     * Sends an add or an edit. On success the whole list is fetched again, so the cache matches
     * the server, and observers are told by getData.
     */
    private void send(OkHttpClient client, Request.Builder builder) throws IOException {
        ClockitPreferences.addOkHeaders(this, builder);
        Response response = client.newCall(builder.build()).execute();
        if (response.isSuccessful()) {
            getData(client);
        } else {
            HorsesSingletone.getInstance().notifyError(response.message());
        }
    }
}
