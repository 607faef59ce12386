/*
 * Hosts a running training session: a two-page pager shows location and live session data, while
 * header text views show the horse, location, work type and protocol read from the bound session
 * service. Data reaches the pages by two paths: onServiceConnected pushes the service's current
 * data once, and a local broadcast receiver registered in onResume pushes sensor bundles and timer
 * ticks as they arrive; both go through updateFragments to each visible page that implements
 * ISessionDataCallback. onResume and onPause pair up the receiver registration and the service
 * binding, and the actions that touch the session check sessionService for null first. Ending,
 * storing or discarding the session goes through dialogs that call the service and then finish the
 * activity.
 */
package com.belvavia.app.session;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.session.sensor.manager.model.SessionDataModel;
import com.belvavia.app.session.service.SessionService;
import com.belvavia.app.session.service.SessionService_;
import com.belvavia.utils.ICEUtils;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class NewSessionActivity extends FragmentActivity {

    private static final String TAG = NewSessionActivity.class.getSimpleName();
    /**
     * Built in onCreate over the framework FragmentManager, the same manager updateFragments
     * searches; its page count bounds that search.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    @ViewById
    TextView textHorse;
    @ViewById
    TextView textLocation;
    @ViewById
    TextView textTrainingProtocol;
    @ViewById
    TextView textWorktype;

    /**
     * Binder for the session service; set in onServiceConnected and cleared on disconnect or in
     * onPause, so callers must check it for null.
     */
    private SessionService.SessionServiceBinder sessionService;

    /**
     * Set when onResume binds, so onPause unbinds even before the connection arrives.
     */
    private boolean bound;

    /**
     * Receives the binder after bindService in onResume; fills the header from it and pushes the
     * service's current data bundle to the pages so they show values before the next broadcast
     * arrives.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "OnServiceConnected");
            sessionService = (SessionService.SessionServiceBinder) iBinder;
            updateFragments(sessionService.getData());
            textHorse.setText(sessionService.getHorse().getName());
            textLocation.setText(sessionService.getLocation().getName());
            textWorktype.setText(sessionService.getWorktype().getTagName());

            // Only the protocol is checked for null; when the service has none, the protocol label
            // is left as the layout set it.
            if (sessionService.getProtocol() != null) {
                textTrainingProtocol.setText(sessionService.getProtocol().getName());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this when the connection is lost, not on unbindService, which is
            // why onPause also clears sessionService.
            sessionService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_session);

        // create the fragments pager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup intent filters, register this activity to the broadcast receiver.
        IntentFilter intentFilter = new IntentFilter();
        // Registered here and unregistered in onPause, so pages get updates only while the
        // activity is in the foreground; these five actions must match the branches in the
        // receiver.
        intentFilter.addAction("SessionActivityData");
        intentFilter.addAction("SessionActivitySplitTimes");
        intentFilter.addAction("SessionActivitySessionValid");
        intentFilter.addAction("FILTER_TIMER_UPDATE");
        intentFilter.addAction("FILTER_ICE_NOTIFICATION");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        // Create the binding with the session service.
        if (isSessionServiceRunning()) {
            Log.d(TAG, "Service is running");
            // Binding only when the service already runs keeps BIND_AUTO_CREATE from creating a
            // new session service; if it is not running, sessionService stays null and the header
            // is never filled.
            Intent intentService = new Intent(this, SessionService_.class);
            bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (bound) {
            unbindService(mConnection);
            bound = false;
            // Cleared here because onServiceDisconnected is not called on an explicit unbind;
            // without this the dialogs would keep using a binder that is no longer connected.
            sessionService = null;
        }
    }

    /**
     * Routes the local broadcasts registered in onResume; the split-time and session-valid actions
     * are accepted but their payload is not used.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver received");

            if ("SessionActivityData".equals(action)) {

                // The whole "data" bundle is forwarded unchanged; pages read keys such as speed,
                // distance and heartrate from it.
                Bundle b = intent.getBundleExtra("data");
                updateFragments(b);

            } else if ("SessionActivitySplitTimes".equals(action)) {

            } else if ("SessionActivitySessionValid".equals(action)) {

            } else if ("FILTER_TIMER_UPDATE".equals(action)) {
                // Timer ticks are rewrapped in a bundle holding only "elapsed", the key
                // NewSessionFragment.update checks to tell a tick from sensor data; a missing
                // extra gives 0.
                long elapsedTime = intent.getLongExtra("elapsed",0);
                Bundle b = new Bundle();
                b.putLong("elapsed", elapsedTime);
                updateFragments(b);
            } else if ("FILTER_ICE_NOTIFICATION".equals(action)) {
                // A missing response code reads as 0, which is not HTTP_OK (200), so it shows the
                // failure toast.
                int code = intent.getIntExtra("response_code", 0);
                if (code == HttpURLConnection.HTTP_OK) {
                    Toast.makeText(NewSessionActivity.this, "ICE request sent", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(NewSessionActivity.this, "Failed sending ICE request", Toast.LENGTH_LONG).show();
                }
            }
        }
    };


    /**
     * Called from the activity the update the views from the fragments inside this activity
     * @param b message.
     */
    private void updateFragments(Bundle b) {
        // Finds pages by the tag FragmentPagerAdapter gives an attached page,
        // "android:switcher:<pager id>:<item id>"; with the default item id equal to the position,
        // i of 0 and 1 covers both pages. Pages not yet created, not visible or not implementing
        // the callback are skipped, so an update sent before a page exists is dropped rather than
        // queued.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            Fragment fragment = NewSessionActivity.this.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            if (fragment != null && fragment.isVisible() && fragment instanceof ISessionDataCallback) {
                ((ISessionDataCallback) fragment).update(b);
            }
        }
    }

    @Click
    void btnEndSession() {

        // Item order fixes the indexes the switch below handles: 0 upload, 1 store locally, 2
        // discard.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new CharSequence[]
                        {"Upload", "Store Session Locally", "Discard"}, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:
                                Log.d(TAG, "Finishing session...");
                                // If the service is not bound, the activity still finishes, but no
                                // summary screen opens and the service is not told to finish the
                                // session.
                                if (sessionService != null) {
                                    SessionDataModel session = sessionService.finishSession();
                                    SessionSummaryActivity_.intent(NewSessionActivity.this).session(session).start();
                                }
                                finish();
                                break;
                            case 1:
                                // Same flow as upload, except the service stores the session
                                // locally; the returned model goes to the summary screen.
                                if (sessionService != null) {
                                    SessionDataModel session = sessionService.storeSessionLocally();
                                    SessionSummaryActivity_.intent(NewSessionActivity.this).session(session).start();
                                }
                                finish();
                                break;
                            case 2:
                                // Discard asks for confirmation first; the activity stays open
                                // until the user answers yes.
                                showDiscardDialog();
                                break;
                        }
                    }
                }

        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_session, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up button and the stop action both go through the discard confirmation, so answering
        // no keeps the session screen open.
        if (id == android.R.id.home) {
            showDiscardDialog();
            return true;
        } else if (id == R.id.action_stop_session) {
            showDiscardDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scans every running service for the SessionService_ class name, the same class onResume
     * binds to.
     */
    private boolean isSessionServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SessionService_.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        Log.d(TAG, "Session service not running");
        return false;
    }

    /**
     * Implemented by pages that take session updates; the bundle holds either only "elapsed" in
     * milliseconds or a sensor data set.
     */
    public interface ISessionDataCallback {
        public void update(Bundle message);
    }

    /**
     * Fixed two-page adapter: position 0 is the location page, position 1 the session data page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return LocationFragment.newInstance();
                case 1:
                    return NewSessionFragment.newInstance();
            }
            // getCount returns 2, so the pager never asks for another position.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale so casing follows the device language
            // rules.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return "Location".toUpperCase(l);
                case 1:
                    return "Session data".toUpperCase(l);
            }
            return null;
        }
    }

    @Click(R.id.buttonIce)
    void setupIceButton() {
        // The service may not be bound yet.
        if (sessionService == null) {
            return;
        }
        // Passes the horse, the current GPS location and the active session from the service to
        // the confirmation dialog.
        ICEUtils.showICEConfirmationDialog(this, this.sessionService.getHorse(), sessionService.getGPSLocation(), sessionService.getActiveSession());
    }

    private void showDiscardDialog() {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to discard current session?")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no binding the service is not told to discard, but the activity
                        // still closes.
                        if (sessionService != null) {
                            sessionService.discardSession();
                        }
                        finish();
                    }
                }).create().show();
    }
}
