/*
 * Runs a recording session as a started and bound service. The first onStartCommand builds the
 * SessionDataModel and the sensor managers around it. A bound client then fills in horse,
 * location, tag and protocol through SessionServiceBinder and calls start, which moves the service
 * to the foreground, creates the Session and the records list and starts each manager. Managers
 * call back through updateSession and updateViews, which store updates and broadcast a data
 * Bundle. Finish (upload), store locally (database row), discard or cancel ends the session,
 * cleaning up the managers and stopping the service.
 */
package com.belvavia.app.session.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belvavia.R;
import com.belvavia.app.session.NewSessionActivity_;
import com.belvavia.app.session.sensor.manager.AbstractSessionManager;
import com.belvavia.app.session.sensor.manager.AccelerometerManager;
import com.belvavia.app.session.sensor.manager.ActiveSessionManager;
import com.belvavia.app.session.sensor.manager.GpsManager;
import com.belvavia.app.session.sensor.manager.HeartrateManager;
import com.belvavia.app.session.sensor.manager.PersistableRecordsList;
import com.belvavia.app.session.sensor.manager.StopwatchManager;
import com.belvavia.app.session.sensor.manager.TrainingProtocolMananger;
import com.belvavia.app.session.sensor.manager.model.SessionDataModel;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.session.ActiveSession;
import com.belvavia.model.session.ActiveSessionUpdate;
import com.belvavia.model.session.Location;
import com.belvavia.model.session.Session;
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.model.trainingprotocol.TrainingProtocol;
import com.belvavia.provider.SessionColumns;
import com.belvavia.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EService;

@EService
public class SessionService extends Service implements GpsManager.GpsManagerCallbacks, HeartrateManager.HRManagerCallbacks {
    private static final String TAG = SessionService.class.getSimpleName();

    private ActiveSessionManager activeSessionManager;
    private final IBinder binder = new SessionServiceBinder();
    private Session session;
    /**
     * Created in start() and named after the start time; null before that, which is why
     * discardSession checks it.
     */
    private PersistableRecordsList records;

    SessionDataModel model;

    /**
     * Filled once in onStartCommand in a fixed order, and start and every ending path walk it in
     * that order; activeSessionManager is in the list too, so it gets start and cleanup like the
     * others.
     */
    List<AbstractSessionManager> managers = new ArrayList<>();

    @Override
    public void onCreate() {
        Log.d(TAG, "Service created");
        super.onCreate();
    }


    /**
     * Each method runs directly on the service; the getters and setters need model, which exists
     * only after onStartCommand has run.
     */
    public class SessionServiceBinder extends Binder {
        public void discardSession() {
            SessionService.this.discardSession();
        }

        /**
         * Returns the same model after finishing, so the caller can read the final statistics and
         * end time.
         */
        public SessionDataModel finishSession() {
            SessionService.this.finishSession();
            return model;
        }

        public SessionDataModel storeSessionLocally() {
            SessionService.this.storeSesionLocally();
            return model;
        }

        public Bundle getData() {
            return model.bundleData();
        }

        public Horse getHorse() {
            return model.getHorse();
        }

        public void setHorse(Horse horse) {
            model.setHorse(horse);
        }

        public WorkTypeTag getWorktype() {
            return model.getTag();
        }

        public void setTag(WorkTypeTag worktype) {
            model.setTag(worktype);
        }

        public Location getLocation() {
            return model.getLocation();
        }

        public void setLocation(Location location) {
            model.setLocation(location);
        }

        public android.location.Location getGPSLocation() {
            return model.getCurrent();
        }

        public TrainingProtocol getProtocol() {
            return model.getProtocol();
        }

        public void setProtocol(TrainingProtocol protocol) {
            model.setProtocol(protocol);
        }

        public void start() {
            SessionService.this.start();
        }

        public ActiveSession getActiveSession() {
            return activeSessionManager.getActiveSession();
        }

        public boolean isStarted() {
            return model.isStarted();
        }

        public void cancelSession() {
            SessionService.this.cancelSession();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service bound");
        return binder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.v(TAG, "On Start Command");

        // Only the first start command creates the model and the managers. A later one keeps them,
        // so no second set of managers runs on a model that the binder no longer serves.
        if (model != null) {
            return START_NOT_STICKY;
        }
        model = new SessionDataModel(PrefUtils.getActiveUser(this));

        Log.i(TAG, "paddock Session started");

        managers.add(new GpsManager(this, model, this));
        managers.add(new AccelerometerManager(this, model));
        managers.add(new HeartrateManager(this, model, this));
        managers.add(new TrainingProtocolMananger(this, model));
        managers.add(new StopwatchManager(this, model));
        activeSessionManager = new ActiveSessionManager(this, model);
        managers.add(activeSessionManager);
        return START_NOT_STICKY;
    }

