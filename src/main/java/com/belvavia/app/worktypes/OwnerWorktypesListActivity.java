/*
 * Hosts a list of one owner's worktypes and lets a caller that started it for a result pick one.
 * The activity places a retained fragment that requests the owner's worktypes through
 * WorktypeService and then waits for WorktypeSingletone to notify it: on a change it rebuilds its
 * adapter from the owner worktype repository, on an error it stops the progress indicator and
 * shows a toast. Finishing the activity clears that repository, so the next launch starts from an
 * empty, loading state.
 */
package com.belvavia.app.worktypes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.observer.IObserver;
import com.belvavia.utils.InternetUtils;
import com.belvavia.utils.swiperefresh.ISwipeCallback;
import com.belvavia.utils.swiperefresh.SwipeHandler;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;

@EActivity
public class OwnerWorktypesListActivity extends FragmentActivity {
	
	/**
	 * Filled from the launching intent's "ownerID" extra before onCreate passes it to the
	 * fragment.
	 */
	@Extra String ownerID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_holder);
		
		// On recreation the fragment manager restores the existing fragment, so adding another
		// here would stack a duplicate.
		if(savedInstanceState == null) {
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.container, OwnerWorktypeListFragment.newInstance(ownerID))
				.commit();
		}
	}
	
	@Override
	public void finish() {
		// Setting null makes the next opening of the list show its progress until fresh data
		// arrives.
		WorktypeSingletone.getInstance().getOwnerWorktypeRepository().set(null);
		super.finish();
	}
	
	@EFragment(R.layout.fragment_worktype_list)
	public static class OwnerWorktypeListFragment extends Fragment implements IObserver, ISwipeCallback {
		protected static final String TAG = "OwnerWorktypesListActivity$OwnerWorktypeListFragment";
		private SwipeHandler swipeHandler;
		
		private String ownerID;
		
		public static OwnerWorktypeListFragment newInstance(String ownerID) {
			OwnerWorktypesListActivity_.OwnerWorktypeListFragment_ fragment = new OwnerWorktypesListActivity_.OwnerWorktypeListFragment_();
			Bundle args = new Bundle();
			args.putString("ownerID", ownerID);
			fragment.setArguments(args);
			
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this fragment across configuration changes, so onCreate and its fetch run once
			// rather than on each rotation.
			setRetainInstance(true);
			
			ownerID = getArguments().getString("ownerID");
			
			WorktypeService.get(getActivity(), ownerID);
		}
		
		@Override
		public void onResume() {
			swipeHandler = new SwipeHandler(this, this);
			// Progress stays visible only while the repository has no list yet.
			swipeHandler.showProgress(WorktypeSingletone.getInstance().getOwnerWorktypeRepository().getAll() == null);
			swipeHandler.getListContainer().setAdapter(
					new OwnerWorktypeAdapter(getActivity(), WorktypeSingletone.getInstance().getOwnerWorktypeRepository().getAll()));
			
			// These observer registrations are paired with the removals in onPause.
			ConnectionsSingletone.getInstance().addObserver(this);
			
			WorktypeSingletone.getInstance().addObserver(this);
			
            super.onResume();
        }

		@ItemClick(R.id.listContainer)
		void listWorktypeClick(WorkTypeTag tag) {
			// Only answers a click when started for a result; a plain launch ignores item clicks.
			if(getActivity().getCallingActivity() != null) {
				Intent dataIntent = new Intent();
				dataIntent.putExtra("tag", tag);
				
				// RESULT_OK is inherited from the enclosing activity class.
				getActivity().setResult(RESULT_OK, dataIntent);
				getActivity().finish();
			}
		}
		
		@Override
		public void onPause() {
			super.onPause();
			
			ConnectionsSingletone.getInstance().removeObserver(this);
			WorktypeSingletone.getInstance().removeObserver(this);
		}
		
		@Override
		public void notifyError(com.belvavia.observer.Error error) {
			swipeHandler.showProgress(false);
			showError(error.getMessage());
		}

		@UiThread
		void showError(String errorMsg) {
			Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void notifyChange() {
			swipeHandler.showProgress(false);
			swapData();
		}

		@UiThread
		void swapData() {
			// A new adapter is built instead of notifying the old one, because set on the
			// repository may replace the list object the old adapter holds.
			swipeHandler.getListContainer().setAdapter(
					new OwnerWorktypeAdapter(getActivity(), WorktypeSingletone.getInstance().getOwnerWorktypeRepository().getAll()));
		}
		
		@Override
		public void swipePerformed() {
			// Without a connection no request is made and the swipe handler shows a connection
			// error instead.
			if (InternetUtils.hasInternetConnection(getActivity())) {
				WorktypeService.get(getActivity(), ownerID);
			} else {
				swipeHandler.connectionError(true);
			}
		}
	}
}
