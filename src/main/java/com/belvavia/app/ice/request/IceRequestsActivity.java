/*
 * Hosts a list of ICE requests in a retained support fragment. The activity adds the fragment
 * once. While resumed, the fragment observes IceRequestsSingletone and rebuilds its list adapter
 * from the singleton's repository on each resume and each notifyChange; on notifyError it shows a
 * toast. Loads are requested from IceRequestsService when the fragment is first created and on
 * swipe-to-refresh, but only while InternetUtils reports a connection. Clicking a row opens
 * ViewRequestActivity for that request's external ID.
 */
package com.belvavia.app.ice.request;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.model.session.ICERequest;
import com.belvavia.observer.IObserver;
import com.belvavia.utils.InternetUtils;
import com.belvavia.utils.swiperefresh.ISwipeCallback;
import com.belvavia.utils.swiperefresh.SwipeHandler;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;

@EActivity
public class IceRequestsActivity extends FragmentActivity {
    private static final String TAG = IceRequestsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);
        // The underscore subclass is instantiated so that the click binding and the UI-thread
        // wrappers for showError and dataChanged apply.
        // On recreation the fragment manager restores the retained fragment itself.
        if (savedInstanceState == null) {
            IceRequestsActivity_.IceRequestsFragment_ fragment = new IceRequestsActivity_.IceRequestsFragment_();
            getSupportFragmentManager().beginTransaction().add(R.id.container,fragment).commit();
        }
    }

    @EFragment
    public static class IceRequestsFragment extends Fragment implements IObserver, ISwipeCallback {

        private SwipeHandler swipeHandler;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            setHasOptionsMenu(true);
            super.onCreate(savedInstanceState);

            if(InternetUtils.hasInternetConnection(getActivity())){
                // With setRetainInstance(true) below, onCreate is not called again when the
                // activity is recreated for a configuration change, so a rotation starts no new
                // load.
                IceRequestsService.get(getActivity());
            }

            setRetainInstance(true);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            return inflater.inflate(R.layout.fragment_ice_request, container, false);
        }


        @Override
        public void onResume() {
            // A fresh SwipeHandler is built on each resume and dropped in onPause, so it belongs
            // to the view of the current resumed period.
            swipeHandler = new SwipeHandler(this, this);

            // The fragment observes only between onResume and onPause, so notifications come in
            // only while it is resumed.
            IceRequestsSingletone.getInstance().addObserver(this);

            // A null list means nothing has loaded yet: with a connection the progress indicator
            // shows, without one the connection error shows.
            if(IceRequestsSingletone.getInstance().getIceRequestsRepository().getAll() == null) {
                if (InternetUtils.hasInternetConnection(getActivity())) {
                    swipeHandler.showProgress(true);
                } else {
                    swipeHandler.connectionError(true);
                }
            }

            // The adapter is rebuilt from the current repository list, so changes made while
            // paused appear on return.
            swipeHandler.getListContainer().setAdapter(new IceRequestsListAdapter(getActivity(), IceRequestsSingletone.getInstance().getIceRequestsRepository().getAll()));

            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();

            // The observer callbacks use swipeHandler directly, so the fragment stops observing
            // before the handler is cleared.
            IceRequestsSingletone.getInstance().removeObserver(this);

            swipeHandler = null;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
        }

        // ---------------------------------------------------------------------
        // Items and events
        // ---------------------------------------------------------------------

        @ItemClick(R.id.listContainer)
        public void listClick(int position){
            // The position indexes the repository list directly, so it must match the list the
            // adapter was built from; IceRequestsFragment_ binds this method to row clicks.
            ICERequest currentObject = IceRequestsSingletone.getInstance().getIceRequestsRepository().getAll().get(position);
            ViewRequestActivity_.intent(this.getActivity()).iceGuid(currentObject.getExternalID()).start();
        }

        // ---------------------------------------------------------------------
        // UI
        // ---------------------------------------------------------------------

        @Override
        public void notifyError(com.belvavia.observer.Error error) {
            // The progress indicator is hidden on the calling thread; the IceRequestsFragment_
            // override moves only the toast and the adapter refresh to the main thread.
            swipeHandler.showProgress(false);
            showError(error);
        }

        @Override
        public void notifyChange() {
            swipeHandler.showProgress(false);
            dataChanged();
        }

        @UiThread
        void showError(com.belvavia.observer.Error error) {
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        }

        @UiThread
        void dataChanged() {
            // Paused since the change was posted: onResume sets the adapter anew.
            if (swipeHandler == null) return;
            swipeHandler.getListContainer().setAdapter(new IceRequestsListAdapter(getActivity(), IceRequestsSingletone.getInstance().getIceRequestsRepository().getAll()));
        }

        @Override
        public void swipePerformed() {
            // A swipe reloads only with a connection; without one it shows the connection error
            // instead.
            if(InternetUtils.hasInternetConnection(getActivity())) {
                IceRequestsService.get(getActivity());
            } else {
                swipeHandler.connectionError(true);
            }
        }
    }

}