    /**
     * Must follow onStartCommand and the binder calls that set horse, location and tag, because
     * the Session is built from those values here. The start time is reset, replacing the one set
     * when the model was built.
     */
    public void start() {
        displayForegroundNotification();
        model.setStartTime(System.currentTimeMillis());
        session = new Session(model.getStartTime(), model.getUser(), model.getHorse(), model.getLocation(), model.getTag());

        // The records name is the start time plus a suffix, e.g. start time 123456 gives
        // "123456-records".
        records=new PersistableRecordsList(this,model.getStartTime() +"-records");
        for (AbstractSessionManager manager : managers) {
            model.setStarted(true);
            manager.start();

        }
    }

    /**
     * Checks records because start may never have run, but activeSessionManager must exist, so
     * onStartCommand must have run. Records are discarded, not finalized, and nothing is uploaded.
     */
    public void discardSession() {
        activeSessionManager.stopSession();
        if(records!=null) {
            records.discard();
            records=null;
        }
        for (AbstractSessionManager manager : managers) {
            manager.cleanup();
        }
        this.stopSelf();
        Log.e(TAG, "Session discarded");

    }

    /**
     * Requires start() to have run, since session and records are created there. Pending updates
     * are posted before the active session is stopped, and records are finalized before the upload
     * service receives the Session.
     */
    public void finishSession() {
        Log.e(TAG, "Session stopped");

        long endTime = System.currentTimeMillis();
        session.setEndTime(endTime);
        model.setEndTime(endTime);
        activeSessionManager.postUpdates();
        activeSessionManager.stopSession();

        records.finalizeData();

        for (AbstractSessionManager manager : managers) {
            manager.cleanup();
        }
        UploadSessionDataService.startUploading(this, session);
        this.stopSelf();

    }

    /**
     * Same ending steps as finishSession, but instead of uploading it inserts a row with the
     * accelerometer file value read from preferences, the start time, location name, session JSON
     * and horse name; location and horse must therefore be set.
     */
    public void storeSesionLocally(){
        Log.e(TAG, "Session stopped");

        long endTime = System.currentTimeMillis();
        session.setEndTime(endTime);
        model.setEndTime(endTime);
        activeSessionManager.postUpdates();
        activeSessionManager.stopSession();

        records.finalizeData();

        for (AbstractSessionManager manager : managers) {
            manager.cleanup();
        }


        SharedPreferences preferences=getSharedPreferences("ClockitPreferences",MODE_PRIVATE);
        String accelerometreFile=preferences.getString("accelerometer file",null);

        SessionColumns.insert(this, accelerometreFile, session.getStartTime() + "", model.getLocation().getName(), session.toJSONObject().toString(), model.getHorse().getName());

        this.stopSelf();

    }

    /**
     * Only cleans up the managers; unlike discardSession it neither stops the active session nor
     * touches records.
     */
    private void cancelSession() {
        for (AbstractSessionManager manager : managers) {
            manager.cleanup();
        }
        this.stopSelf();
    }

    /**
     * Manager callback: the update goes to the active session manager and its record to the
     * records list, so start() must already have created that list.
     */
    @Override
    public void updateSession(ActiveSessionUpdate update) {
        Log.i(TAG, "Update session");

        activeSessionManager.addUpdate(update);
        records.add(update.record);

        notifySessionActivityData();
    }

    private void notifySessionActivitySessionValid() {
        Intent intent = new Intent("SessionActivitySessionValid");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void notifySessionActivityData() {

        Intent intent = new Intent("SessionActivityData");

        intent.putExtra("data", model.bundleData());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * From API 26 a notification needs a channel, so one is created with IMPORTANCE_NONE before
     * the builder is made.
     */
    public void displayForegroundNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("CLOCK_IT_FOREGROUND_NOTIFICATION", "PaddockChannel", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new Notification.Builder(this,notificationChannel.getId());


        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle("Paddock Trainer is running a session")
                .setSmallIcon(R.drawable.ic_launcher);

        Intent activityIntent = new Intent(this, NewSessionActivity_.class);
        // CLEAR_TOP and SINGLE_TOP make a tap bring back the existing session activity instead of
        // stacking a new one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, activityIntent, 0);
        builder.setContentIntent(intent);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps clear-all from dismissing the notification while the service runs in
        // the foreground.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(234595, notification);
    }

    @Override
    public void updateViews() {
        notifySessionActivityData();
    }
}
