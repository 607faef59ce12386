/*
 * Runs the ICE request network calls off the main thread. The static get, view and send helpers
 * pack their arguments into an Intent and start the service. onHandleIntent then unpacks them on
 * the IntentService worker thread and dispatches by action. Fetched requests are stored in the
 * repository held by IceRequestsSingletone, and its observers are then notified. A send reports
 * only its HTTP status, through a broadcast. Intents are handled one at a time in arrival order,
 * and an IOException from a fetch becomes a fixed error message on the singleton.
 */
package com.belvavia.app.ice.request;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belvavia.model.horse.Horse;
import com.belvavia.model.session.ActiveSession;
import com.belvavia.model.session.ICERequest;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;

public class IceRequestsService extends IntentService {

  private static final String TAG = IceRequestsService.class.getSimpleName();

  /**
   * These action strings select the branch in onHandleIntent; an Intent with any other action, or
   * with none, does nothing.
   */
  private static final String ACTION_GET_ICE_REQUESTS = "ACTION_GET_ICE_REQUESTS";
  private static final String ACTION_VIEW_ICE_REQUEST = "ACTION_VIEW_ICE_REQUEST";
  private static final String ACTION_SEND_ICE_REQUEST = "ACTION_SEND_ICE_REQUEST";

  /**
   * Requests the full list; the results arrive later through the singleton's repository, not as a
   * return value.
   */
  public static void get(Context context) {
    Intent intent = new Intent(context, IceRequestsService.class);
    intent.setAction(ACTION_GET_ICE_REQUESTS);
    context.startService(intent);
  }

  public static void view(Context context, String guid) {
    Intent intent = new Intent(context, IceRequestsService.class);
    intent.putExtra("guid", guid);
    intent.setAction(ACTION_VIEW_ICE_REQUEST);
    context.startService(intent);
  }

  /**
   * A null message becomes an empty string so the extra always exists. horse and activeSession are
   * added only when non-null, and onHandleIntent turns their absence back into null. The location
   * is stored even when null.
   */
  public static void send(Context context, String message, Horse horse, Location location, ActiveSession activeSession) {
    if(message==null){
      message = "";
    }
    Intent intent = new Intent(context, IceRequestsService.class);
    intent.putExtra("message", message);
    if (horse != null) {
      intent.putExtra("horse", horse);
    }
    if(activeSession != null) {
      intent.putExtra("activeSession", activeSession);
    }
    intent.putExtra("location",location);
    intent.setAction(ACTION_SEND_ICE_REQUEST);
    context.startService(intent);
  }

