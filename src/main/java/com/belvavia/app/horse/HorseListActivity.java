package com.belvavia.app.horse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.connections.ConnectionsService;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.model.connections.RiderConnection;
import com.belvavia.model.horse.Horse;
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
 * Hosts the horse list (my horses and my connections' horse owners); it is used both on its own
 * and when started for a result to pick a horse.
 */
@EActivity
@OptionsMenu(R.menu.horses_list)
public class HorseListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, HorseListFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 200 is the request code used to open OwnerHorseListActivity; its result is handed
        // straight to this activity's caller and this activity closes.
        if (requestCode == 200) {
            setResult(resultCode, data);
            finish();
        }
    }

    @OptionsItem(R.id.action_add_horse)
    void addHorse() {
        AddHorseActivity_.intent(this).start();
    }

    @EFragment(R.layout.fragment_horses_list)
    public static class HorseListFragment extends Fragment implements IObserver, ISwipeCallback, IPopoupCallback<Horse> {

        private SwipeHandler swipeHandler;

        public static HorseListFragment newInstance() {
            return new HorseListActivity_.HorseListFragment_();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Owner connections are requested only when none are loaded yet.
            if (ConnectionsSingletone.getInstance().getOwnerConnections() == null) {
                ConnectionsService.get(getActivity());
            }
            setRetainInstance(true);
        }

        @ItemClick(R.id.listContainer)
        void horseClicked(Object item) {
            // Headers are neither a horse nor a connection and do nothing.
            if (item instanceof Horse) {
                if (getActivity().getCallingActivity() != null) {
                    Intent data = new Intent();
                    data.putExtra("horse", (Horse) item);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    showHorse((Horse) item);
                }
            } else if (item instanceof RiderConnection) {
                String ownerId = ((RiderConnection) item).getHorseOwner().getId();
                // Picking goes on among the owner's horses, and their pick is relayed back.
                if (getActivity().getCallingActivity() != null) {
                    OwnerHorseListActivity_.intent(getActivity()).ownerID(ownerId).startForResult(200);
                } else {
                    OwnerHorseListActivity_.intent(getActivity()).ownerID(ownerId).start();
                }
            }
        }

        private void showHorse(Horse horse) {
            EditHorseActivity_.intent(getActivity()).horseID(horse.getExternalId()).start();
        }

        @Override
        public void onResume() {
            // Observers are added here and removed in onPause; the adapter is rebuilt to pick up
            // changes missed while paused (a horse added or edited on another screen).
            swipeHandler = new SwipeHandler(this, this);
            ConnectionsSingletone.getInstance().addObserver(this);
            HorsesSingletone.getInstance().addObserver(this);
            swipeHandler.getListContainer().setAdapter(new HorseAdapter(getActivity(), this));
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            ConnectionsSingletone.getInstance().removeObserver(this);
            HorsesSingletone.getInstance().removeObserver(this);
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
            swipeHandler.getListContainer().setAdapter(new HorseAdapter(getActivity(), this));
        }

        @Override
        public void swipePerformed() {
            if (InternetUtils.hasInternetConnection(getActivity())) {
                ConnectionsService.get(getActivity());
            } else {
                swipeHandler.connectionError(true);
            }
        }

        @Override
        public void actionPerformed(int actionId, Horse horse) {
            if (actionId == R.id.action_view_horse) {
                showHorse(horse);
            }
        }
    }
}
