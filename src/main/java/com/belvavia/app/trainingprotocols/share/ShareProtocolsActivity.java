/*
 * Shows the user's trainee connections so that one protocol can be shared with a chosen trainee.
 * The activity only hosts ShareProtocolsFragment. Picking a row opens a confirmation dialog, and
 * Yes starts ProtocolService.shareProtocols with a progress indicator. While it is resumed, the
 * fragment observes ProtocolsSingletone: a change closes the activity, and an error shows a toast
 * and hides the progress.
 */
package com.belvavia.app.trainingprotocols.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.trainingprotocols.ProtocolService;
import com.belvavia.app.trainingprotocols.ProtocolsSingletone;
import com.belvavia.model.connections.TrainerConnection;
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
public class ShareProtocolsActivity extends FragmentActivity {

    /**
     * Filled from the launching intent's protocolID extra before onCreate's body runs.
     */
    @Extra
    String protocolID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // the fragment already added, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            ShareProtocolsFragment shareProtocolsFragment = ShareProtocolsFragment.newInstance
                    (protocolID);
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    shareProtocolsFragment).commit();
        }
    }


    @EFragment(R.layout.fragment_share_protocol)
    public static
    class ShareProtocolsFragment extends Fragment implements IObserver, ISwipeCallback {

        protected final static String TAG = "ShareProtocolsActivity$ShareProtocolsFragment";
        private SwipeHandler swipeHandler;

        public static ShareProtocolsFragment newInstance(String protocolID) {
            // Creates the annotated subclass so that item clicks and UI-thread posting are wired.
            // protocolID is kept in the arguments so it survives recreation.
            ShareProtocolsFragment fragment = new ShareProtocolsActivity_.ShareProtocolsFragment_();
            Bundle args = new Bundle();
            args.putString("protocolID", protocolID);
            fragment.setArguments(args);
            return fragment;
        }

        private String protocolID;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            protocolID = getArguments().getString("protocolID");
        }

        /**
         * The list is built from the trainee connections already in the singleton, as left by an
         * earlier load; nothing is fetched here.
         */
        @Override
        public void onResume() {
            swipeHandler = new SwipeHandler(this, this);
            ProtocolsSingletone.getInstance().addObserver(this);
            swipeHandler.showProgress(false);
            swipeHandler.getListContainer().setAdapter(new ShareProtocolsAdapter(getActivity(),
                    ProtocolsSingletone.getInstance().getTraineeConnections()));
            super.onResume();
        }

        /**
         * Undoes onResume, so service notifications no longer reach a paused fragment.
         */
        @Override
        public void onPause() {
            swipeHandler = null;
            ProtocolsSingletone.getInstance().removeObserver(this);
            super.onPause();
        }

        @ItemClick(R.id.listContainer)
        void shareProtocolWith(final TrainerConnection connection) {
            // Looks the protocol up by protocolID in the user's own repository to show its name,
            // and names the trainee of the tapped connection.
            String message = "Do you wish to share " + ProtocolsSingletone.getInstance()
                    .getProtocolsRepository().getByID(protocolID).getName() + " with " + connection
                    .getTrainee().getFullName();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Share a protocol").setMessage(message)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The service is started only when a connection is present. The
                            // progress stays visible until the service reports a change or an
                            // error.
                            if (InternetUtils.hasInternetConnection(getActivity())) {
                                swipeHandler.showProgress(true);
                                ProtocolService.shareProtocols(getActivity(), protocolID,
                                        connection.getTrainee().getId());
                            } else {
                                Toast.makeText(getActivity(), "No Internet Connection.", Toast
                                        .LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }

        /**
         * Called on the service's worker thread; showError moves the toast and the hiding of the
         * progress onto the UI thread.
         */
        @Override
        public void notifyError(final com.belvavia.observer.Error error) {
            showError(error);
        }

        @UiThread
        void showError(final com.belvavia.observer.Error error) {
            // onPause clears swipeHandler.
            if (swipeHandler != null)
                swipeHandler.showProgress(false);
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        }

        /**
         * Any change notification finishes the activity, including those caused by load requests,
         * not only the share result.
         */
        @Override
        public void notifyChange() {
            onProtocolShared();
        }

        @UiThread
        void onProtocolShared() {
            getActivity().finish();
        }

        /**
         * A swipe only hides the progress; it does not reload anything.
         */
        @Override
        public void swipePerformed() {
            swipeHandler.showProgress(false);
        }
    }
}
