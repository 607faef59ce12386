/*
 * Runs the connections network calls off the main thread. Each static helper packs an action
 * string and its extras into an Intent and starts the service. IntentService then calls
 * onHandleIntent one Intent at a time on its worker thread, and onHandleIntent unpacks the extras
 * and calls the matching private method. Each method builds an OkHttp request with the headers
 * from ClockitPreferences and executes it synchronously. Results go through the shared
 * ConnectionsSingletone: fetched lists are stored there before notifyObservers, the connect,
 * respond and delete calls notify with their action string, and failed responses or IOExceptions
 * go to notifyError.
 */
package com.belvavia.app.connections;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.model.User;
import com.belvavia.model.connections.RiderConnection;
import com.belvavia.model.connections.TrainerConnection;
import com.belvavia.model.session.Location;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.net.URLEncoder;
import java.util.List;

public class ConnectionsService extends IntentService {

	/**
	 * These public action strings are also the argument given to notifyObservers when the matching
	 * request succeeds.
	 */
	public static final String ACTION_CONNECT_RIDER = "ACTION_CONNECT_RIDER";
	public static final String ACTION_CONNECT_COACH = "ACTION_CONNECT_COACH";
	public static final String ACTION_TRAINER_RESPONSE = "ACTION_TRAINER_RESPONSE";
	public static final String ACTION_RIDER_RESPONSE = "ACTION_RIDER_RESPONSE";
	public static final String ACTION_DELETE_TRAINER_CONNECTION = "ACTION_DELETE_TRAINER_CONNECTION";
	public static final String ACTION_DELETE_RIDER_CONNECTION = "ACTION_DELETE_RIDER_CONNECTION";

	/**
	 * These three are used only as Intent actions; their results are reported with the
	 * argument-less notifyObservers or, for adding a location, only on failure.
	 */
	private static final String ACTION_GET_CONNECTIONS = "ACTION_GET_CONNECTIONS";
	private static final String ACTION_ADD_CONECTION = "ACTION_ADD_CONECTION";
	private static final String ACTION_SEARCH = "ACTION_SEARCH";
	private static final String TAG = ConnectionsService.class.getSimpleName();

	/**
	 * Only queues the fetch for the user whose ID PrefUtils holds; the lists arrive later through
	 * ConnectionsSingletone, not as a return value.
	 */
	public static void get(Context context) {
		Intent intent = new Intent(context, ConnectionsService.class);
		intent.setAction(ACTION_GET_CONNECTIONS);
		context.startService(intent);
	}

	/**
	 * The location is stored under the key location, and onHandleIntent reads it back with
	 * getSerializableExtra, so the put and get keys must stay in step.
	 */
	public static void add(Context context, Location location) {
		Intent intent = new Intent(context, ConnectionsService.class);
		intent.setAction(ACTION_ADD_CONECTION);
		intent.putExtra("location", location);
		context.startService(intent);
	}

	/**
	 * Only queues the search; the matching users are later stored with
	 * ConnectionsSingletone.setQueryUsers.
	 */
	public static void search(Context context, String query) {
		Intent intent = new Intent(context, ConnectionsService.class);
		intent.setAction(ACTION_SEARCH);
		intent.putExtra("query", query);
		context.startService(intent);
	}

	/**
	 * The given user becomes the trainer side of the request, and the current user from PrefUtils
	 * becomes the trainee when the body is built.
	 */
	public static void connectCoach(Context context, User coach) {
		Intent intent = new Intent(context, ConnectionsService.class);
		intent.setAction(ACTION_CONNECT_COACH);
		intent.putExtra("user", coach);
		context.startService(intent);
	}

	/**
	 * Sends an offer in which the current user is the horse owner and the given user is the rider.
	 */
	public static void connectRider(Context context, User rider) {
		Intent intent = new Intent(context, ConnectionsService.class);
		intent.setAction(ACTION_CONNECT_RIDER);
		intent.putExtra("user", rider);
		context.startService(intent);
	}
	
	/**
	 * connectionGuid selects the trainer connection in the URL, and operation is forwarded
	 * unchecked in the JSON body.
	 */
	public static void trainerRespond(Context context, String connectionGuid, String operation) {
		Intent intent = new Intent(context, ConnectionsService.class);
		intent.setAction(ACTION_TRAINER_RESPONSE);
		intent.putExtra("connectionGuid", connectionGuid);
		intent.putExtra("operation", operation);
		context.startService(intent);
	}
	
	/**
	 * Same as trainerRespond, but addressed to the rider connection path.
	 */
	public static void riderRespond(Context context, String connectionGuid, String operation) {
		Intent intent = new Intent(context, ConnectionsService.class);
		intent.setAction(ACTION_RIDER_RESPONSE);
		intent.putExtra("connectionGuid", connectionGuid);
		intent.putExtra("operation", operation);
		context.startService(intent);
	}
	
