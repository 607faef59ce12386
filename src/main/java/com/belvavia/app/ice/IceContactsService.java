/*
 * Runs ICE contact network operations on an IntentService worker thread, one queued intent at a
 * time. The static helpers pack an action and its extras into an intent, and onHandleIntent
 * dispatches on the action to a synchronous OkHttp call. Results go into IceContactsSingletone,
 * followed by a notification to its observers: a plain one for fetched data, or one carrying an
 * action name for offers, responses and deletes. HTTP failures report the response message through
 * notifyError, and any IOException becomes a generic "Couldn't contact server." error.
 */
package com.belvavia.app.ice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvavia.app.main.IceConnection;
import com.belvavia.model.User;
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

public class IceContactsService extends IntentService {

	/**
	 * These action strings select the branch in onHandleIntent; an intent with any other action
	 * does nothing.
	 */
	public static final String ACTION_SEARCH_USERS = "ACTION_SEARCH_USERS";
	public static final String TAG = IceContactsService.class.getSimpleName();
	public static final String ACTION_GET_ICE_CONTACTS = "ACTION_GET_ICE_CONTACTS";
	public static final String ACTION_OFFER_CONNECTION = "ACTION_OFFER_CONNECTION";
	public static final String ACTION_OFFER_RESPONSE = "ACTION_OFFER_RESPONSE";
	public static final String ACTION_DELETE = "ACTION_DELETE";

	public IceContactsService() {
		super("IceContactsService");
	}

	public static void get(Context context) {
		Intent intent = new Intent(context, IceContactsService.class);
		intent.setAction(ACTION_GET_ICE_CONTACTS);
		context.startService(intent);
	}

	public static void search(Context context,String query) {
		Intent intent = new Intent(context, IceContactsService.class);
		intent.setAction(ACTION_SEARCH_USERS);
		intent.putExtra("query", query);
		context.startService(intent);
	}

	public static void offer(Context context, User user) {
		Intent intent = new Intent(context, IceContactsService.class);
		intent.setAction(ACTION_OFFER_CONNECTION);
		// The User travels as a Serializable extra and is cast back in onHandleIntent.
		intent.putExtra("user", user);
		context.startService(intent);
	}
	public static void offerResponse(Context context, String id, String action) {
		Intent intent = new Intent(context, IceContactsService.class);
		intent.setAction(ACTION_OFFER_RESPONSE);
		// The caller's action argument is sent to the server as the "operation" field.
		intent.putExtra("operation", action);
		intent.putExtra("guid", id);
		context.startService(intent);
	}

