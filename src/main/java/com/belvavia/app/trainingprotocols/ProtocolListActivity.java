/*
 * Shows a list of training protocols through one retained fragment that the activity adds on first
 * creation. The fragment starts a load through ProtocolService, reads the results from the
 * ProtocolsSingletone repositories, and listens to that singleton between onResume and onPause so
 * each change swaps fresh data into the adapter on the main thread. A tap either returns the
 * protocol to the caller, opens sharing, or opens the same activity for a trainer. When this
 * activity was started for a result, that nested list is opened with request code 203, and its
 * result is passed back up.
 */
package com.belvavia.app.trainingprotocols;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.trainingprotocols.share.ShareProtocolsActivity_;
import com.belvavia.model.connections.TrainerConnection;
import com.belvavia.model.trainingprotocol.TrainingProtocol;
import com.belvavia.observer.IObserver;
import com.belvavia.utils.InternetUtils;
import com.belvavia.utils.swiperefresh.ISwipeCallback;
import com.belvavia.utils.swiperefresh.SwipeHandler;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;

import java.util.List;

/**
 * Hosts the training protocol list: the user's own protocols and the trainers among the
 * connections, or, when trainerID is set, that trainer's protocols. Started for a result it hands
 * a tapped protocol back under the "protocol" extra.
 */
@EActivity
public class ProtocolListActivity extends FragmentActivity {

    /**
     * Set from the "trainerID" extra by the generated subclass before onCreate runs; null selects
     * the user's own list together with the trainer connections.
     */
    @Extra String trainerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        // After a recreation the fragment manager restores the retained fragment itself, so adding
        // it again would put a second list in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ProtocolListFragment.newInstance(trainerID))
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 203 is the request code used to open a trainer's list; its result is handed straight to
        // this activity's caller and this activity closes.
        if (requestCode == 203) {
            // Example: caller opens the own list for a result, the user taps a trainer (203), then
            // a protocol there; that list returns RESULT_OK with "protocol", and this line
            // forwards it to the caller unchanged.
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Uses the listContainer view of this layout through SwipeHandler. Its click and main-thread
     * wiring exist only in the generated ProtocolListFragment_, which newInstance creates.
     */
    @EFragment(R.layout.fragment_share_protocol)
    public static class ProtocolListFragment extends Fragment implements IObserver, ISwipeCallback {

        protected static final String TAG = "ProtocolListActivity$ProtocolListFragment";

        /**
         * Rebuilt in every onResume. The observer callbacks use it, and they can only arrive after
         * onResume has registered the fragment.
         */
        private SwipeHandler swipeHandler;

        /**
         * Copied from the arguments in onCreate; null means own protocols plus trainers, otherwise
         * that trainer's protocols only.
         */
        private String trainerID;

        /**
         * A null trainerID is stored as a null argument, which onCreate reads back as null.
         */
        public static ProtocolListFragment newInstance(String trainerID) {
            ProtocolListFragment fragment = new ProtocolListActivity_.ProtocolListFragment_();
            Bundle args = new Bundle();
            args.putString("trainerID", trainerID);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained instance survives configuration changes without a new onCreate, so a
            // rotation neither reloads nor clears the trainer repository.
            setRetainInstance(true);
            // Requires the arguments bundle that newInstance sets; a fragment built any other way
            // has none here.
            trainerID = getArguments().getString("trainerID");
            if (trainerID != null) {
                // Another trainer's protocols may still be held from an earlier visit.
                ProtocolsSingletone.getInstance().getTrainerProtocolsRepository().set(null);
            }
            // Starts the request only; data arrives later through the singleton, which notifies
            // observers.
            load();
        }

        private void load() {
            if (trainerID == null) {
                ProtocolService.loadProtocols(getActivity());
            } else {
                ProtocolService.loadTrainerProtocols(getActivity(), trainerID);
            }
        }

        /**
         * Null until the first load has filled the repository, which onResume uses to decide
         * whether to show progress.
         */
        private List<TrainingProtocol> protocols() {
            ProtocolsSingletone data = ProtocolsSingletone.getInstance();
            return trainerID == null ? data.getProtocolsRepository().getAll() : data.getTrainerProtocolsRepository().getAll();
        }

        private List<TrainerConnection> trainers() {
            // The trainer section only belongs to the own list, so a trainer's list passes null.
            return trainerID == null ? ProtocolsSingletone.getInstance().getTrainerConnections() : null;
        }

        @Override
        public void onResume() {
            // A new handler each time because the view may have been recreated since the last
            // resume.
            swipeHandler = new SwipeHandler(this, this, "No training protocols");
            // Changes made while paused are not delivered, so the adapter below is rebuilt from
            // the current repository state after registering.
            ProtocolsSingletone.getInstance().addObserver(this);
            swipeHandler.showProgress(protocols() == null);
            swipeHandler.getListContainer().setAdapter(new ProtocolsAdapter(getActivity(), protocols(), trainers()));
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Stops callbacks into a fragment whose view may be gone.
            ProtocolsSingletone.getInstance().removeObserver(this);
        }

        @ItemClick(R.id.listContainer)
        void protocolClicked(Object item) {
            // Branch order matters: picking mode wins first. Outside picking, only the own list
            // opens sharing, so a protocol tapped in a trainer's list does nothing. A trainer
            // connection opens a nested list in either mode.
            if (item instanceof TrainingProtocol && getActivity().getCallingActivity() != null) {
                Intent data = new Intent();
                data.putExtra("protocol", (TrainingProtocol) item);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            } else if (item instanceof TrainingProtocol && trainerID == null) {
                // One of the user's own protocols: share it with a trainee.
                ShareProtocolsActivity_.intent(getActivity())
                        .protocolID(((TrainingProtocol) item).externalId)
                        .start();
            } else if (item instanceof TrainerConnection) {
                String trainer = ((TrainerConnection) item).getTrainer().getId();
                if (getActivity().getCallingActivity() != null) {
                    // 203 is the code onActivityResult forwards, so a protocol picked in the
                    // nested list reaches this activity's caller.
                    ProtocolListActivity_.intent(getActivity()).trainerID(trainer).startForResult(203);
                } else {
                    ProtocolListActivity_.intent(getActivity()).trainerID(trainer).start();
                }
            }
        }

        @Override
        public void notifyError(com.belvavia.observer.Error error) {
            // Clears the spinner so a failed load or refresh does not leave progress showing.
            swipeHandler.showProgress(false);
            showError(error);
        }

        /**
         * Called through the generated override, which posts this body to the main thread so a
         * caller on another thread can use it.
         */
        @UiThread
        void showError(com.belvavia.observer.Error error) {
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void notifyChange() {
            swipeHandler.showProgress(false);
            swapData();
        }

        /**
         * Reads the repositories when the posted task runs, not when the change was notified.
         */
        @UiThread
        void swapData() {
            ((ProtocolsAdapter) swipeHandler.getListContainer().getAdapter()).swapData(protocols(), trainers());
        }

        @Override
        public void swipePerformed() {
            // Without a network no request starts; the handler is told to show a connection error
            // instead.
            if (InternetUtils.hasInternetConnection(getActivity())) {
                load();
            } else {
                swipeHandler.connectionError(true);
            }
        }
    }
}
