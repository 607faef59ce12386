/*
 * Hosts a list of work types and rider connections that can also act as a picker returning a
 * chosen tag to the activity that started it. The fragment observes ConnectionsSingletone and
 * WorktypeSingletone while resumed and rebuilds its adapter on each change or error. Clicking a
 * connection opens OwnerWorktypesListActivity_ for that horse owner with request code 202, and the
 * activity passes that result straight back to its own caller. Deleting a tag asks for
 * confirmation, then sends the request through WorktypeService, whose observer callback ends the
 * progress display.
 */
package com.belvavia.app.worktypes;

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
import com.belvavia.model.session.WorkTypeTag;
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
 * Activity with the worktype_list options menu that holds a single WorktypeListFragment in its
 * container.
 */
@EActivity
@OptionsMenu(R.menu.worktype_list)
public class WorktypesListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the existing, retained fragment, and adding again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, WorktypeListFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 202) {
            setResult(resultCode, data);
            finish();
        }
    }

    @OptionsItem(R.id.action_worktype_new)
    void newTag() {
        // Opens the detail screen for a new tag without expecting a result.
        WorktypeDetailActivity_.intent(this).start();
    }

    @EFragment(R.layout.fragment_worktype_list)
    public static class WorktypeListFragment extends Fragment implements IObserver, ISwipeCallback, IPopoupCallback<WorkTypeTag> {

        protected static final String TAG = WorktypesListActivity.class.getSimpleName() + "$" + WorktypeListFragment.class.getSimpleName();

        private SwipeHandler swipeHandler;

        public static WorktypeListFragment newInstance() {
            // Returns the subclass so view injection, the item click binding and the main-thread
            // wrappers apply.
            return new WorktypesListActivity_.WorktypeListFragment_();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requests connections once when none are cached; the result arrives later through
            // notifyChange or notifyError.
            if (ConnectionsSingletone.getInstance().getOwnerConnections() == null) {
                ConnectionsService.get(getActivity());
            }
            // Keeps this fragment instance across configuration changes, so onCreate and the
            // connection fetch don't repeat on rotation.
            setRetainInstance(true);
        }

        /**
         * A clicked item is a WorkTypeTag or a RiderConnection. A tag is returned only when this
         * activity was started for a result; otherwise clicking a tag does nothing.
         */
        @ItemClick(R.id.listContainer)
        void worktypeClicked(Object worktype) {
            // Clicked on a worktype
            if (worktype instanceof WorkTypeTag && getActivity().getCallingActivity() != null) {
                Intent data = new Intent();
                data.putExtra("tag", (WorkTypeTag)worktype);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            } else if (worktype instanceof RiderConnection) {
                // Opens the owner's list for the connection's horse owner, not for the rider.
                String userId = ((RiderConnection)worktype).getHorseOwner().getId();
                // Calling for result if worktypeClicked was called from another activity
                if (getActivity().getCallingActivity() != null) {
                    // Requests a result only when this activity was itself started for one, so a
                    // tag picked there can flow back through onActivityResult.
                    OwnerWorktypesListActivity_.intent(getActivity())
                            .ownerID(userId)
                            .startForResult(202);
                } else {
                    OwnerWorktypesListActivity_.intent(getActivity())
                            .ownerID(userId)
                            .start();
                }
            }
        }

        @Override
        public void onResume() {
            swipeHandler = new SwipeHandler(this, this);
            // Observers are added on resume and removed in onPause, so updates while paused are
            // missed; the adapter rebuilt on the next line covers that on return.
            ConnectionsSingletone.getInstance().addObserver(this);
            WorktypeSingletone.getInstance().addObserver(this);
            swipeHandler.getListContainer().setAdapter(new WorktypeAdapter(getActivity(), this));
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            ConnectionsSingletone.getInstance().removeObserver(this);
            WorktypeSingletone.getInstance().removeObserver(this);
        }

        @Override
        public void notifyError(com.belvavia.observer.Error error) {
            // Stops the refresh indicator, then shows the message through showError, which runs on
            // the main thread.
            swipeHandler.showProgress(false);
            showError(error);
        }

        @UiThread
        void showError(com.belvavia.observer.Error error) {
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void notifyChange() {
            // Any change from either singleton ends the refresh and rebuilds the adapter on the
            // main thread.
            swipeHandler.showProgress(false);
            swapData();
        }

        @UiThread
        void swapData() {
            swipeHandler.getListContainer().setAdapter(new WorktypeAdapter(getActivity(), this));
        }

        @Override
        public void swipePerformed() {
            // A swipe refreshes only the connections; without a connection it shows the swipe
            // handler's connection error instead.
            if (InternetUtils.hasInternetConnection(getActivity())) {
                ConnectionsService.get(getActivity());
            } else {
                swipeHandler.connectionError(true);
            }
        }

        @Override
        public void actionPerformed(int viewId, final WorkTypeTag tag) {
            // Only the delete action is handled; other view ids are ignored.
            if (viewId == R.id.delete_worktype) {
                // constructing a dialog to confirm deleting the worktype
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getString(R.string.delete_worktype_title))
                        .setMessage(String.format(getActivity().getString(R.string.delete_worktype_message), tag.getTagName()))
                        .setNegativeButton("No", null)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Connectivity is checked when Yes is pressed, not when the dialog
                                // opens; the progress shown here ends in notifyChange or
                                // notifyError once the service reports back.
                                if (InternetUtils.hasInternetConnection(getActivity())) {
                                    swipeHandler.showProgress(true);
                                    WorktypeService.delete(getActivity(), tag);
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
