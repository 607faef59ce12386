package com.belvavia.app.worktypes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Dealing with the worktypes
 */
public class WorktypeService extends IntentService {

    private static final String TAG = WorktypeService.class.getSimpleName();

    /**
     * Actions that this intent service can perform
     */
    private static final String ACTION_GET_WORKTYPES = "ACTION_GET_WORKTYPES";
    private static final String ACTION_ADD_WORKTYPES = "ACTION_ADD_WORKTYPES";
    private static final String ACTION_DELETE_WORKTYPES = "ACTION_DELETE_WORKTYPES";
    private static final String ACTION_GET_OWNER_WORKTYPES = "ACTION_GET_OWNER_WORKTYPES";

    /**
     * Default constructor of the WorktypeService
     */
    public WorktypeService() {
        // Names the worker thread; intents are handled one at a time on it, off the UI thread.
        super("WorktypeService");
    }

    /**
     * To get the owner worktypes
     * @param c
     *   The context from which this method is called
     * @param owner
     *   The owner of this worktypes
     */
    public static void get(Context c, String owner) {
        Intent i = new Intent(c, WorktypeService.class);
        i.setAction(ACTION_GET_OWNER_WORKTYPES);
        i.putExtra("ownerID", owner);
        c.startService(i);
    }

    /**
     * To get the worktypes data
     * @param c
     *   The context from which this method is called
     */
    public static void get(Context c) {
        Intent i = new Intent(c, WorktypeService.class);
        i.setAction(ACTION_GET_WORKTYPES);
        c.startService(i);
    }

    /**
     * To add an worktype
     * @param c
     *   The context from which this method is called
     * @param tag
     *   The tag that is going to be added to the web service
     */
    public static void add(Context c, WorkTypeTag tag) {
        Intent i = new Intent(c, WorktypeService.class);
        i.setAction(ACTION_ADD_WORKTYPES);
        // Passed as a Serializable extra, so WorkTypeTag must be Serializable.
        i.putExtra("worktype", tag);
        c.startService(i);
    }

    /**
     * To delete an worktype
     * @param c
     *   The context from which this method is called
     * @param tag
     *   To be deleted from the web service data
     */
    public static void delete(Context c, WorkTypeTag tag) {
        Intent i = new Intent(c, WorktypeService.class);
        i.setAction(ACTION_DELETE_WORKTYPES);
        i.putExtra("worktype", tag);
        c.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Unknown or missing actions fall through and do nothing.
        if (intent != null) {
            String action = intent.getAction();
            OkHttpClient client;
            try {
                // A new client per intent; every request below runs synchronously with execute()
                // on the worker thread.
                client = new OkHttpClient();
                if (ACTION_GET_WORKTYPES.equals(action)) {
                    getData(client);
                } else if (ACTION_GET_OWNER_WORKTYPES.equals(action)) {
                    getOwnerData(client, intent.getStringExtra("ownerID"));
                } else if (ACTION_ADD_WORKTYPES.equals(action)) {
                    WorkTypeTag tag = (WorkTypeTag)intent.getSerializableExtra("worktype");
                    addData(client, tag);
                } else if (ACTION_DELETE_WORKTYPES.equals(action)) {
                    WorkTypeTag tag = (WorkTypeTag) intent.getSerializableExtra("worktype");
                    delete(client, tag);
                }
            } catch (IOException e) {
                // Only IOException is reported as an error to observers; unchecked exceptions such
                // as JSON parse errors propagate.
                Log.e(TAG, e.getMessage(), e);
                WorktypeSingletone.getInstance().notifyError("Couldn't Contact Server.");
            }
        }
    }

    private void getOwnerData(OkHttpClient client, String ownerID) throws IOException {
        Request.Builder builder = new Request.Builder();
        ClockitPreferences.addOkHeaders(this, builder);
        // ownerID is concatenated as is; a null value becomes the literal text "null" in the path.
        builder.url(Constants.API_V1_ROUTE + "/users/" + ownerID + "/tags");

        Call call = client.newCall(builder.build());
        Response response = call.execute();

        if (response.isSuccessful()) {
            // Reading data
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(response.body().string());
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // Getting the tags from the JsonObject
            JsonElement tagsElement = jsonObject.get("tags");
            // The body must be an object with a "tags" array; response.body().string() consumes
            // the body, so it can be read only once.
            JsonArray tagsArray = tagsElement.getAsJsonArray();

            // Turning data into objects
            Type listType = new TypeToken<List<WorkTypeTag>>() {}.getType();
            Gson gson = new Gson();
            List<WorkTypeTag> tags = gson.fromJson(tagsArray, listType);
            // Owner tags are kept only in memory, unlike the user's tags, which go through the
            // file.
            WorktypeSingletone.getInstance().getOwnerWorktypeRepository().set(tags);
            // Notifying Observers
            WorktypeSingletone.getInstance().notifyObservers();
        } else {
            WorktypeSingletone.getInstance().notifyError(response.message());
        }
    }

    /**
     * To get data from remote service
     * @throws IOException
     */
    private void getData(OkHttpClient client) throws IOException {
        String userID = PrefUtils.getUserID(this);
        Request.Builder builder = new Request.Builder();
        ClockitPreferences.addOkHeaders(this, builder);
        builder.url(Constants.API_V1_ROUTE + "/users/" + userID + "/tags");

        Call call = client.newCall(builder.build());
        Response response = call.execute();

        // A failed response notifies neither observers nor the error channel.
        if (response.isSuccessful()) {
            byte[] data = response.body().bytes();
            WorktypeSingletone.getInstance()
                    .getWorktypeRepository()
                    .save(data);
            // Save then load, so the repository's cached list is replaced by the fresh file before
            // observers are told.
            WorktypeSingletone.getInstance().getWorktypeRepository().load();
            WorktypeSingletone.getInstance().notifyObservers();
        }
    }

    /**
     * To add a new worktype to the service
     *
     * @throws java.io.IOException
     */
    private void addData(OkHttpClient client, WorkTypeTag tag) throws IOException {
        String userID = PrefUtils.getUserID(this);
        Request.Builder builder = new Request.Builder();
        ClockitPreferences.addOkHeaders(this, builder);
        builder.url(Constants.API_V1_ROUTE + "/users/" + userID + "/tags")
                .post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"),
                        new Gson().toJson(tag)));

        Call call = client.newCall(builder.build());
        Response response = call.execute();

        if (response.isSuccessful()) {
            // After a successful add the whole list is fetched again instead of inserting locally,
            // so the cache matches the server.
            getData(client);
        } else {
            WorktypeSingletone.getInstance().notifyError(response.message());
        }
    }

    /**
     * To delete a worktype from the service
     *
     * @throws java.io.IOException
     */
    private void delete(OkHttpClient client, WorkTypeTag tag) throws IOException {
        String userID = PrefUtils.getUserID(this);
        Request.Builder builder = new Request.Builder();
        ClockitPreferences.addOkHeaders(this, builder);
        // The guid identifies the tag both in this URL and in the local delete below.
        builder.url(Constants.API_V1_ROUTE + "/users/" + userID + "/tags/" + tag.getGuid())
                .delete();
        Call call = client.newCall(builder.build());
        Response response = call.execute();

        if (response.isSuccessful()) {
            // Deleting from memory
            WorktypeSingletone.getInstance().getWorktypeRepository().delete(tag);
            WorktypeSingletone.getInstance().notifyObservers();
        } else {
            WorktypeSingletone.getInstance().notifyError(response.message());
        }
    }
}