  public IceRequestsService() {
    super("IceRequestsService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      try {
        // A fresh client is made for each intent; the fetch paths use its blocking execute, which
        // is acceptable on this worker thread.
        OkHttpClient client = new OkHttpClient();
        if (ACTION_GET_ICE_REQUESTS.equals(action)) {
          getData(client);
        } else if (ACTION_VIEW_ICE_REQUEST.equals(action)) {
          String guid = intent.getStringExtra("guid");
          view(client, guid);
        } else if (ACTION_SEND_ICE_REQUEST.equals(action)) {
          String message = intent.getStringExtra("message");
          Horse horse = null;
          ActiveSession activeSession = null;
          if(intent.hasExtra("horse")) {
            horse = (Horse) intent.getSerializableExtra("horse");
          }
          if(intent.hasExtra("activeSession")) {
            activeSession = (ActiveSession) intent.getSerializableExtra("activeSession");
          }
          Location location = intent.getParcelableExtra("location");
          send(client, message, horse, location, activeSession);
        }
      } catch (IOException e) {
        // The logged exception stays in logcat; observers get only the fixed text.
        Log.e(TAG, e.getMessage(), e);
        IceRequestsSingletone.getInstance().notifyError("Couldn't contact server.");
      }
    }
  }

  private void getData(OkHttpClient client) throws IOException {
    PrefUtils.getUserID(this);

    Request.Builder requestBuilder = new Request.Builder();
    ClockitPreferences.addOkHeaders(this, requestBuilder);
    requestBuilder.url(Constants.API_V1_ROUTE + "/ICE");

    Response response = client.newCall(requestBuilder.build()).execute();

    if (response.isSuccessful()) {
      // The whole body is read into memory. It must be a JSON object whose iceRequests member is
      // an array of requests, with dates in the pattern set below.
      String jsonData = response.body().string();
      JsonObject json = new JsonParser().parse(jsonData).getAsJsonObject();

      GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
      Type type = new TypeToken<List<ICERequest>>() {
      }.getType();
      List<ICERequest> iceRequests = gsonBuilder.create().fromJson(json.get("iceRequests"), type);

      // The repository is filled before notifying, so observers that read it in response see the
      // new list.
      IceRequestsSingletone.getInstance().getIceRequestsRepository().set(iceRequests);
      IceRequestsSingletone.getInstance().notifyObservers();
    } else {
      // Non-2xx responses pass the HTTP reason phrase, not the body, to observers.
      IceRequestsSingletone.getInstance().notifyError(response.message());
    }
  }

  private void view(OkHttpClient client, String guid) throws IOException {
    Request.Builder requestBuilder = new Request.Builder();
    ClockitPreferences.addOkHeaders(this, requestBuilder);
    // The guid is appended as a path segment, so guid abc gives the API route followed by
    // /ICE/abc.
    requestBuilder.url(Constants.API_V1_ROUTE + "/ICE/" + guid);

    Response response = client.newCall(requestBuilder.build()).execute();

    if (response.isSuccessful()) {
      String jsonData = response.body().string();
      JsonObject json = new JsonParser().parse(jsonData).getAsJsonObject();

      GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
      ICERequest iceRequest = gsonBuilder.create().fromJson(json.get("iceRequest"), ICERequest.class);

      // Only the one fetched request is handed to the repository's edit, unlike the whole-list set
      // used by getData.
      IceRequestsSingletone.getInstance().getIceRequestsRepository().edit(iceRequest);
      IceRequestsSingletone.getInstance().notifyObservers();
    } else {
      IceRequestsSingletone.getInstance().notifyError(response.message());
    }
  }

  private void send(OkHttpClient client, String message, Horse horse, Location location, ActiveSession activeSession) throws IOException {
    Request.Builder requestBuilder = new Request.Builder();
    ClockitPreferences.addOkHeaders(this, requestBuilder);

    // The outgoing body is built from the arguments by ICERequest.create and serialized with a
    // plain Gson, without the date format used for reading.
    ICERequest iceRequest = ICERequest.create(message, horse, location, activeSession);

    Gson gson = new Gson();
    String jsonBody = gson.toJson(iceRequest).toString();
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), jsonBody);
    // The upload uses PUT on the same /ICE path that getData reads with GET.
    requestBuilder.put(body).url(Constants.API_V1_ROUTE + "/ICE");

    // enqueue returns at once and the callbacks run later on OkHttp's own thread, so
    // onHandleIntent can finish before the status is known.
    client.newCall(requestBuilder.build()).enqueue(new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        // A transport failure has no response code, so it is reported as 500 to keep a single
        // int-based contract for receivers.
        notifyICErequestStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
      }

      @Override
      public void onResponse(Response response) throws IOException {
        notifyICErequestStatus(response.code());
      }
    });
  }

  /**
   * Notifies clients about ice request status using broadcast
   *
   * @param status HTTP response code, or 500 when the request failed
   */
  private void notifyICErequestStatus(final int status) {
    final Intent intent = new Intent("FILTER_ICE_NOTIFICATION");
    intent.putExtra("response_code", status);
    this.sendBroadcast(intent);
    // The same Intent goes out system-wide and through LocalBroadcastManager, so receivers
    // registered either way for FILTER_ICE_NOTIFICATION get the response_code extra.
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
