/*
 * Shows the user's session history in a retained fragment that observes the shared
 * SessionHistorySingletone. On resume the fragment registers as an observer, asks
 * SessionHistoryService to fetch when online, and builds a fresh adapter. The service later calls
 * notifyChange or notifyError from its worker thread, which rebuilds the list or shows a toast and
 * stops the progress indicator. Tapping an item opens details for a server Session or offers to
 * upload a LocalSession, a swipe refetches, and the popup's delete action archives a session after
 * confirmation. Registration is paired in onResume and onPause, so the singleton only notifies a
 * resumed fragment.
 */
package com.belvavia.app.sessionhistory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.model.session.Session;
import com.belvavia.observer.IObserver;
import com.belvavia.provider.LocalSession;
import com.belvavia.utils.InternetUtils;
import com.belvavia.utils.popup.IPopoupCallback;
import com.belvavia.utils.swiperefresh.ISwipeCallback;
import com.belvavia.utils.swiperefresh.SwipeHandler;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;

@EActivity
public class SessionHistoryListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_holder);

        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing one, so adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, SessionHistoryListFragment.newInstance())
                    .commit();
        }
    }

    @EFragment(R.layout.fragment_session_history_list)
    public static class SessionHistoryListFragment extends Fragment implements IObserver, ISwipeCallback, IPopoupCallback<Session> {

        protected static final String TAG = SessionHistoryListActivity.class.getSimpleName() + "$" + SessionHistoryListFragment.class.getSimpleName();

        private SwipeHandler swipeHandler;

        public static Fragment newInstance() {
            return new SessionHistoryListActivity_.SessionHistoryListFragment_();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance, and so swipeHandler, across configuration changes instead of
            // recreating it.
            setRetainInstance(true);
        }

        @Override
        public void onResume() {
            super.onResume();

            SessionHistorySingletone.getInstance().addObserver(this);
            // A new SwipeHandler is built on every resume, with this fragment as both the host and
            // the swipe callback.
            swipeHandler = new SwipeHandler(this, this);

            if (InternetUtils.hasInternetConnection(getActivity())) {
                SessionHistoryService.get(getActivity());
                // The spinner shows only while the repository has never been filled (getAll()
                // returns null), so a refresh over existing data leaves the list visible. Offline,
                // no fetch starts and no spinner appears.
                swipeHandler.showProgress(SessionHistorySingletone.getInstance().getSessionHistoryRepository().getAll() == null);
            }

            // The adapter gets this fragment as its popup callback, so its item actions arrive at
            // actionPerformed.
            swipeHandler.getListContainer().setAdapter(new SessionHistoryAdapter(getActivity(), this));
        }

        @Override
        public void onPause() {
            // Unregistering before super.onPause stops service notifications from reaching a
            // paused fragment.
            SessionHistorySingletone.getInstance().removeObserver(this);
            super.onPause();
        }

        /**
         * Needs the UI thread because notifyChange runs on the service's worker thread.
         */
        @UiThread
        void swapData() {
            swipeHandler.getListContainer().setAdapter(new SessionHistoryAdapter(getActivity(), this));
        }

        @ItemClick(R.id.listContainer)
        void sessionHistoryClick(Object item) {
            // The adapter can return either server Sessions, which open details by external id, or
            // LocalSessions that are not yet uploaded.
            if (item instanceof Session) {
                Session session = (Session) item;
                SessionHistoryDetailsActivity_
                        .intent(SessionHistoryListFragment.this.getActivity())
                        .sessonID(session.getExternalId())
                        .start();
            } else if (item instanceof LocalSession) {
                final LocalSession localSession = (LocalSession) item;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder
                        .setTitle("Please confirm")
                        .setMessage("Do you wish to upload this session?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The upload runs in the service. The list refreshes when the
                                // service later calls notifyObservers.
                                SessionHistoryService.uploadLocal(getActivity(), localSession.getId());
                                swipeHandler.showProgress(true);
                            }
                        })
                        .setNegativeButton("No", null);
                builder.create().show();
            }

        }

        @Override
        public void notifyError(com.belvavia.observer.Error error) {
            showError(error);
            swipeHandler.showProgress(false);
        }

        @UiThread
        void showError(com.belvavia.observer.Error error) {
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        }


        @Override
        public void notifyChange() {
            swapData();
            swipeHandler.showProgress(false);
        }

        @Override
        public void swipePerformed() {
            // Offline, no request is made and the swipe handler is told to show a connection
            // error.
            if (InternetUtils.hasInternetConnection(getActivity())) {
                SessionHistoryService.get(getActivity());
            } else {
                swipeHandler.connectionError(true);
            }
        }

        @Override
        public void actionPerformed(int id, final Session item) {
            // Only the delete_session action is handled; any other id is ignored.
            if (id == R.id.delete_session) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder
                        .setTitle("Archive Session")
                        .setMessage("Are you sure you wish to archive this session?")
                        .setNegativeButton("No", null)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Connectivity is checked when the user confirms, not when the
                                // dialog opens.
                                if (InternetUtils.hasInternetConnection(getActivity())) {
                                    swipeHandler.showProgress(true);
                                    SessionHistoryService.archive(getActivity(), item);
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
