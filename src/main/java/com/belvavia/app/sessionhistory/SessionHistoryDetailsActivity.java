/*
 * Shows the stored details and statistics of one recorded session, chosen by the session ID passed
 * in as an intent extra. The activity only hosts a fragment: on first creation it adds the
 * fragment built for that ID, and after recreation the fragment manager restores the existing one.
 * The fragment asks SessionHistoryService to load the session and shows a progress bar. While
 * resumed, it observes SessionHistorySingletone. A change callback reads the session from the
 * singleton's repository and fills the labels in the user's distance and speed units. An error
 * callback hides the progress bar and shows a toast.
 */
package com.belvavia.app.sessionhistory;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.model.ClockitSettings;
import com.belvavia.model.session.Session;
import com.belvavia.model.session.TrainingZoneInfo;
import com.belvavia.observer.IObserver;
import com.belvavia.utils.MathUtil;
import com.belvavia.utils.PrefUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SessionHistoryDetailsActivity extends Activity {

	/**
	 * Session ID, filled from the intent extra of the same name before onCreate runs; it is handed
	 * to the fragment only when the activity is first created.
	 */
	@Extra
	String sessonID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        // Only on a fresh start: after a configuration change the fragment manager already holds
        // the fragment, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, SessionHistoryDetailFragment.newInstance(sessonID))
                    .commit();
        }
    }
	
	/**
	 * Loads and renders one session; the layout's views are bound to the fields below once the
	 * view exists, so they are not usable before the view is created.
	 */
	@EFragment(R.layout.fragment_session_history_details)
    public static class SessionHistoryDetailFragment extends Fragment implements IObserver {

		/**
		 * Log tag of the form outer class name, a dollar sign, then this class name, matching the
		 * nested class's binary name.
		 */
		private static final String TAG = SessionHistoryDetailsActivity.class.getSimpleName() + "$"
				+ SessionHistoryDetailFragment.class.getSimpleName();
		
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
    	TextView textStatSpeedMax;
    	@ViewById
    	TextView textStatSpeedAvg;
    	@ViewById
    	TextView textStatHrMax;
    	@ViewById
    	TextView textStatHrAvg;
    	@ViewById
    	TextView textHrZone0;
    	@ViewById
    	TextView textHrZone1;
    	@ViewById
    	TextView textHrZone2;
    	@ViewById
    	TextView textHrZone3;
    	@ViewById
    	TextView textHrZone4;
    	@ViewById
    	TextView textHrZone5;
    	@ViewById
    	TextView textGaitTimeWalk;
    	@ViewById
    	TextView textGaitTimeTrot;
    	@ViewById
    	TextView textGaitTimeCanter;
    	@ViewById
    	TextView textGaitTimeGallop;
    	@ViewById
    	TextView textGaitTimeFastGallop;
    	@ViewById
    	TextView textGaitWalk;
    	@ViewById
    	TextView textGaitTrot;
    	@ViewById
    	TextView textGaitCanter;
    	@ViewById
    	TextView textGaitGallopDistance;
    	@ViewById
    	TextView textGaitFastGallop;
    	@ViewById
    	TextView textGaitHRWalkAverages;
    	@ViewById
    	TextView textGaitHRTrotAverage;  
    	@ViewById
    	TextView textGaitHRCanterAverage;
    	@ViewById
    	TextView textGaitHRGallopAverage;
    	@ViewById
    	TextView textGaitHRFastGallopAverage;
    	@ViewById
    	TextView textAltitudeMaximum;
    	@ViewById
    	TextView textAltitudeMinimum;
    	@ViewById
    	TextView textAltitudeTotalAscent;
    	@ViewById
    	TextView textAltitudeTotalDescent;
    	    	
		/**
		 * Container of the detail labels and the spinner; showProgress toggles them so that
		 * exactly one is visible.
		 */
		@ViewById
		View formScroll;
		@ViewById
		View progressBar;
		
		private String sessionID;
		private DateFormat dateFormat;
		private DateFormat timeFormat;
		
		/**
		 * True from the load request until notifyChange or notifyError; onResume reads it to
		 * restore the right visibility after the view is rebuilt.
		 */
		private boolean isLoading;
		
		/**
		 * Builds the subclass rather than this class, so its view binding and UI-thread dispatch
		 * apply; the ID travels in the arguments bundle under the key sessonID, which onCreate
		 * reads back.
		 */
		public static SessionHistoryDetailFragment newInstance(String sessonID) {
        	SessionHistoryDetailsActivity_.SessionHistoryDetailFragment_ fragment = new SessionHistoryDetailsActivity_.SessionHistoryDetailFragment_();            
        	Bundle args = new Bundle();
        	args.putString("sessonID", sessonID);            	
        	fragment.setArguments(args);

			return fragment;
		}
    	
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // Reads the ID stored by newInstance; a fragment created without those arguments has
	        // nothing under this key.
	        this.sessionID = this.getArguments().getString("sessonID");
	        Log.d(TAG, this.sessionID);
	        
	        // The flag is set before the load starts so that onResume shows the progress bar until
	        // notifyChange or notifyError clears it.
	        this.isLoading = true;
	        SessionHistoryService.view(this.getActivity(), this.sessionID);
	        
	        // Locale date and time formats from the device settings, both pinned to UTC so the GMT
	        // start and end times are shown as stored rather than shifted to the local zone.
	        this.dateFormat = android.text.format.DateFormat.getDateFormat(this.getActivity());
	        this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.getActivity());
	        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	        this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	        
	        // Keeps this instance across configuration changes, so onCreate and the load request
	        // do not run again and isLoading and sessionID survive.
	        setRetainInstance(true);
	    }

		@Override
		public void onResume() 
		{
			super.onResume();
			
			// isLoading is only cleared by the observer callbacks, so a rotation during the load
			// keeps the spinner showing.
			if(this.isLoading)
			{
				this.showProgress(true);
			}
			else
			{
				this.showProgress(false);
			}
			
			// Paired with the removal in onPause, so callbacks arrive only between resume and
			// pause.
			SessionHistorySingletone.getInstance().addObserver(this);
		}

		@Override
		public void onPause()
		{
			super.onPause();
			
			SessionHistorySingletone.getInstance().removeObserver(this);
		}
		
		/**
		 * Ends the loading state and reports the error's message as a long toast; the labels are
		 * left unfilled.
		 */
		@Override
		public void notifyError(com.belvavia.observer.Error error) 
		{
			this.isLoading = false;
			this.showProgress(false);
			this.showError(error.getMessage());	
		}

		/**
		 * The subclass reposts this to the UI thread, so callers on any thread can use it.
		 */
		@UiThread
		void showProgress(boolean show)
		{			
			if (show) {
				formScroll.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				formScroll.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			}		
		}

		@UiThread
		void showError(String message)
		{
			Toast.makeText(this.getActivity(), message, Toast.LENGTH_LONG).show();
		}
		
		/**
		 * Clears the loading flag, then hands both the fill and the progress toggle to the UI
		 * thread.
		 */
		@Override
		public void notifyChange() 
		{
			this.isLoading = false;
			this.displaySessionData();
			this.showProgress(false);
		}
		
		/**
		 * Fills the labels from the session held in SessionHistorySingletone's repository,
		 * converting with the active user's settings; horse, location and rider are each skipped
		 * when absent, and all statistics are skipped when the session has no training-zone info.
		 */
		@UiThread
		void displaySessionData()
		{
			Session session;
			ClockitSettings settings;
			
			settings = PrefUtils.getActiveUser(this.getActivity()).getSettings();			
			session = SessionHistorySingletone.getInstance().getSessionHistoryRepository().getByID(this.sessionID);
			
			if(session.getHorse() != null)
			{
			    this.textDetailsHorse.setText(session.getHorse().getName());
			}
			
			if(session.getLocation() != null)
			{
				this.textDetailsLocation.setText(session.getLocation().getName());
			}
			
			if(session.getRider() != null)
			{
				this.textDetailsRider.setText(session.getRider().getFullName());
			}
			
			Date startTime = session.getGmtStartTime();
			Date endTime = session.getGmtEndTime();
			
			// Date, then a space, then time, both formatted in UTC.
			this.textDetailsStartTime.setText(this.dateFormat.format(startTime) + " " + this.timeFormat.format(startTime));
			this.textDetailsEndTime.setText(this.dateFormat.format(endTime) + " " + this.timeFormat.format(endTime));
			
			TrainingZoneInfo tzInfo = session.getTzInfo();
			
			if(tzInfo != null)
			{
				this.textStatSessionTime.setText(session.printSessionDuration());
				
				// An empty record list leaves the distance label as it was.
				if(session.getRecords().size() > 0)
				{
					double distance;
					
					// since the last record has the total
					distance = session.getRecords().get(session.getRecords().size()-1).getOdometer();
					distance = settings.convertDistanceToUserSettings(distance);
					
					// Two decimals in the default locale's format, followed by the unit code; for
					// example, a converted 12.3456 shows as 12.35 plus the code.
					this.textStatDistance.setText(String.format("%.2f", distance) + settings.getDistanceDisplayCode());
				}
				
				if(tzInfo.getSpeedMax() != null)
				{
					Double speedMax;
					
					speedMax = settings.convertSpeedToUserSettings(tzInfo.getSpeedMax());
					// Speeds go through MathUtil.round and plain concatenation, unlike distances,
					// which are formatted with %.2f.
					speedMax = MathUtil.round(speedMax);
					
					this.textStatSpeedMax.setText(speedMax + settings.getVelocityDisplayCode());
				}
				
				if(tzInfo.getSpeedAvg() != null)
				{
					Double speedAvg;
					
					speedAvg = settings.convertSpeedToUserSettings(tzInfo.getSpeedAvg());
					speedAvg = MathUtil.round(speedAvg);
					
					this.textStatSpeedAvg.setText(speedAvg + settings.getVelocityDisplayCode());
				}
				
				if(tzInfo.getHrMax() != null)
				{
					// Heart rates are shown as stored, with no unit conversion, and with the
					// suffix bpm.
					this.textStatHrMax.setText(tzInfo.getHrMax() + "bpm");
				}
				
				if(tzInfo.getHrAvg() != null)
				{
					this.textStatHrAvg.setText(tzInfo.getHrAvg() + "bpm");
				}
				
				this.textHrZone0.setText(tzInfo.getZone0Min());
				this.textHrZone1.setText(tzInfo.getZone50Min());
				this.textHrZone2.setText(tzInfo.getZone60Min());
				this.textHrZone3.setText(tzInfo.getZone70Min());
				this.textHrZone4.setText(tzInfo.getZone80Min());
				this.textHrZone5.setText(tzInfo.getZone90PlusMin());
				
				this.textGaitTimeWalk.setText(tzInfo.getWalkMin());
				this.textGaitTimeTrot.setText(tzInfo.getTrotMin());
				this.textGaitTimeCanter.setText(tzInfo.getCanterMin());
				this.textGaitTimeGallop.setText(tzInfo.getGallopMin());
				this.textGaitTimeFastGallop.setText(tzInfo.getFastMin());
				
				// Each gait distance is boxed via Double.valueOf, converted to the user's unit and
				// shown to two decimals with the distance code.
				this.textGaitWalk.setText(
						String.format("%.2f", settings.convertDistanceToUserSettings(Double.valueOf(tzInfo.getWalkDist()))) + settings.getDistanceDisplayCode()
				);
				this.textGaitTrot.setText(
						String.format("%.2f", settings.convertDistanceToUserSettings(Double.valueOf(tzInfo.getTrotDist()))) + settings.getDistanceDisplayCode()
				);
				this.textGaitCanter.setText(
						String.format("%.2f", settings.convertDistanceToUserSettings(Double.valueOf(tzInfo.getCanterDist()))) + settings.getDistanceDisplayCode()
				);
				this.textGaitGallopDistance.setText(
						String.format("%.2f", settings.convertDistanceToUserSettings(Double.valueOf(tzInfo.getGallopDist()))) + settings.getDistanceDisplayCode()
				);
				this.textGaitFastGallop.setText(
						String.format("%.2f", settings.convertDistanceToUserSettings(Double.valueOf(tzInfo.getFastDist()))) + settings.getDistanceDisplayCode()
				);
				
				this.textGaitHRWalkAverages.setText(tzInfo.getWalkAvgHr() + "bpm");
				this.textGaitHRTrotAverage.setText(tzInfo.getTrotAvgHr() + "bpm");
				this.textGaitHRCanterAverage.setText(tzInfo.getCanterAvgHr() + "bpm");
				this.textGaitHRGallopAverage.setText(tzInfo.getGallopAvgHr() + "bpm");
				this.textGaitHRFastGallopAverage.setText(tzInfo.getFastAvgHr() + "bpm");
				
				// Altitudes use the same distance conversion and unit code as the odometer total.
				this.textAltitudeMaximum.setText(String.format("%.2f",  settings.convertDistanceToUserSettings(tzInfo.getMaxAltitude())) + settings.getDistanceDisplayCode());
				this.textAltitudeMinimum.setText(String.format("%.2f",  settings.convertDistanceToUserSettings(tzInfo.getMinAltitude())) + settings.getDistanceDisplayCode());
				this.textAltitudeTotalAscent.setText(String.format("%.2f",  settings.convertDistanceToUserSettings(tzInfo.getTotalAscent())) + settings.getDistanceDisplayCode());
				this.textAltitudeTotalDescent.setText(String.format("%.2f",  settings.convertDistanceToUserSettings(tzInfo.getTotalDescent())) + settings.getDistanceDisplayCode());
			}	
					
		}
    }
}
