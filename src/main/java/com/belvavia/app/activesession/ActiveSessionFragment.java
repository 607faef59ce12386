/*
 * Shows the live figures of one session (heart rate, current and maximum speed, elapsed time,
 * distance and altitude) in the active user's chosen units. Elapsed time arrives as
 * "FILTER_TTS_TIMER_UPDATE" broadcasts carrying milliseconds under "elapsed", which timerReciver
 * turns into seconds and formats as minutes and seconds. All other figures arrive through update,
 * the activity's data callback. Between onResume and onPause a StopwatchHandler runs, started from
 * the session start passed in the arguments, and the unit labels are refreshed from the user's
 * settings each time the fragment resumes.
 */
package com.belvavia.app.activesession;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.app.session.sensor.manager.model.Heartrate;
import com.belvavia.app.session.sensor.stopwatch.Stopwatch;
import com.belvavia.app.session.sensor.stopwatch.StopwatchHandler;
import com.belvavia.model.User;
import com.belvavia.model.session.ActiveSessionUpdate;
import com.belvavia.utils.PrefUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment showing data about a session.
 */
@EFragment
public class ActiveSessionFragment extends Fragment implements ActiveSessionDetailsActivity.ISessionDataCallback {
    private static final String TAG = "ActiveSessionFragment";
    @ViewById
    TextView txtHeartRate;
    @ViewById
    TextView txtSpeed;
    @ViewById
    TextView txtMaxSpeed;
    @ViewById
    TextView txtTime;
    @ViewById
    TextView txtDistance;
    @ViewById
    TextView txtAltitude;
    @ViewById
    Button btnEndSession;
    @ViewById
    TextView lblSpeedUnit;
    @ViewById
    TextView lblSpeedUnitMax;
    @ViewById
    TextView lblDistanceUnit;
    @ViewById
    TextView lblAltitudeUnit;
    /**
     * Loaded in onCreateView and again in each onResume, so settings changed while the fragment
     * was paused take effect when it returns.
     */
    private User user;
    /**
     * Exists only between onResume and onPause; each resume builds a fresh handler.
     */
    private StopwatchHandler stopwatchHandler;
    /**
     * Epoch seconds, read from the arguments in onCreate.
     */
    private long sessionStart;
    /**
     * Kept in the record's own speed unit, not the user's; starts at 0, so the first positive
     * batch maximum replaces it.
     */
    private double maxSpeed;

    /**
     * Returns the generated ActiveSessionFragment_ subclass, because only that subclass binds the
     * views and registers the timer receiver. session is the start in epoch seconds; onResume
     * multiplies it by 1000 before passing it to the stopwatch.
     */
    public static Fragment newInstance(long session) {
        Bundle bundle = new Bundle();
        bundle.putLong("sessionStart", session);
        ActiveSessionFragment f = new ActiveSessionFragment_();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a long under "sessionStart", as newInstance sets it; if the key
        // is missing, getLong gives 0.
        sessionStart = getArguments().getLong("sessionStart");
        Log.d(TAG, "ActiveSessionFragment Fragment created");
    }

