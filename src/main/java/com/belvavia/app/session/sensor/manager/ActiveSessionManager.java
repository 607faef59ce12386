/*
 * Mirrors a live riding session on the server through asynchronous OkHttp calls. start builds an
 * ActiveSession from the model's horse, user, location and start time, creates an empty update
 * batch and POSTs the session. addUpdate collects updates and flushes them whenever the batch
 * reaches UPDATES_CACHE_SIZE; postUpdates also flushes on demand, and stopSession sends a DELETE.
 * start must run before the other calls, because activeSession and updates are null until then.
 * Responses are only logged and the batch is never retried.
 */
package com.belvavia.app.session.sensor.manager;

import android.content.Context;
import android.util.Log;

import com.belvavia.app.session.sensor.manager.model.SessionDataModel;
import com.belvavia.model.session.ActiveSession;
import com.belvavia.model.session.ActiveSessionUpdate;
import com.belvavia.model.session.ActiveSessionUpdates;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.constants.Constants;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONException;

/**
 * Keeps track of the Active Session and pushes updates to the server
 */
public class ActiveSessionManager extends AbstractSessionManager {

    protected static final String TAG = ActiveSessionManager.class.getSimpleName();
    
    /**
     * Batch size that triggers a flush: the fifth queued update sends all five.
     */
    private static final int UPDATES_CACHE_SIZE = 5;
    
    private ActiveSession activeSession;
    
    private Context context;
    
    private SessionDataModel model;
    
    private OkHttpClient client;
    
    private ActiveSessionUpdates updates;
    
    public ActiveSessionManager(Context context, SessionDataModel model) {
        this.context = context;
        this.model = model;
        client = new OkHttpClient();
    }
    
    @Override
    public void start() {
        // The long start time is wrapped in a BigDecimal for the session's JSON form.
        activeSession = new ActiveSession(model.getHorse(), model.getUser(), model.getLocation(), new BigDecimal(model.getStartTime()));

        // Each call to start gives the batch a new random UUID string.
        updates = new ActiveSessionUpdates(UUID.randomUUID().toString());
        
        startSession();
    }

    public void stopSession() {
        // HTTP DELETE stop session
        Request.Builder requestBuilder = new Request.Builder();
        ClockitPreferences.addOkHeaders(context, requestBuilder);
        // Same path as the start POST plus the active session id; the HTTP method alone
        // distinguishes stop (DELETE) from posting updates (POST).
        requestBuilder.url(Constants.API_V1_ROUTE + "/users/" + model.getUser().getId() + "/horses/" + model.getHorse().getExternalId() + "/activeSessions/" + activeSession.getActiveSessionId());
        requestBuilder.delete();
        
        Request request = requestBuilder.build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                Log.d(TAG, response.message());
                // Closing the body releases the connection; the status is not checked, so a server
                // error is only visible in the log message.
                response.body().close();
            }
            
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, e.getMessage());
            }
        });
    }
    
    private void startSession() {
        // Http POST start session
        Request.Builder requestBuilder = new Request.Builder();
        ClockitPreferences.addOkHeaders(context, requestBuilder);
        requestBuilder.url(Constants.API_V1_ROUTE + "/users/" + model.getUser().getId() + "/horses/" + model.getHorse().getExternalId() + "/activeSessions");
        try {
            // The JSON is serialized when the request is built, so later changes to activeSession
            // are not sent.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), activeSession.toJSONObject().toString().getBytes());
            requestBuilder.post(body);
        }
        catch (JSONException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        
        Request request = requestBuilder.build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                Log.d(TAG, response.message());
                response.body().close();
            }
            
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, e.getMessage());
            }
        });
    }
    
    public ActiveSession getActiveSession() {
        return activeSession;
    }

    public void addUpdate(ActiveSessionUpdate update) {
        // The size is read inside the lock but compared outside it. Sizes 1 to 4 only log, and
        // size 5 flushes, after which the next add counts from 1 again.
        int updateCount = 0;
        synchronized (updates) {
            updates.add(update);
            updateCount = updates.size();
        }
        
        // Equality is tested, not greater-or-equal, so if another thread adds before this flush
        // runs, the flush sends more than five updates.
        if (updateCount == UPDATES_CACHE_SIZE) {
            Log.v(TAG, "Sending updates to server");
            postUpdates();
        }
        
        // The logged count is the size after this add and before any flush clears it.
        Log.i(TAG, "Size: " + updateCount);
    }

    public void postUpdates() {
        // The lock is held while serializing, enqueueing and clearing, so no update can be added
        // between being sent and being cleared.
        synchronized (updates) {
            // Http POST updates
            Request.Builder requestBuilder = new Request.Builder();
            ClockitPreferences.addOkHeaders(context, requestBuilder);
            requestBuilder.url(Constants.API_V1_ROUTE + "/users/" + model.getUser().getId() + "/horses/" + model.getHorse().getExternalId() + "/activeSessions/" + activeSession.getActiveSessionId());
            try {
                // The body bytes are taken here, so clearing the batch afterwards does not change
                // what is sent.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), updates.toJSONObject().toString().getBytes());
                requestBuilder.post(body);
            }
            catch (JSONException e) {
                Log.d(TAG, e.getMessage(), e);
            }
            
            Request request = requestBuilder.build();
            
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Response response) throws IOException {
                    Log.d(TAG, response.message());
                    response.body().close();
                }
                
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            });
            
            // The batch is cleared as soon as the call is queued, whatever the outcome; a failed
            // request loses those updates.
            updates.clear();
        }
    }

    @Override
    public void cleanup() {
    }
}
