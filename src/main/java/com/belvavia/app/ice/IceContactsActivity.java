/*
 * Shows the IceConnection list in a retained fragment and lets the user search for people, answer
 * connection offers and delete connections. The data lives in IceContactsSingletone and
 * IceContactsService loads it or sends changes. The fragment observes the singleton only while
 * resumed and rebuilds its adapter on each change. Answers and deletions show progress and, once
 * the singleton reports the action, trigger a reload. Each network action checks connectivity
 * first, and shows a connection error through the SwipeHandler when offline.
 */
package com.belvavia.app.ice;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.main.IceConnection;
import com.belvavia.observer.IActionObserver;
import com.belvavia.utils.InternetUtils;
import com.belvavia.utils.swiperefresh.ISwipeCallback;
import com.belvavia.utils.swiperefresh.SwipeHandler;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EActivity()
public class IceContactsActivity extends FragmentActivity {
	
	private static final String TAG = "IceContactsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_holder);
		
		// On recreation the fragment manager restores the retained fragment itself.
		if (savedInstanceState == null) {
			IceContactsActivity_.IceContactsFragment_ fg = new IceContactsActivity_.IceContactsFragment_();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fg).commit();
		}
		
		
	}
	
	@EFragment()
	public static class IceContactsFragment extends Fragment implements IActionObserver, ISwipeCallback, IICEOfferCallback {
		
		private SearchView searchView;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Makes the fragment take part in the options menu so the search view is added.
			setHasOptionsMenu(true);
			super.onCreate(savedInstanceState);
			// Loads once on creation; the instance is retained, so rotation does not load again.
			// Offline, nothing is fetched here and onResume shows the connection error.
			if (InternetUtils.hasInternetConnection(getActivity())) {
				IceContactsService.get(getActivity());
			}
			setRetainInstance(true);
			
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_ice_contacts, container, false);
		}
		
		private SwipeHandler swipeHandler;
		@Override
		public void onResume() {
			swipeHandler = new SwipeHandler(this, this);
			// Registered here and removed in onPause, so the observer always has a swipeHandler.
			IceContactsSingletone.getInstance().addObserver(this);
			super.onResume();
			// Null means nothing has been loaded yet: progress if a load can be running, otherwise
			// the offline state.
			if(IceContactsSingletone.getInstance().getEmergencyContacts() == null){
				if(InternetUtils.hasInternetConnection(getActivity())){
					swipeHandler.showProgress(true);
				}else{
					swipeHandler.connectionError(true);
				}
			}
			// The adapter gets this fragment as its IICEOfferCallback, so row actions call the
			// accept, decline and delete methods below.
			swipeHandler.getListContainer().setAdapter(new IceContactsListAdapter(getActivity(), this));
		}
		
		@Override
		public void onPause() {
			super.onPause();
			IceContactsSingletone.getInstance().removeObserver(this);
			swipeHandler = null;
		}
		
		@Override
		public void onStop() {
			super.onStop();
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.ice_connections, menu);
			
			SearchManager searchManager =
		               (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		    searchView.setSearchableInfo(
		               searchManager.getSearchableInfo(getActivity().getComponentName()));
		    searchView.setIconifiedByDefault(false);
		    // Submitting opens RequestICEConnectionActivity with the query when online; typing
		    // only logs the text.
		    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					if(InternetUtils.hasInternetConnection(getActivity())){
						RequestICEConnectionActivity_.intent(getActivity()).queryString(query).start();
					}else{
						swipeHandler.connectionError(true);
					}
					return true;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					Log.d(TAG, newText);
					return true;
				}
			});
		    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				
				@Override
				public boolean onClose() {
					Log.d(TAG, "Close called");
					// Returning false lets SearchView run its default close handling.
					return false;
				}
			});
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Reports the search item as handled; every other item returns false and goes on to
			// other handlers.
			return item.getItemId() == R.id.search;
		}
		
		@Override
		public void notifyError(com.belvavia.observer.Error error) {
			// Progress is hidden at once, while the toast is posted to the UI thread.
			swipeHandler.showProgress(false);
			showError(error);
		}
		
		@Override
		public void notifyChange() {
			swipeHandler.showProgress(false);
			dataChanged();
		}
		
		@Override
		public void notifyChange(String action) {
			// an answered offer or a deletion changes the list on the server, so reload it
			if(action.equals("ACTION_OFFER_RESPONSE") || action.equals("ACTION_DELETE"))
				IceContactsService.get(getActivity());
			else
				notifyChange();
		}
		
		@UiThread
		void showError(com.belvavia.observer.Error error) {
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		@UiThread
		void dataChanged() {
				// Paused since the change was posted: onResume sets the adapter anew.
				if (swipeHandler == null) return;
				// A fresh adapter replaces the old one instead of notifying it.
				swipeHandler.getListContainer().setAdapter(new IceContactsListAdapter(getActivity(), this));
		}

		@Override
		public void swipePerformed() {
			// Offline, no request is sent and the connection error is shown.
			if(InternetUtils.hasInternetConnection(getActivity()))
				IceContactsService.get(getActivity());
			else
				swipeHandler.connectionError(true);
		}

		@Override
		public void connectionAccepted(IceConnection connection) {
			// Sends "APPROVE" with the connection's external id; progress stays until a later
			// notifyChange or notifyError hides it.
			if(InternetUtils.hasInternetConnection(getActivity())){
				swipeHandler.showProgress(true);
				IceContactsService.offerResponse(getActivity(), connection.getExternalId(), "APPROVE");
			}else
				swipeHandler.connectionError(true);
		}

		@Override
		public void connectionDeclined(IceConnection connection) {
			// Same flow as accepting, sending "DECLINE" instead.
			if(InternetUtils.hasInternetConnection(getActivity())){
				swipeHandler.showProgress(true);
				IceContactsService.offerResponse(getActivity(), connection.getExternalId(), "DECLINE");
			}else
				swipeHandler.connectionError(true);
		}

		@Override
		public void delete(IceConnection connection) {
			// Deletes by external id; the singleton's "ACTION_DELETE" notice then triggers a
			// reload.
			if(InternetUtils.hasInternetConnection(getActivity())){
				swipeHandler.showProgress(true);
				IceContactsService.delete(getActivity(), connection.getExternalId());
			}else
				swipeHandler.connectionError(true);
		}
		
	}
	
}
