/*
 * Runs location requests against the REST API on an IntentService worker thread, one intent at a
 * time. The static helpers put an action and optional extras on an intent and start the service.
 * onHandleIntent dispatches on the action to a private method that makes a blocking OkHttp call.
 * Successful results go to the shared LocationsSingletone and its observers are notified. The
 * user's list is written to locations.json and reloaded, while the owner's list is set in memory
 * only. Failures call notifyError with the HTTP message, or with a fixed text on IOException.
 */
package com.belvavia.app.locations;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.model.session.Location;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

public class LocationsService extends IntentService {
    private static final String TAG = LocationsService.class.getSimpleName();
    /**
     * onHandleIntent matches on these action names. An intent with any other action is ignored.
     */
    private static final String ACTION_GET_LOCATIONS = "ACTION_GET_LOCATIONS";
    private static final String ACTION_ADD_LOCATION = "ACTION_ADD_LOCATION";
    private static final String ACTION_DELETE_LOCATION = "ACTION_DELETE_LOCATION";
    private static final String ACTION_GET_OWNER_LOCATIONS = "ACTION_GET_OWNER_LOCATIONS";
    /**
     * onHandleIntent reads the extras with the same literal strings, so these keys and those
     * literals must change together.
     */
    private static final String EXTRA_OWNER_ID = "ownerID";
    private static final String EXTRA_LOCATION = "location";

    public static void get(Context context) {
        Intent intent = new Intent(context, LocationsService.class);
        intent.setAction(ACTION_GET_LOCATIONS);
        context.startService(intent);
    }

    public static void getOwnerLocations(Context context, String ownerID) {
        Intent intent = new Intent(context, LocationsService.class);
        intent.setAction(ACTION_GET_OWNER_LOCATIONS);
        intent.putExtra(EXTRA_OWNER_ID, ownerID);
        context.startService(intent);
    }

    public static void add(Context context, Location loc) {
        Intent intent = new Intent(context, LocationsService.class);
        intent.setAction(ACTION_ADD_LOCATION);
        // The Location must be Serializable, because onHandleIntent reads it back with
        // getSerializableExtra.
        intent.putExtra(EXTRA_LOCATION, loc);
        context.startService(intent);
    }

    public static void delete(Context context, Location loc) {
        Intent intent = new Intent(context, LocationsService.class);
        intent.setAction(ACTION_DELETE_LOCATION);
        intent.putExtra(EXTRA_LOCATION, loc);
        context.startService(intent);
    }

    public LocationsService() {
        super("LocationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped without any request being made.
        if (intent != null) {
            final String action = intent.getAction();
            try {
                // A new client is created for each intent. Every call on it blocks this worker
                // thread until the response arrives.
                OkHttpClient client = new OkHttpClient();
                if (ACTION_GET_LOCATIONS.equals(action)) {
                    getData(client);
                } else if (ACTION_GET_OWNER_LOCATIONS.equals(action)) {
                    getOwnerLocations(client, intent.getStringExtra("ownerID"));
                } else if (ACTION_ADD_LOCATION.equals(action)) {
                    addData(client, (Location) intent.getSerializableExtra("location"));
                } else if (ACTION_DELETE_LOCATION.equals(action)) {
                    delete(client, (Location) intent.getSerializableExtra("location"));
                }
            } catch (IOException e) {
                // Only IOException, from the network or the file write, ends up here. Observers
                // then get the fixed message instead of the exception text.
                Log.e(TAG, e.getMessage(), e);
                LocationsSingletone.getInstance().notifyError("Couldn't Contact Server.");
            }
        }
    }

    private void getOwnerLocations(OkHttpClient client, String ownerID) throws IOException {
        Request.Builder builder = new Request.Builder();
        // The app's request headers are added to the builder before the URL and method are set.
        ClockitPreferences.addOkHeaders(LocationsService.this, builder);
        builder.url(Constants.API_V1_ROUTE + "/users/" + ownerID + "/trainerLocations");
        Response response = client.newCall(builder.build()).execute();
        if (response.isSuccessful()) {

            // The body is parsed as an object holding a locations array, the same shape load
            // expects from the file.
            JsonElement element = new JsonParser().parse(response.body().string());
            JsonArray locationList = element.getAsJsonObject().get("locations").getAsJsonArray();
            Type listType = new TypeToken<List<Location>>(){}.getType();
            List<Location> locations = new Gson().fromJson(locationList, listType);
            // The owner's locations are kept only in memory and are not written to a file.
            LocationsSingletone.getInstance().getOwnerLocationsRepository().set(locations);
            LocationsSingletone.getInstance().notifyObservers();
        } else {
            LocationsSingletone.getInstance().notifyError(response.message());
        }
    }

    private void getData(OkHttpClient client) throws IOException {
        Response response = getLocations(client);
        // When the response is unsuccessful, nothing is saved and no observer is notified.
        if (response.isSuccessful()){
            // The raw body becomes locations.json and is then re-read. Calling load right after
            // save is what brings the new list into memory.
            LocationsSingletone.getInstance().getLocationsRepository().save(response.body().bytes());
            LocationsSingletone.getInstance().getLocationsRepository().load();
            LocationsSingletone.getInstance().notifyObservers();
        }
    }

    /**
     * The request targets the locations of the user ID stored in preferences.
     */
    private Response getLocations(OkHttpClient client) throws IOException {
        Response response = null;

        String userID = PrefUtils.getUserID(this);

        Request.Builder builder = new Request.Builder();
        ClockitPreferences.addOkHeaders(LocationsService.this, builder);
        builder.url(Constants.API_V1_ROUTE + "/users/" + userID + "/locations");
        response = client.newCall(builder.build()).execute();

        return response;
    }

    private void addData(OkHttpClient client, Location location) throws IOException {
        Request.Builder builder = new Request.Builder();
        ClockitPreferences.addOkHeaders(LocationsService.this, builder);
        // Sends the location serialized by Gson as a UTF-8 JSON body. On success the full list is
        // fetched again instead of the new item being added locally.
        builder.url(Constants.API_V1_ROUTE + "/users/" + PrefUtils.getUserID(this) + "/locations").post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), new Gson().toJson(location)));
        Response response = client.newCall(builder.build()).execute();

        if (response.isSuccessful()) {
            getData(client);
        } else {
            LocationsSingletone.getInstance().notifyError(response.message());
        }
    }

    private void delete(OkHttpClient client, Location location) throws IOException {
        Request.Builder builder = new Request.Builder();
        ClockitPreferences.addOkHeaders(LocationsService.this, builder);
        builder.url(Constants.API_V1_ROUTE + "/users/" + PrefUtils.getUserID(this) + "/locations/" + location.getGuid()).delete();
        Response response = client.newCall(builder.build()).execute();
        // The body is closed at once because only the status is used. isSuccessful and message
        // still work after the close.
        response.body().close();

        if (response.isSuccessful()) {
            // Only the in-memory list changes. locations.json keeps the deleted entry until the
            // next getData rewrites the file.
            LocationsSingletone.getInstance().getLocationsRepository().delete(location);
            LocationsSingletone.getInstance().notifyObservers();
        } else {
            LocationsSingletone.getInstance().notifyError(response.message());
        }
    }
}
