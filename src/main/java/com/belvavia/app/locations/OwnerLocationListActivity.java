/*
 * Lists the locations of the owner named by the ownerID extra in a swipe-to-refresh list, and
 * returns the tapped location when started for a result. The activity adds the list fragment once
 * and resets the shared owner list when it finishes. The fragment requests the owner's locations
 * from LocationsService in onCreate and on each swipe. It observes LocationsSingletone and
 * ConnectionsSingletone only while resumed, and sets a new adapter from the owner repository each
 * time it is notified.
 */
package com.belvavia.app.locations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.model.session.Location;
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
public class OwnerLocationListActivity extends FragmentActivity {
    @Extra
    String ownerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_holder);

        // The fragment is added only on first creation. On recreation the fragment manager
        // restores the existing one, so no second copy is stacked in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, OwnerLocationsListFragment.newInstance(ownerID))
                    .commit();
        }
    }

    @Override
    public void finish() {
        // Resets the shared owner list before leaving, so this owner's data is not shown the next
        // time the screen opens.
        LocationsSingletone.getInstance().getOwnerLocationsRepository().set(null);
        super.finish();
    }

    @EFragment(R.layout.fragment_location_list)
    public static class OwnerLocationsListFragment extends Fragment implements IObserver, ISwipeCallback {
        protected static final String TAG = OwnerLocationListActivity.class.getSimpleName()
                + "$"
                + OwnerLocationsListFragment.class.getSimpleName();
        private SwipeHandler swipeHandler;
        private String ownerID;

        public static OwnerLocationsListFragment newInstance(String ownerID) {
            // The owner ID is passed in the arguments so it is available again whenever the
            // fragment is recreated.
            OwnerLocationsListFragment fragment = new OwnerLocationListActivity_.OwnerLocationsListFragment_();
            Bundle args = new Bundle();
            args.putString("ownerID", ownerID);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ownerID = getArguments().getString("ownerID");
            LocationsService.getOwnerLocations(getActivity(), ownerID);
            // A retained fragment does not go through onCreate again on configuration changes, so
            // the fetch above is not repeated on rotation.
            setRetainInstance(true);
        }

        @ItemClick(R.id.listContainer)
        void locationsClicked(Location loc) {
            // A result is returned only when the activity was started with startActivityForResult.
            // Otherwise a tap does nothing.
            if (getActivity().getCallingActivity() != null) {
                Intent data = new Intent();
                data.putExtra("location", loc);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            swipeHandler = new SwipeHandler(this, this);
            ConnectionsSingletone.getInstance().addObserver(this);
            // Observers are added here and removed in onPause, so notifications sent while paused
            // are not received. The adapter below is then rebuilt from the repository on every
            // resume.
            LocationsSingletone.getInstance().addObserver(this);
            // Progress is shown while the owner list is still null, which is the case before the
            // first fetch completes.
            if (LocationsSingletone.getInstance().getOwnerLocationsRepository().getAll() == null){
                swipeHandler.showProgress(true);
            }
            swipeHandler.getListContainer().setAdapter(new OwnerLocationsAdapter(getActivity(),LocationsSingletone.getInstance().getOwnerLocationsRepository().getAll()));
        }

        @Override
        public void onPause() {
            super.onPause();
            ConnectionsSingletone.getInstance().removeObserver(this);
            LocationsSingletone.getInstance().removeObserver(this);
        }

        @Override
        public void swipePerformed() {
            if (InternetUtils.hasInternetConnection(getActivity())) {
                LocationsService.getOwnerLocations(getActivity(), ownerID);
            } else {
                swipeHandler.connectionError(true);
            }
        }

        @Override
        public void notifyError(com.belvavia.observer.Error error) {
            swipeHandler.showProgress(false);
            // @UiThread posts the toast to the main thread, whichever thread delivered the error.
            showError(error);
        }

        @UiThread
        void showError(com.belvavia.observer.Error error) {
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void notifyChange() {
            swipeHandler.showProgress(false);
            // A new adapter is set with the current owner list instead of the existing adapter
            // being updated.
            swapData();
        }

        @UiThread
        void swapData() {
            swipeHandler.getListContainer().setAdapter(new OwnerLocationsAdapter(getActivity(),LocationsSingletone.getInstance().getOwnerLocationsRepository().getAll()));
        }
    }
}
