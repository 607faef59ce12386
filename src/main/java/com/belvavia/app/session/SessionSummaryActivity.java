/*
 * Shows the summary of a finished session that arrives as a SessionDataModel extra. The activity
 * adds SessionSummaryFragment_ only on first creation. The fragment reads the session back from
 * its arguments, sets up date and time formats, is kept across configuration changes and fills the
 * detail and statistic views on each resume. Distance and speeds are converted to the active
 * user's unit settings, and activity results sent to the fragment are passed on to a Facebook
 * CallbackManager.
 */
package com.belvavia.app.session;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.app.session.sensor.manager.model.SessionDataModel;
import com.belvavia.model.ClockitSettings;
import com.belvavia.utils.MathUtil;
import com.belvavia.utils.PrefUtils;
import com.facebook.CallbackManager;

import java.text.DateFormat;
import java.util.Date;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SessionSummaryActivity extends FragmentActivity {

	/**
	 * Read from the launching intent's extras and handed to the fragment through its arguments
	 * bundle.
	 */
	@Extra
	SessionDataModel session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_holder);

		// On re-creation the fragment manager restores the existing fragment, so adding it again
		// would stack a second summary.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, SessionSummaryFragment.newInstance(session)).commit();
		}

	}

	@EFragment(R.layout.fragment_session_summary)
	public static class SessionSummaryFragment extends Fragment {

		@SuppressWarnings("unused")
		private final static String TAG = "SessionSummaryActivity$SessionSummaryFragment";
		
		private CallbackManager callbackManager;

		/**
		 * Instantiates SessionSummaryFragment_ rather than this class. The session travels in the
		 * arguments under "session", which onCreate reads back; the arguments survive re-creation
		 * of the fragment.
		 */
		public static SessionSummaryFragment newInstance(SessionDataModel session) {
			SessionSummaryActivity_.SessionSummaryFragment_ fragment = new SessionSummaryActivity_.SessionSummaryFragment_();
			Bundle args = new Bundle();
			args.putSerializable("session", session);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// callbackManager is created in onCreate, which runs before any result can be
			// delivered.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			callbackManager = CallbackManager.Factory.create();

			session = (SessionDataModel) getArguments().getSerializable("session");
			// These formats follow the device locale and the user's 12/24-hour setting.
			dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
			timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

			// A retained fragment does not run onCreate again on configuration changes, so
			// session, the formats and callbackManager carry over.
			setRetainInstance(true);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Shown on every resume, because a configuration change gives the retained instance a
			// new, empty view. @UiThread queues the call, so the view fields are bound by then.
			displaySessionData();
		}

		@Override
		public void onPause() {
			super.onPause();
		}
		
		@ViewById
		View formScroll;

		@ViewById
		View progressBar;

		@ViewById
		TextView textDetailsHorse;
		@ViewById
		TextView textDetailsLocation;
		@ViewById
		TextView textDetailsRider;
		@ViewById
		TextView textDetailsStartTime;
		@ViewById
		TextView textDetailsEndTime;

		@ViewById
		TextView textStatSessionTime;
		@ViewById
		TextView textStatDistance;
		@ViewById
		TextView textStatSpeedAvg;
		@ViewById
		TextView textStatSpeedMax;
		@ViewById
		TextView textStatHrAvg;
		@ViewById
		TextView textStatHrMax;

		private SessionDataModel session;

		private DateFormat dateFormat;
		private DateFormat timeFormat;

		/**
		 * Converts milliseconds to HH:MM:SS, padding each field to two digits; integer division
		 * drops leftover milliseconds. Hours are not capped. For example, 3725000 ms gives 3725 s,
		 * which is 1 h, 2 min and 5 s, shown as "01:02:05"; 100 hours shows as "100:00:00".
		 */
		private String printSessionDuration(long startTime, long endTime) {
			long diff = (endTime - startTime) / 1000;

			long hours, minutes, seconds;
			hours = diff / 3600;
			diff %= 3600;
			minutes = diff / 60;
			diff %= 60;
			seconds = diff;

			StringBuilder sb = new StringBuilder();
			if (hours < 10) {
				sb.append("0");
				sb.append(hours);
				sb.append(":");
			} else {
				sb.append(hours);
				sb.append(":");
			}
			if (minutes < 10) {
				sb.append("0");
				sb.append(minutes);
				sb.append(":");
			} else {
				sb.append(minutes);
				sb.append(":");
			}
			if (seconds < 10) {
				sb.append("0");
				sb.append(seconds);
			} else {
				sb.append(seconds);
			}

			return sb.toString();
		}

		@UiThread
		void displaySessionData() {

			// The unit conversions and display codes below all come from the active user's
			// settings.
			ClockitSettings settings = PrefUtils.getActiveUser(getActivity()).getSettings();

			// Horse, location and rider are optional and leave their views unchanged when absent;
			// the start and end times are always shown.
			if (session.getHorse() != null) {
				textDetailsHorse.setText(session.getHorse().getName());
			}
			if (session.getLocation() != null) {
				textDetailsLocation.setText(session.getLocation().getName());
			}
			if (session.getUser() != null) {
				textDetailsRider.setText(session.getUser().getFullName());
			}
			textDetailsStartTime.setText(dateFormat.format(new Date(session.getStartTime())) + " "
					+ timeFormat.format(new Date(session.getStartTime())));
			Date d = new Date(session.getEndTime());
			textDetailsEndTime.setText(dateFormat.format(d) + " " + timeFormat.format(d));

			textStatSessionTime.setText(printSessionDuration(session.getStartTime(),
					session.getEndTime()));
			// Show distance in the user's unit
			double distance = settings.convertDistanceToUserSettings(session.getOdometer());
			// "%.2f" formats with the default locale, so the decimal separator can be a comma. The
			// unit code follows the number with no space.
			textStatDistance.setText(String.format("%.2f", distance)
					+ settings.getDistanceDisplayCode());

			// Show speed in the user's unit
			textStatSpeedMax.setText(MathUtil.round(settings.convertSpeedToUserSettings(
					session.getStatistics().getSpeed().getMax()))
					+ settings.getVelocityDisplayCode());
			textStatSpeedAvg.setText(MathUtil.round(settings.convertSpeedToUserSettings(
					session.getStatistics().getSpeed().getAvg()))
					+ settings.getVelocityDisplayCode());

			textStatHrMax.setText(session.getStatistics().getHeartrate().getMax() + "bpm");
			textStatHrAvg.setText(session.getStatistics().getHeartrate().getAvg() + "bpm");
		}

	}

}