	/**
	 * Issues an HTTP DELETE for the rider connection with this GUID.
	 */
	public static void deleteRiderConnection(Context context, String connectionGuid) {
		Intent intent = new Intent(context, ConnectionsService.class);
		intent.setAction(ACTION_DELETE_RIDER_CONNECTION);
		intent.putExtra("connectionGuid", connectionGuid);
		context.startService(intent);
	}
	
	public static void deleteTrainerConnection(Context context, String connectionGuid) {
		Intent intent = new Intent(context, ConnectionsService.class);
		intent.setAction(ACTION_DELETE_TRAINER_CONNECTION);
		intent.putExtra("connectionGuid", connectionGuid);
		context.startService(intent);
	}
	
	/**
	 * The string passed to IntentService only names its worker thread.
	 */
	public ConnectionsService() {
		super("LocationsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The framework may pass a null Intent here, and nothing is done then.
		if (intent != null) {
			final String action = intent.getAction();
			try {
				// A fresh client is made for each Intent, and each private method builds exactly
				// one call with it. An action matching no branch does nothing.
				OkHttpClient client = new OkHttpClient();
				if (ACTION_GET_CONNECTIONS.equals(action)) {
					getData(client);
				} else if (ACTION_ADD_CONECTION.equals(action)) {
					Location location = (Location) intent.getSerializableExtra("location");
					addData(client, location);
				} else if (ACTION_SEARCH.equals(action)) {
					String query = intent.getStringExtra("query");
					search(client, query);
				} else if (ACTION_CONNECT_RIDER.equals(action)) {
					User user = (User) intent.getSerializableExtra("user");
					connectRider(client, user);
				} else if (ACTION_CONNECT_COACH.equals(action)) {
					User user = (User) intent.getSerializableExtra("user");
					connectCoach(client, user);
				} else if (ACTION_TRAINER_RESPONSE.equals(action)) {
					String connectionGuid = intent.getStringExtra("connectionGuid");
					String operation = intent.getStringExtra("operation");
					trainerRespond(client, connectionGuid, operation);
				} else if (ACTION_RIDER_RESPONSE.equals(action)) {
					String connectionGuid = intent.getStringExtra("connectionGuid");
					String operation = intent.getStringExtra("operation");
					riderRespond(client, connectionGuid, operation);
				} else if (ACTION_DELETE_RIDER_CONNECTION.equals(action)) {
					String connectionGuid = intent.getStringExtra("connectionGuid");
					deleteRiderConnection(client, connectionGuid);
				} else if (ACTION_DELETE_TRAINER_CONNECTION.equals(action)) {
					String connectionGuid = intent.getStringExtra("connectionGuid");
					deleteTrainerConnection(client, connectionGuid);
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				ConnectionsSingletone.getInstance().notifyError("Couldn't contact server.");
			}
		}
	}

	/**
	 * Loads all eight connection lists in one GET to /users/{id}/allConnections and publishes them
	 * together.
	 */
	private void getData(OkHttpClient client) throws IOException {
		String userId = PrefUtils.getUserID(this);

		Request.Builder builder = new Request.Builder();
		ClockitPreferences.addOkHeaders(this, builder);
		builder.url(Constants.API_V1_ROUTE + "/users/" + userId + "/allConnections");
		Response response = client.newCall(builder.build()).execute();
		if (response.isSuccessful()) {
			JsonParser jsonParser = new JsonParser();
			// body().string() reads the whole body and closes it, so this path needs no separate
			// close.
			JsonObject jsonObject = jsonParser.parse(response.body().string()).getAsJsonObject();
			GsonBuilder gsonBuilder = new GsonBuilder();
			// Date fields inside the connection objects are parsed with this pattern; a value in
			// another format makes fromJson throw.
			gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
			Gson gson = gsonBuilder.create();
			// TypeToken keeps the generic List element type, which a plain List.class would lose,
			// so Gson builds RiderConnection and TrainerConnection objects rather than maps.
			Type riderConnectionType = new TypeToken<List<RiderConnection>>() {
			}.getType();
			Type trainerConnectionType = new TypeToken<List<TrainerConnection>>() {
			}.getType();
			// Four keys share the TrainerConnection shape and four share the RiderConnection
			// shape. A key missing from the response yields null, not an empty list.
			List<TrainerConnection> trainerConnections = gson.fromJson(jsonObject.get("trainerConnections"),
					trainerConnectionType);
			List<TrainerConnection> traineeConnections = gson.fromJson(jsonObject.get("traineeConnections"),
					trainerConnectionType);
			List<TrainerConnection> trainerOffers = gson.fromJson(jsonObject.get("trainerOffers"),
					trainerConnectionType);
			List<TrainerConnection> traineeRequests = gson.fromJson(jsonObject.get("traineeRequests"),
					trainerConnectionType);

			List<RiderConnection> riderConnections = gson.fromJson(jsonObject.get("riderConnections"),
					riderConnectionType);
			List<RiderConnection> ownerConnections = gson.fromJson(jsonObject.get("ownerConnections"),
					riderConnectionType);
			List<RiderConnection> ownerOffers = gson.fromJson(jsonObject.get("ownerOffers"), riderConnectionType);
			List<RiderConnection> riderRequests = gson.fromJson(jsonObject.get("riderRequests"), riderConnectionType);

			// All eight setters run before the single notifyObservers, so observers are notified
			// once, after every list has been replaced.
			ConnectionsSingletone.getInstance().setTrainerConnections(trainerConnections);
			ConnectionsSingletone.getInstance().setTraineeConnections(traineeConnections);
			ConnectionsSingletone.getInstance().setTrainerOffers(trainerOffers);
			ConnectionsSingletone.getInstance().setTraineeRequests(traineeRequests);
			ConnectionsSingletone.getInstance().setRiderConnections(riderConnections);
			ConnectionsSingletone.getInstance().setOwnerConnections(ownerConnections);
			ConnectionsSingletone.getInstance().setOwnerOffers(ownerOffers);
			ConnectionsSingletone.getInstance().setRiderRequests(riderRequests);
			ConnectionsSingletone.getInstance().notifyObservers();
		} else {
			// response.message() is the HTTP reason phrase, for example Not Found for a 404.
			ConnectionsSingletone.getInstance().notifyError(response.message());
		}
	}

	/**
	 * POSTs the location as JSON to /users/{id}/locations. Success is not notified, so callers
	 * hear only of failures.
	 */
	private void addData(OkHttpClient client, Location location) throws IOException {
		String userId = PrefUtils.getUserID(this);

		Request.Builder builder = new Request.Builder();
		ClockitPreferences.addOkHeaders(this, builder);
		builder.url(Constants.API_V1_ROUTE + "/users/" + userId + "/locations").post(
				RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), new Gson().toJson(location)));
		Response response = client.newCall(builder.build()).execute();
		// The body is never read, so it is closed at once to release the connection, before the
		// status check.
		response.body().close();
		if (!response.isSuccessful()) {
			ConnectionsSingletone.getInstance().notifyError(response.message());
		}
	}