	public static void delete(Context context, String id) {
		Intent intent = new Intent(context, IceContactsService.class);
		intent.setAction(ACTION_DELETE);
		intent.putExtra("guid", id);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			OkHttpClient client;
			try {
				// Each intent gets a new client.
				client = new OkHttpClient();
				if (ACTION_GET_ICE_CONTACTS.equals(action)) {
					getData(client);
				} else if (ACTION_SEARCH_USERS.equals(action)) {
					search(client, intent.getStringExtra("query"));
				} else if (ACTION_OFFER_CONNECTION.equals(action)) {
					offer(client, (User) intent.getSerializableExtra("user"));
				} else if (ACTION_OFFER_RESPONSE.equals(action)) {
					offerRespond(client, intent.getStringExtra("guid"), intent.getStringExtra("operation"));
				} else if (ACTION_DELETE.equals(action)) {
					delete(client, intent.getStringExtra("guid"));
				}
			} catch (IOException e) {
				// Catches I/O failures from the request or from URL encoding; parsing or other
				// runtime errors are not caught here.
				Log.e(TAG, e.getMessage(), e);
				IceContactsSingletone.getInstance().notifyError("Couldn't contact server.");
			}
		}
	}

	/**
	 * Fetches all three lists in one GET for the stored user id and replaces them together before
	 * sending a single notification, so observers never see a partial update.
	 */
	private void getData(OkHttpClient client) throws IOException  {
		Request.Builder reqBuilder = new Request.Builder();
		String id = PrefUtils.getUserID(IceContactsService.this);

		ClockitPreferences.addOkHeaders(IceContactsService.this, reqBuilder);
		reqBuilder.url(Constants.API_V1_ROUTE + "/users/" + id + "/allEmergencyContacts");
		Request request = reqBuilder.build();

		Response response = client.newCall(request).execute();
		if (response.isSuccessful()) {
			// Reading the body as a string consumes it; the failure branch closes the body
			// explicitly instead.
			String responseString = response.body().string();
			JsonParser parser = new JsonParser();
			final JsonObject responseJSON = parser.parse(responseString).getAsJsonObject();
			
			final GsonBuilder gsonBuilder = new GsonBuilder();
			// Date fields in the returned connections are parsed with this pattern.
			gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
			final Gson gson = gsonBuilder.create();
			// The TypeToken preserves the List<IceConnection> element type for Gson; a key missing
			// from the response yields a null list, which the adapter skips.
			Type type = new TypeToken<List<IceConnection>>() {}.getType();
			List<IceConnection> emergencyContacts = gson.fromJson(responseJSON.get("emergencyContacts"), type);
			List<IceConnection> sentOffers = gson.fromJson(responseJSON.get("sentOffers"), type);
			List<IceConnection> receivedOffers = gson.fromJson(responseJSON.get("receivedOffers"), type);

			IceContactsSingletone.getInstance().setEmergencyContacts(emergencyContacts);
			IceContactsSingletone.getInstance().setSentOffers(sentOffers);
			IceContactsSingletone.getInstance().setReceivedOffers(receivedOffers);
			IceContactsSingletone.getInstance().notifyObservers();
		} else {
			response.body().close();
			IceContactsSingletone.getInstance().notifyError(response.message());
		}
	}

	private void offer(OkHttpClient client, User userToOffer) throws IOException  {

		Gson gson = new Gson();
		JsonObject postData = new JsonObject();
		// The request body pairs the active user with the chosen user under "user" and
		// "emergencyContact".
		postData.add("user", gson.toJsonTree(PrefUtils.getActiveUser(this)));
		postData.add("emergencyContact",gson.toJsonTree(userToOffer));

		Request.Builder reqBuilder = new Request.Builder();
		ClockitPreferences.addOkHeaders(IceContactsService.this, reqBuilder);
		reqBuilder.url(Constants.API_V1_ROUTE + "/user/EmergencyContacts/Offer").post(
				RequestBody.create(
						MediaType.parse("application/json; charset=UTF-8"),
						postData.toString()));
		Request request = reqBuilder.build();

		Response response = client.newCall(request).execute();
		// Only the status and headers are needed, so the body is closed right away.
		response.body().close();
		if (response.isSuccessful()) {
			// The action name lets observers tell a completed offer apart from a data refresh;
			// RequestICEConnectionActivity uses it to show a toast and close.
			IceContactsSingletone.getInstance().notifyObservers(ACTION_OFFER_CONNECTION);
		}else{
			// A server-supplied X-ClockitMessage header takes priority over the HTTP status
			// message.
			String message = response.header("X-ClockitMessage", null);
			if (message != null) {
				IceContactsSingletone.getInstance().notifyError(response.header("X-ClockitMessage"));
			} else {
				IceContactsSingletone.getInstance().notifyError(response.message());
			}
		}
	}

	private void search(OkHttpClient client, String query) throws IOException {

		Request.Builder reqBuilder = new Request.Builder();

		ClockitPreferences.addOkHeaders(IceContactsService.this, reqBuilder);
		// the query is user input, so it is encoded before it goes into the URL
		String criteria = query == null ? null : URLEncoder.encode(query, "UTF-8");
		// Asks for one page of up to 1000 results starting at 0.
		reqBuilder.url(Constants.API_V1_ROUTE + "/users/search?criteria=" + criteria + "&firstResult=0&maxResults=1000");
		Request request = reqBuilder.build();

		Response response = client.newCall(request).execute();
		if (response.isSuccessful()) {
			String responseString = response.body().string();
			JsonParser parser = new JsonParser();
			final JsonObject responseJSON = parser.parse(responseString).getAsJsonObject();
			Type type = new TypeToken<List<User>>() {}.getType();
			Gson gson = new Gson();
			List<User> usersList = gson.fromJson(
					responseJSON.get("users"), type);

			// The results replace any previous query list; a missing "users" key stores null.
			IceContactsSingletone.getInstance().setQueryUsers(usersList);
			IceContactsSingletone.getInstance().notifyObservers();
		} else {
			response.body().close();
			IceContactsSingletone.getInstance().notifyError(response.message());
		}
	}

	/**
	 * Posts the operation string to the offer identified by guid.
	 */
	private void offerRespond(OkHttpClient client, String guid, String operation) throws IOException {
		JsonObject postData = new JsonObject();
		postData.addProperty("operation", operation);

		Request.Builder reqBuilder = new Request.Builder();
		ClockitPreferences.addOkHeaders(IceContactsService.this, reqBuilder);
		reqBuilder.url(Constants.API_V1_ROUTE + "/user/EmergencyContacts/" + guid).post(
				RequestBody.create(
						MediaType.parse("application/json; charset=UTF-8"),
						postData.toString()));
		Request request = reqBuilder.build();

		Response response = client.newCall(request).execute();
		response.body().close();
		if (response.isSuccessful()) {
			IceContactsSingletone.getInstance().notifyObservers(ACTION_OFFER_RESPONSE);
		} else {
			IceContactsSingletone.getInstance().notifyError(response.message());
		}
	}

	private void delete(OkHttpClient client, String guid) throws IOException {
		Request.Builder reqBuilder = new Request.Builder();

		ClockitPreferences.addOkHeaders(IceContactsService.this, reqBuilder);
		// Sends DELETE with no body, and on success notifies with the same action name as an offer
		// response.
		reqBuilder.url(Constants.API_V1_ROUTE + "/user/EmergencyContacts/" + guid)
				.delete();
		Request request = reqBuilder.build();

		Response response = client.newCall(request).execute();
		response.body().close();
		if (response.isSuccessful()) {
			IceContactsSingletone.getInstance().notifyObservers(ACTION_OFFER_RESPONSE);
		} else {
			IceContactsSingletone.getInstance().notifyError(response.message());
		}
	}
}
