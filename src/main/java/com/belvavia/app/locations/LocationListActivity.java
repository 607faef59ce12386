package com.belvavia.app.locations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.connections.ConnectionsService;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.model.connections.RiderConnection;
import com.belvavia.model.session.Location;
import com.belvavia.observer.IObserver;
import com.belvavia.utils.InternetUtils;
import com.belvavia.utils.popup.IPopoupCallback;
import com.belvavia.utils.swiperefresh.ISwipeCallback;
import com.belvavia.utils.swiperefresh.SwipeHandler;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;

/**
 * Hosts the location list: the user's locations and the owners among the connections. Started
 * for a result (NewSessionStep1Activity, code 201), a tapped location goes back as "location".
 */
@EActivity
@OptionsMenu(R.menu.location_list)
public class LocationListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, LocationListFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 201 opened OwnerLocationListActivity; its result goes straight to this activity's caller.
        if (requestCode == 201) {
            setResult(resultCode, data);
            finish();
        }
    }

    @OptionsItem(R.id.action_location_new)
    void newLocation() {
        LocationsDetailActivity_.intent(this).start();
    }

    @EFragment(R.layout.fragment_location_list)
    public static class LocationListFragment extends Fragment implements IObserver, ISwipeCallback, IPopoupCallback<Location> {

        private SwipeHandler swipeHandler;

        public static LocationListFragment newInstance() {
            return new LocationListActivity_.LocationListFragment_();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (ConnectionsSingletone.getInstance().getOwnerConnections() == null) {
                ConnectionsService.get(getActivity());
            }
            setRetainInstance(true);
        }

        @ItemClick(R.id.listContainer)
        void locationClicked(Object item) {
            if (item instanceof Location && getActivity().getCallingActivity() != null) {
                Intent data = new Intent();
                data.putExtra("location", (Location) item);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            } else if (item instanceof RiderConnection) {
                String userId = ((RiderConnection) item).getHorseOwner().getId();
                if (getActivity().getCallingActivity() != null) {
                    OwnerLocationListActivity_.intent(getActivity())
                            .ownerID(userId)
                            .startForResult(201);
                } else {
                    OwnerLocationListActivity_.intent(getActivity())
                            .ownerID(userId)
                            .start();
                }
            }
        }

        @Override
        public void onResume() {
            swipeHandler = new SwipeHandler(this, this);
            ConnectionsSingletone.getInstance().addObserver(this);
            LocationsSingletone.getInstance().addObserver(this);
            swipeHandler.getListContainer().setAdapter(new LocationsAdapter(getActivity(), this));
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            ConnectionsSingletone.getInstance().removeObserver(this);
            LocationsSingletone.getInstance().removeObserver(this);
        }

        @Override
        public void notifyError(com.belvavia.observer.Error error) {
            swipeHandler.showProgress(false);
            showError(error);
        }

        @UiThread
        void showError(com.belvavia.observer.Error error) {
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void notifyChange() {
            swipeHandler.showProgress(false);
            swapData();
        }

        @UiThread
        void swapData() {
            swipeHandler.getListContainer().setAdapter(new LocationsAdapter(getActivity(), this));
        }

        @Override
        public void swipePerformed() {
            if (InternetUtils.hasInternetConnection(getActivity())) {
                ConnectionsService.get(getActivity());
                LocationsService.get(getActivity());
            } else {
                swipeHandler.connectionError(true);
            }
        }

        @Override
        public void actionPerformed(int viewId, final Location location) {
            if (viewId == R.id.delete_location) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getString(R.string.delete_location_title))
                        .setMessage(String.format(getActivity().getString(R.string.delete_location_message), location.getName()))
                        .setNegativeButton("No", null)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (InternetUtils.hasInternetConnection(getActivity())) {
                                    swipeHandler.showProgress(true);
                                    LocationsService.delete(getActivity(), location);
                                } else {
                                    swipeHandler.connectionError(true);
                                }
                            }
                        });
                builder.show();
            }
        }
    }
}