	private void search(OkHttpClient client, String query) throws IOException {
		// The query is user input, so it is encoded before going into the URL
		String encodedQuery = query != null ? URLEncoder.encode(query, "UTF-8") : query;
		Request.Builder builder = new Request.Builder();
		ClockitPreferences.addOkHeaders(this, builder);
		// The paging values are fixed, so one request returns at most 1000 users, starting at the
		// first. For example, the query horse club is sent as criteria=horse+club.
		builder.url(Constants.API_V1_ROUTE + "/users/search?criteria=" + encodedQuery
				+ "&firstResult=0&maxResults=1000");
		Response response = client.newCall(builder.build()).execute();
		if (response.isSuccessful()) {
			String responseString = response.body().string();
			JsonParser jsonParser = new JsonParser();
			// The users come from the users key of the response object, read with a default Gson,
			// so no date pattern applies here.
			JsonObject jsonObject = jsonParser.parse(responseString).getAsJsonObject();
			Type userType = new TypeToken<List<User>>() {
			}.getType();
			List<User> queryUsers = new Gson().fromJson(jsonObject.get("users"), userType);
			// Replaces the previous search result and uses the same argument-less notifyObservers
			// as getData.
			ConnectionsSingletone.getInstance().setQueryUsers(queryUsers);
			ConnectionsSingletone.getInstance().notifyObservers();
		} else {
			ConnectionsSingletone.getInstance().notifyError(response.message());
		}
	}

