/*
 * Shows live session figures, namely speed, max speed, heart rate, elapsed time, distance and
 * altitude, as the session data page of the new-session pager. The host activity calls update with
 * either a timer bundle or a sensor bundle; values are converted to the active user's units and
 * rounded before display. The user is read from preferences when the view is created and again on
 * each resume, where the unit labels are refreshed, so update relies on onCreateView having run.
 */
package com.belvavia.app.session;

import android.app.Fragment;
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
import com.belvavia.model.User;
import com.belvavia.utils.MathUtil;
import com.belvavia.utils.PrefUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class NewSessionFragment extends Fragment implements NewSessionActivity.ISessionDataCallback {

    private static final String TAG = "NewSessionActivity";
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

    private User user;

    public NewSessionFragment() {
    }

    /**
     * Returns the subclass, which performs the view binding the ViewById fields rely on.
     */
    public static Fragment newInstance() {
        return new NewSessionFragment_();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        user = PrefUtils.getActiveUser(getActivity());
        return inflater.inflate(R.layout.fragment_new_session, container, false);
    }

    @AfterViews
    void initFragment() {
        // Runs after view binding has set the fields; blanks the figures until the first update
        // arrives.
        reset();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume so unit labels and the conversions in update follow the user's
        // current settings; altitude reuses the distance unit.
        user = PrefUtils.getActiveUser(getActivity());
        lblSpeedUnit.setText(user.getSettings().getVelocityDisplayCode());
        lblSpeedUnitMax.setText(user.getSettings().getVelocityDisplayCode());
        lblDistanceUnit.setText(user.getSettings().getDistanceDisplayCode());
        lblAltitudeUnit.setText(user.getSettings().getDistanceDisplayCode());
    }

    private void updateTime(double elapsedTime) {
        txtTime.setText(calculateTimeMinutes(elapsedTime));
    }

    private void setHeartRateTxt(Heartrate heartrate) {
        // INVALID and DISCONNECTED show "--"; every other state shows the raw value.
        if (heartrate.getState() == Heartrate.State.INVALID || heartrate.getState() == Heartrate.State.DISCONNECTED) {
            txtHeartRate.setText("--");
        } else {
            txtHeartRate.setText(heartrate.getValue() + "");
        }
    }

    /**
     * Example: 3,723,000 ms gives 3723 s, so seconds 3, minutes 62 mod 60 = 2, hours 1, shown
     * "01:02:03". Hours wrap at 24, so 25 hours shows "01:00:00", and fractional milliseconds are
     * truncated by the long cast.
     */
    private String calculateTimeMinutes(double milliseconds) {
        if (milliseconds == 0.0) {
            return "00:00:00";
        }

        long ms = (long) milliseconds;
        long seconds = (ms / 1000) % 60;
        long minutes = (ms / (60 * 1000)) % 60;
        long hours = (ms / (60 * 60 * 1000)) % 24;


        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    private void initializeTimer() {
        Stopwatch timer = new Stopwatch();
        timer.stop();
        timer.getElapsedTime();
    }

    private void reset() {
        txtHeartRate.setText("--");
        txtMaxSpeed.setText("--");
        txtSpeed.setText("--");
        txtTime.setText("00:00");
    }

    @Override
    public void update(Bundle message) {

        // A bundle with "elapsed" is treated only as a timer tick; any other bundle is sensor
        // data, where a missing double reads as 0.0.
        if (message.containsKey("elapsed")) {
            updateTime(message.getLong("elapsed"));
        } else {

            double speed = message.getDouble("speed");
            double maxSpeed = message.getDouble("maxSpeed");
            double altitude = message.getDouble("altitude");
            double distance = message.getDouble("distance");

            // The heart rate travels as a serialized object in the bundle, unlike the plain
            // doubles above.
            Heartrate heartrate = (Heartrate) message.getSerializable("heartrate");

            Double value = user.getSettings().convertSpeedToUserSettings(speed);
            txtSpeed.setText(String.valueOf(MathUtil.round(value)));
            value = user.getSettings().convertSpeedToUserSettings(maxSpeed);
            txtMaxSpeed.setText(String.valueOf(MathUtil.round(value)));
            setHeartRateTxt(heartrate);
            value = user.getSettings().convertDistanceToUserSettings(distance);
            txtDistance.setText(String.valueOf(MathUtil.round(value)));
            Log.d(TAG, "Altitude: " + altitude);
            // Altitude goes through the distance conversion, matching the distance-unit label
            // onResume puts on it.
            value = user.getSettings().convertDistanceToUserSettings(altitude);
            Log.d(TAG, "Altitude Converted: " + value);
            txtAltitude.setText(String.valueOf(MathUtil.round(value)));
        }
    }
}
