/*
 * Lets the user pick a horse, location, worktype and optional training protocol before a recording
 * session starts, and shows heart-rate sensor status while they choose. onCreate starts
 * SessionService if no instance of it is running. Each onResume binds to the service and registers
 * for its local "SessionActivityData" broadcasts, and onPause undoes both. Tapping a list row
 * opens a picker activity for a result, and onActivityResult writes the returned object into the
 * matching SessionOptionsListAdapter slot. The start button copies those slots into the bound
 * binder, starts the session and moves to NewSessionActivity; if the binder reports a session
 * already started when it connects, the screen goes straight there instead.
 */
package com.belvavia.app.session;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.horse.HorseListActivity_;
import com.belvavia.app.locations.LocationListActivity_;
import com.belvavia.app.session.sensor.manager.model.Heartrate;
import com.belvavia.app.session.service.SessionService;
import com.belvavia.app.session.service.SessionService_;
import com.belvavia.app.trainingprotocols.ProtocolListActivity_;
import com.belvavia.app.worktypes.WorktypesListActivity_;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.session.Location;
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.model.trainingprotocol.TrainingProtocol;
import com.belvavia.utils.BlueToothUtils;
import com.belvavia.utils.LocationUtils;
import com.belvavia.utils.constants.Constants;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

@EActivity
public class NewSessionStep1Activity extends Activity {

	private static final String TAG = NewSessionStep1Activity.class.getSimpleName();

	/**
	 * Assigned by the subclass's onViewChanged once setContentView runs, so both fields are still
	 * null earlier in onCreate.
	 */
	@ViewById
	ListView listViewOptions;

	@ViewById
	TextView textHrInfo;