    /**
     * Registered only while the fragment is resumed; the generated subclass does the registering
     * and forwards each intent here.
     */
    @Receiver(actions = "FILTER_TTS_TIMER_UPDATE", registerAt = Receiver.RegisterAt.OnResumeOnPause)
    void timerReciver(Intent intent) {
        // The extra is in milliseconds and defaults to 0, which shows as "00:00"; integer division
        // drops the remainder, so 125999 ms becomes 125 s.
        long time = intent.getLongExtra("elapsed", 0);
        time = time / 1000;
        updateTime(time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        user = PrefUtils.getActiveUser(getActivity());
        return inflater.inflate(R.layout.fragment_new_session, container, false);
    }

    @AfterViews
    void initFragment() {
        // Runs once the views are bound and puts placeholders in place until the first update
        // arrives.
        reset();
    }

    @Override
    public void onPause() {
        // The handler is stopped before its reference is dropped, so it cannot keep counting after
        // the fragment is paused.
        stopwatchHandler.stopCounting();
        stopwatchHandler = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        stopwatchHandler = new StopwatchHandler(getActivity(), new Stopwatch());
        // Converts the session start from seconds to milliseconds, so every resume restarts
        // counting from the same session start rather than from the moment of resuming.
        stopwatchHandler.startFrom(sessionStart * 1000);
        Log.d(TAG, "Stop watch resumed");
        user = PrefUtils.getActiveUser(getActivity());
        lblSpeedUnit.setText(user.getSettings().getVelocityDisplayCode());
        lblSpeedUnitMax.setText(user.getSettings().getVelocityDisplayCode());
        lblDistanceUnit.setText(user.getSettings().getDistanceDisplayCode());
        // Altitude uses the distance unit label because update converts it with
        // convertDistanceToUserSettings.
        lblAltitudeUnit.setText(user.getSettings().getDistanceDisplayCode());

    }

    private void updateTime(long seconds) {
        txtTime.setText(calculateTimeMinutes(seconds));
    }

    private void setHeartRateTxt(Heartrate heartRate) {
        // An INVALID or DISCONNECTED reading shows the same "--" placeholder that reset uses.
        if (heartRate.getState() == Heartrate.State.INVALID || heartRate.getState() == Heartrate.State.DISCONNECTED) {
            txtHeartRate.setText("--");
        } else {
            txtHeartRate.setText("" + heartRate.getValue());
        }
    }

    /**
     * Splits whole seconds into minutes and seconds, with no hour part: 125 gives 125 % 60 = 5 and
     * 125 / 60 = 2, so "02:05"; 3725 gives "62:05".
     */
    private String calculateTimeMinutes(long time) {
        if (time == 0.0) {
            return "00:00";
        }
        String minutes = "00";
        String seconds = "00";
        long runTimeInSeconds = time % 60;
        long runTimeInMinutes = time / 60;

        // A zero part keeps its "00" default; parts from 1 to 9 get a leading zero, and larger
        // ones are printed as they are.
        if (runTimeInSeconds != 0) {
            seconds = String.valueOf(runTimeInSeconds);
            if (runTimeInSeconds > 0 && runTimeInSeconds < 10) {
                seconds = "0" + seconds;
            }
        }
        if (runTimeInMinutes != 0) {
            minutes = String.valueOf(runTimeInMinutes);
            if (runTimeInMinutes > 0 && runTimeInMinutes < 10) {
                minutes = "0" + minutes;
            }
        }
        return minutes + ":" + seconds;
    }

    private void reset() {
        txtHeartRate.setText("--");
        txtMaxSpeed.setText("--");
        txtSpeed.setText("--");
        txtTime.setText("00:00");
    }

    /**
     * Rounds to one decimal place by scaling by 10, rounding to a whole number and dividing back:
     * 2.46 gives 24.6, then 25, then 2.5.
     */
    private double round(double value) {
        double valueToInteger = value * 10;
        valueToInteger = Math.round(valueToInteger);
        value = valueToInteger / 10;
        return value;
    }

    @Override
    public void update(ActiveSessionUpdate sessionData, double batchMaxSpeed) {
        // The maximum is the largest batchMaxSpeed seen so far, starting from 0. It is stored
        // unconverted and converted on every call, so a unit change also applies to it.
        if (batchMaxSpeed > maxSpeed)
            maxSpeed = batchMaxSpeed;

        // The record's speed is converted to the user's unit before rounding, so the value on
        // screen matches lblSpeedUnit.
        Double speed = user.getSettings().convertSpeedToUserSettings(sessionData.record.getSpeed());
        double rounded = round(speed);
        txtSpeed.setText(String.valueOf(rounded));


        Double maxSpeedConverted = user.getSettings().convertSpeedToUserSettings(maxSpeed);
        double roundedMax = round(maxSpeedConverted);
        txtMaxSpeed.setText(String.valueOf(roundedMax));


        // Shown as received, with no state check and no placeholder.
        txtHeartRate.setText("" + sessionData.record.getHeartRate());

        // The odometer reading is shown as the session distance, in the user's distance unit.
        double distance = user.getSettings().convertDistanceToUserSettings(sessionData.record.getOdometer());
        rounded = round(distance);
        txtDistance.setText(String.valueOf(rounded));

        double altitude = user.getSettings().convertDistanceToUserSettings(sessionData.record.getAltitude());
        rounded = round(altitude);
        txtAltitude.setText(String.valueOf(rounded));
    }

}
