/*
 * Screen for one running session, chosen by the activeSessionID extra and read from the shared
 * session repository. Once views are bound, it fills the header text and asks ActiveSessionService
 * to subscribe. A subscribe broadcast with an OK code stores the subscription ID and starts
 * SessionUpdatesService. Each update broadcast is parsed, and its last update plus the batch's
 * maximum speed go to the visible pager pages that implement ISessionDataCallback. Every finish,
 * including one triggered by the end broadcast, unsubscribes through the service.
 */
package com.belvavia.app.activesession;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.IRepository;
import com.belvavia.model.session.ActiveSession;
import com.belvavia.model.session.ActiveSessionUpdate;
import com.belvavia.model.session.ActiveSessionUpdates;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public class ActiveSessionDetailsActivity extends FragmentActivity {
    private static final String TAG = ActiveSessionDetailsActivity.class.getSimpleName();

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    /**
     * Filled from the launching intent before onCreate runs. It must name a session that exists in
     * the repository, because init, getItem and finish use the lookup result directly.
     */
    @Extra
    String activeSessionID;

    private String subscriptionId;

    @ViewById
    TextView textHorse;
    @ViewById
    TextView textRider;
    @ViewById
    TextView textLocation;
    @ViewById
    TextView textTrainingProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_session_detials);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

    }

    /**
     * Called from the generated subclass when setContentView binds the views. That happens inside
     * onCreate, before the pager is set up and before any receiver is registered.
     */
    @AfterViews
    void init() {
        IRepository<ActiveSession> repo = ActiveSessionSingletone.getInstance().getActiveSessionRepository();
        ActiveSession activeSession = repo.getByID(activeSessionID);

        if(activeSession.getHorse() != null)
            textHorse.setText(activeSession.getHorse().getName());
        if(activeSession.getRider() != null)
            textRider.setText(activeSession.getRider().getFullName());
        if(activeSession.getLocation() != null)
            textLocation.setText(activeSession.getLocation().getName());
        if(activeSession.getProtocol() != null)
            textTrainingProtocol.setText(activeSession.getProtocol().getName());

        // Needs a non-null horse, unlike the header fields above, which are each null-checked.
        ActiveSessionService.subscribe(this,activeSession.getHorse().getExternalId(),activeSession.getActiveSessionId());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void updateFragments(ActiveSessionUpdate update, double maxSpeed) {
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // FragmentPagerAdapter tags each page it adds as android:switcher:<pager view
            // id>:<position>, so this lookup finds the pages the adapter has already created.
            Fragment f = getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            // Pages that are not visible skip this update and only see data from a later
            // broadcast.
            if (f.isVisible() && f instanceof ISessionDataCallback)
                ((ISessionDataCallback)f).update(update, maxSpeed);
        }
    }

    @Receiver(actions = "ACTION_SUBSCRIBE", registerAt = Receiver.RegisterAt.OnResumeOnPause)
    void subscriptionReciver(Intent intent) {
        // A missing code extra defaults to HTTP 200, so only an explicit non-OK code stops the
        // updates from starting.
        int status = intent.getIntExtra("code", HttpURLConnection.HTTP_OK);
        if (status == HttpURLConnection.HTTP_OK) {
            subscriptionId = intent.getStringExtra("subscriptionId");
            startUpdates();
        }
    }

    @Receiver(actions = "com.clockiteq.ACTION_UPDATE_RECIVED", registerAt = Receiver.RegisterAt.OnResumeOnPause)
    void updatesReciver(Intent intent) {
        // The extra key contains spaces and must match exactly what the sender puts in.
        String payload = intent.getStringExtra("active session update");
        try {
            JSONObject json = new JSONObject(payload);
            ActiveSessionUpdates updates = new ActiveSessionUpdates(json);
            double maxSpeed = updates.calcMaxSpeed();
            ActiveSessionUpdate last = updates.getLast();
            // An empty batch yields no last update and changes nothing on screen.
            if (last != null) {
                updateFragments(last, maxSpeed);
            }
        } catch (JSONException e) {
            // A malformed payload is logged and dropped, and the pages keep their last data.
            Log.d(TAG, e.getMessage());
        }
    }

    @Receiver(actions = "com.clockiteq.ACTION_UPDATE_ENDED", registerAt = Receiver.RegisterAt.OnResumeOnPause)
    void updatesEnded(Intent intent) {
        Toast.makeText(this, "Session activity has Ended", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void finish() {
        IRepository<ActiveSession> repo = ActiveSessionSingletone.getInstance().getActiveSessionRepository();
        ActiveSession session = repo.getByID(activeSessionID);
        ActiveSessionService.unSubscribe(this, session.getHorse().getExternalId(), session.getActiveSessionId(), subscriptionId);
        super.finish();
    }

    private void startUpdates() {
        // The extras tell the generated service which session and which subscription it is
        // serving.
        Intent intent = SessionUpdatesService_.intent(this).get();
        intent.putExtra("activeSessionId", activeSessionID)
                .putExtra("subscriptionId", subscriptionId);

        startService(intent);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the data page, started from the session start time (epoch seconds, as
            // the server lists it). Position 1 is the map. Keep this in step with getCount and
            // getPageTitle.
            switch (position) {
                case 0:
                    IRepository<ActiveSession> repo = ActiveSessionSingletone.getInstance().getActiveSessionRepository();
                    ActiveSession session = repo.getByID(activeSessionID);
                    // getSessionStart must be non-null, because it is unboxed here.
                    long startTime = session.getSessionStart().longValue();

                    return ActiveSessionFragment.newInstance(startTime);
                case 1:
                    return ActiveLocationFragment.newInstance();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Two pages, matching the two cases in getItem and in getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are uppercased with the device's default locale.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return "Session data".toUpperCase(l);
                case 1:
                    return "Location".toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * Implemented by pager pages that want live data. It is called only for visible pages, on the
     * main thread, from the update receiver.
     */
    public interface ISessionDataCallback {
        void update(ActiveSessionUpdate update, double maxSpeed);
    }

}