	/**
	 * Non-null only between onServiceConnected and either onServiceDisconnected or onPause, which
	 * both clear it; code that uses it checks for null first.
	 */
	private SessionService.SessionServiceBinder sessionService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_session_step1);

		// A started service keeps running whether or not anything is bound to it, so the binding
		// made in onResume reaches this same instance rather than creating a fresh one.
		if (!isSessionServiceRunning()) {
			startService(SessionService_.intent(NewSessionStep1Activity.this).get());
		}

		LocationUtils.promptGPS(this);
	}

	/**
	 * Compares against SessionService_ because that is the class started in onCreate and bound in
	 * onResume; Integer.MAX_VALUE asks for every running service.
	 */
	private boolean isSessionServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (SessionService_.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@AfterViews
	void init() {
		// The list always holds four rows in a fixed order; other methods fetch the adapter again
		// by casting getAdapter(), so it must stay a SessionOptionsListAdapter.
		listViewOptions.setAdapter(new SessionOptionsListAdapter(this, R.layout.arrow_list_row));

		// Sets the starting status text, which Bluetooth state broadcasts and heart-rate
		// broadcasts later overwrite.
		if (!BlueToothUtils.isBluettothEnabled(this)) {
			printNoBlouetooth();
		} else {
			printBlouetoothSearching();
		}
	}

	/**
	 * Replaces the whole status text with one bold line. start is 0 because the builder is new, so
	 * the span covers only the status words and not the trailing newline.
	 */
	private void printNoBlouetooth() {

		SpannableStringBuilder ssb = new SpannableStringBuilder();

		int start = ssb.length();
		ssb.append("Bluetooth disabled");
		ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append("\n");
		textHrInfo.setText(ssb);
	}

	/**
	 * Same layout as printNoBlouetooth; used when Bluetooth is on or turning on but no connected
	 * sensor has been reported.
	 */
	private void printBlouetoothSearching() {

		SpannableStringBuilder ssb = new SpannableStringBuilder();

		int start = ssb.length();
		ssb.append("Searching...");
		ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append("\n");
		textHrInfo.setText(ssb);
	}

	/**
	 * Positions follow the adapter's slot order (0 horse, 1 location, 2 worktype, 3 protocol);
	 * onActivityResult uses each request code to route the picked object back to the same slot.
	 * Any other position does nothing.
	 */
	@ItemClick(R.id.listViewOptions)
	void optionsListClick(int position) {
		switch (position) {
		case 0:
			HorseListActivity_.intent(this).startForResult(Constants.NEW_SESSION_HORSE_CODE);
			break;
		case 1:
			LocationListActivity_.intent(NewSessionStep1Activity.this).startForResult(Constants.NEW_SESSION_LOCATION_CODE);
			break;
		case 2:
			WorktypesListActivity_.intent(this).startForResult(Constants.NEW_SESSION_TAG_CODE);
			break;

		case 3:
			ProtocolListActivity_.intent(this).startForResult(Constants.NEW_SESSION_PROTOCOL_CODE);
			break;
		}
	}

	/**
	 * isValid checks only horse, location and worktype. When the binder is missing the tap is
	 * ignored without a message, and the user has to tap again.
	 */
	@Click(R.id.btnStartSession)
	void btnNextStepClick() {

		SessionOptionsListAdapter adapter = (SessionOptionsListAdapter) listViewOptions.getAdapter();
		if (!adapter.isValid()) {
			Toast.makeText(this, "Horse, Location and Worktype must be set to start a session.", Toast.LENGTH_LONG).show();
			return;
		}

		Horse horse = adapter.getHorse();
		Location location = adapter.getLocation();
		WorkTypeTag tag = adapter.getTag();
		TrainingProtocol protocol = adapter.getProtocol();

		// The binding from onResume may not have connected yet, since sessionService is set only
		// in onServiceConnected. Protocol may be null here.
		if (sessionService == null) {
			return;
		}
		// All four setters run before start(); finish() then removes this activity from the back
		// stack.
		sessionService.setHorse(horse);
		sessionService.setLocation(location);
		sessionService.setProtocol(protocol);
		sessionService.setTag(tag);

		sessionService.start();

		NewSessionActivity_.intent(NewSessionStep1Activity.this).start();
		finish();
	}

	/**
	 * Off and turning off show the disabled text, and turning on shows the searching text.
	 * STATE_ON only logs, leaving the text for heart-rate broadcasts to fill in. The ERROR default
	 * matches no case.
	 */
	@Receiver(actions = BluetoothAdapter.ACTION_STATE_CHANGED, registerAt = Receiver.RegisterAt.OnResumeOnPause)
	void bluettothReciver(Intent intent) {

		// Check for action type
		String action = intent.getAction();
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// Get Adapter state
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
			case BluetoothAdapter.STATE_OFF:
				printNoBlouetooth();
				Log.d(TAG, "NewSessionStep1Activity BluetoothAdapter.STATE_OFF");
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				printNoBlouetooth();
				Log.d(TAG, "NewSessionStep1Activity BluetoothAdapter.STATE_TURNING_OFF");
				break;
			case BluetoothAdapter.STATE_ON:
				Log.d(TAG, "NewSessionStep1Activity BluetoothAdapter.STATE_ON");
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				printBlouetoothSearching();
				Log.d(TAG, "NewSessionStep1Activity BluetoothAdapter.STATE_TURNING_ON");
				break;
			}
		}
	}

	/**
	 * A cancelled picker leaves its slot unchanged. Each picker returns its object as a
	 * Serializable extra keyed by its kind; another type stored under that key fails the cast with
	 * ClassCastException.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == Constants.NEW_SESSION_HORSE_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Horse horse = (Horse) data.getSerializableExtra("horse");
				SessionOptionsListAdapter adapter = (SessionOptionsListAdapter) listViewOptions.getAdapter();
				adapter.setHorse(horse);
			}
		} else if (requestCode == Constants.NEW_SESSION_LOCATION_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Location location = (Location) data.getSerializableExtra("location");
				SessionOptionsListAdapter adapter = (SessionOptionsListAdapter) listViewOptions.getAdapter();
				adapter.setLocation(location);
			}
		} else if (requestCode == Constants.NEW_SESSION_TAG_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				WorkTypeTag tag = (WorkTypeTag) data.getSerializableExtra("tag");
				SessionOptionsListAdapter adapter = (SessionOptionsListAdapter) listViewOptions.getAdapter();
				adapter.setTag(tag);
			}
		} else if (requestCode == Constants.NEW_SESSION_PROTOCOL_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				TrainingProtocol protocol = (TrainingProtocol) data.getSerializableExtra("protocol");
				SessionOptionsListAdapter adapter = (SessionOptionsListAdapter) listViewOptions.getAdapter();
				adapter.setProtocol(protocol);
			}
		}
	}

	/**
	 * With a binder, the service cancels the pending session itself. Without one (not yet
	 * connected, or paused), the service is stopped through its intent builder, so the instance
	 * started in onCreate does not keep running after the user leaves.
	 */
	@Override
	public void onBackPressed() {
		if (sessionService != null) {
			sessionService.cancelSession();
		} else {
			SessionService_.intent(this).stop();
		}
		super.onBackPressed();
	}

	/**
	 * Receives heart rate data from SessionService
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The Heartrate comes from the "heartrate" key inside the "data" bundle.
			if ("SessionActivityData".equals(action)) {
				Bundle bundle = intent.getBundleExtra("data");

				// Heart rate data
				Heartrate heartrate = (Heartrate) bundle.getSerializable("heartrate");
				String deviceName = heartrate.getDeviceName();
				String batteryLevel = heartrate.getBatteryLevel();

				SpannableStringBuilder ssb = new SpannableStringBuilder();

				// A disconnected sensor falls back to the Bluetooth status text. Otherwise the
				// text is rebuilt from scratch: name and battery lines appear only when they are
				// non-empty, and the value line only in VALID state. For example, a connected
				// sensor named "X" with battery "80" and no valid reading shows just the two
				// lines.
				if (heartrate.getState() == Heartrate.State.DISCONNECTED) {
					if (BlueToothUtils.isBluettothEnabled(NewSessionStep1Activity.this)) {
						printBlouetoothSearching();
					} else {
						printNoBlouetooth();
					}

				} else {
					if (deviceName != null && !deviceName.isEmpty()) {
						ssb.append("Name: ");

						int start = ssb.length();
						ssb.append(deviceName);
						ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						ssb.append("\n");
					}

					if (batteryLevel != null && !batteryLevel.isEmpty()) {
						ssb.append("Battery: ");

						int start = ssb.length();
						ssb.append(batteryLevel);
						ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						ssb.append("\n");
					}

					if (heartrate.getState() == Heartrate.State.VALID) {
						ssb.append("Heartrate: ");

						int start = ssb.length();
						// This is the last line, so no newline follows it.
						ssb.append(heartrate.getValue() + "");
						ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					textHrInfo.setText(ssb);
				}
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {

		// If the service already has a started session, this screen closes and opens
		// NewSessionActivity instead of offering setup again.
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "OnServiceConnected");

			sessionService = (SessionService.SessionServiceBinder) service;
			if (sessionService.isStarted()) {
				finish();
				NewSessionActivity_.intent(NewSessionStep1Activity.this).start();
			}
		}

		// Android calls this only when the connection is lost unexpectedly, not after
		// unbindService.
		public void onServiceDisconnected(ComponentName className) {
			sessionService = null;
		}
	};

	@Override
	protected void onResume() {
		// BIND_AUTO_CREATE creates the service if it is not running; each bind here pairs with the
		// unbindService in onPause.
		bindService(new Intent(this, SessionService_.class), mConnection,
				Context.BIND_AUTO_CREATE);

		// Register BroadcastReceiver to receive session data from
		// SessionService.
		IntentFilter filter = new IntentFilter();
		// The action string must match the one SessionService broadcasts. LocalBroadcastManager
		// delivers only within this app's process.
		filter.addAction("SessionActivityData");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops status updates while paused, pairing with the registration in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// onResume always binds, so this unbinds even before the connection arrives. Cleared after
		// unbinding so that clicks and back presses while paused see no binder.
		unbindService(mConnection);
		sessionService = null;
	}
}