	private void connectRider(OkHttpClient client, User rider) throws IOException {
		Gson gson = new Gson();
		JsonParser jsonParser = new JsonParser();
		JsonObject jsonBody = new JsonObject();
		// The body pairs the current user from PrefUtils, as horseOwner, with the chosen rider,
		// and Gson serializes both objects whole.
		jsonBody.add("horseOwner", gson.toJsonTree(PrefUtils.getActiveUser(this)));
		jsonBody.add("rider", gson.toJsonTree(rider));

		Request.Builder builder = new Request.Builder();
		ClockitPreferences.addOkHeaders(this, builder);
		builder.url(Constants.API_V1_ROUTE + "/user/RiderConnections/Offer")
				.post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), jsonBody.toString()));
		Response response = client.newCall(builder.build()).execute();
		if (response.isSuccessful()) {
			ConnectionsSingletone.getInstance().notifyObservers(ACTION_CONNECT_RIDER);
		} else {
			ConnectionsSingletone.getInstance().notifyError(response.message());
		}
	}

	private void connectCoach(OkHttpClient client, User coach) throws IOException {
		Gson gson = new Gson();
		JsonParser jsonParser = new JsonParser();
		JsonObject jsonBody = new JsonObject();
		// The roles are reversed from connectRider: the current user is the trainee, the chosen
		// coach is the trainer, and the call goes to the Request endpoint rather than Offer.
		jsonBody.add("trainee", gson.toJsonTree(PrefUtils.getActiveUser(this)));
		jsonBody.add("trainer", gson.toJsonTree(coach));

		Request.Builder builder = new Request.Builder();
		ClockitPreferences.addOkHeaders(this, builder);
		builder.url(Constants.API_V1_ROUTE + "/user/TrainerConnections/Request")
				.post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), jsonBody.toString()));
		Response response = client.newCall(builder.build()).execute();
		if (response.isSuccessful()) {
			ConnectionsSingletone.getInstance().notifyObservers(ACTION_CONNECT_COACH);
		} else {
			ConnectionsSingletone.getInstance().notifyError(response.message());
		}
	}
	
	private void trainerRespond(OkHttpClient client, String connectionGuid, String operation) throws IOException {
		Gson gson = new Gson();
		JsonObject jsonBody = new JsonObject();
		// The body is just an operation property; a null operation is stored by addProperty as a
		// JSON null.
		jsonBody.addProperty("operation", operation);
		
		Request.Builder builder = new Request.Builder();
		ClockitPreferences.addOkHeaders(this, builder);
		// The GUID is appended without encoding, so it must hold only URL-safe characters.
		builder.url(Constants.API_V1_ROUTE + "/user/TrainerConnections/" + connectionGuid)
				.post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), jsonBody.toString()));
		Response response = client.newCall(builder.build()).execute();
		if (response.isSuccessful()) {
			ConnectionsSingletone.getInstance().notifyObservers(ACTION_TRAINER_RESPONSE);
		} else {
			ConnectionsSingletone.getInstance().notifyError(response.message());
		}
	}
	
	private void riderRespond(OkHttpClient client, String connectionGuid, String operation) throws IOException {
		Gson gson = new Gson();
		JsonObject jsonBody = new JsonObject();
		jsonBody.addProperty("operation", operation);
		
		Request.Builder builder = new Request.Builder();
		ClockitPreferences.addOkHeaders(this, builder);
		// Same request shape as trainerRespond, sent to the rider connection path.
		builder.url(Constants.API_V1_ROUTE + "/user/RiderConnections/" + connectionGuid)
				.post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), jsonBody.toString()));
		Response response = client.newCall(builder.build()).execute();
		if (response.isSuccessful()) {
			ConnectionsSingletone.getInstance().notifyObservers(ACTION_RIDER_RESPONSE);
		} else {
			ConnectionsSingletone.getInstance().notifyError(response.message());
		}
	}
	
	private void deleteRiderConnection(OkHttpClient client, String connectionGuid) throws IOException {
		Request.Builder builder = new Request.Builder();
		ClockitPreferences.addOkHeaders(this, builder);
		// delete() with no argument sends a DELETE with an empty body.
		builder.url(Constants.API_V1_ROUTE + "/user/RiderConnections/" + connectionGuid).delete();
		Response response = client.newCall(builder.build()).execute();
		// Closed unread, as in addData, so the connection is released whatever the status.
		response.body().close();
		if (response.isSuccessful()) {
			ConnectionsSingletone.getInstance().notifyObservers(ACTION_DELETE_RIDER_CONNECTION);
		} else {
			ConnectionsSingletone.getInstance().notifyError(response.message());
		}
	}
	
	private void deleteTrainerConnection(OkHttpClient client, String connectionGuid) throws IOException {
		Request.Builder builder = new Request.Builder();
		ClockitPreferences.addOkHeaders(this, builder);
		// Mirror of deleteRiderConnection for the TrainerConnections path.
		builder.url(Constants.API_V1_ROUTE + "/user/TrainerConnections/" + connectionGuid).delete();
		Response response = client.newCall(builder.build()).execute();
		response.body().close();
		if (response.isSuccessful()) {
			ConnectionsSingletone.getInstance().notifyObservers(ACTION_DELETE_TRAINER_CONNECTION);
		} else {
			ConnectionsSingletone.getInstance().notifyError(response.message());
		}
	}
}
