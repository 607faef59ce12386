/*
 * Activity that hosts a fragment listing the user's active sessions. The fragment listens to
 * ActiveSessionSingletone while it is resumed, shows the repository's current list and hides the
 * progress indicator when notified of a change or an error. Loading is done through
 * ActiveSessionService.get, both on creation and on each swipe refresh. Tapping a row opens the
 * details activity for that session's ID.
 */
package com.belvavia.app.activesession;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.model.session.ActiveSession;
import com.belvavia.observer.Error;
import com.belvavia.observer.IObserver;
import com.belvavia.utils.swiperefresh.ISwipeCallback;
import com.belvavia.utils.swiperefresh.SwipeHandler;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;

/**
 * Activity with a fragment displaying a list of sessions.
 */
@EActivity
public class ActiveSessionListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);
        // On recreation the fragment manager restores the existing fragment, so adding a new one
        // here would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ActiveSessionListFragment.newInstance())
                    .commit();
        }
    }

    @EFragment(R.layout.fragment_session_history_list)
    public static class ActiveSessionListFragment extends Fragment implements IObserver, ISwipeCallback {
        protected static final String TAG = ActiveSessionListActivity.class.getSimpleName() + "$" + ActiveSessionListFragment.class.getSimpleName();
        private SwipeHandler swipeHandler;

        public static Fragment newInstance() {
            return new ActiveSessionListActivity_.ActiveSessionListFragment_();
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // The same call that swipePerformed makes; its outcome reaches this fragment only
            // through notifyChange or notifyError.
            ActiveSessionService.get(getActivity());
            // A retained fragment is not created again on a configuration change, so this load is
            // not repeated when the screen rotates.
            setRetainInstance(true);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Observing is paired with removeObserver in onPause, so notifications only arrive
            // while the fragment is resumed.
            ActiveSessionSingletone.getInstance().addObserver(this);

            swipeHandler = new SwipeHandler(this, this);
            // The spinner stays visible while the repository list is still null, meaning no list
            // has been set yet.
            swipeHandler.showProgress(ActiveSessionSingletone.getInstance().getActiveSessionRepository().getAll() == null);
            // A new adapter is built on every resume from the list as it is now; later changes
            // arrive through swapData.
            swipeHandler.getListContainer().setAdapter(new ActiveSessionAdapter(getActivity(), ActiveSessionSingletone.getInstance().getActiveSessionRepository().getAll()));
        }

        @Override
        public void onPause() {
            ActiveSessionSingletone.getInstance().removeObserver(this);
            super.onPause();
        }

        /**
         * The generated subclass posts this to the UI thread, so it can be called from whichever
         * thread delivers the notification.
         */
        @UiThread
        void swapData() {
            ((ActiveSessionAdapter) swipeHandler.getListContainer().getAdapter()).swapData(ActiveSessionSingletone.getInstance().getActiveSessionRepository().getAll());
        }

        @ItemClick(R.id.listContainer)
        void activeSessionClick(final ActiveSession session){
            // Only the session's ID is passed; the details activity looks the session up itself.
            ActiveSessionDetailsActivity_.intent(getActivity()).activeSessionID(session.getActiveSessionId()).start();
        }

        @Override
        public void notifyError(Error error) {
            showError(error);
            swipeHandler.showProgress(false);
        }

        @UiThread
        void showError(Error error){
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void notifyChange() {
            swapData();
            swipeHandler.showProgress(false);
        }

        @Override
        public void swipePerformed() {
            ActiveSessionService.get(getActivity());
        }
    }
}
