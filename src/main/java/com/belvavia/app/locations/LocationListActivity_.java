/*
 * Extends LocationListActivity and its nested list fragment with view-change wiring, menu handling
 * and builders. During onCreate each class makes its own OnViewChangedNotifier the current one,
 * runs init_, calls the base onCreate and then restores the previous notifier. Whenever content
 * views appear, that notifier calls onViewChanged on the listeners registered with it. The
 * fragment registers itself in init_ and keeps its inflated root in contentView_ for view lookups.
 * Once notified, it binds item clicks on listContainer to locationClicked, while showError and
 * swapData are pushed to the main thread.
 */
package com.belvavia.app.locations;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belvavia.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of LocationListActivity that wires the options menu and view-change callbacks, and
 * offers intent builders for starting it.
 */
public final class LocationListActivity_ extends LocationListActivity
    implements HasViews
{

    /**
     * Notifier for this activity's view-change listeners; it is the current one only between the
     * two replaceNotifier calls in onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this notifier before init_ and the base onCreate means any listener
        // registered in that span attaches to this activity. The notifier that replaceNotifier
        // returns is put back afterwards, so it is current again for other components.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Runs while this activity's notifier is current; it does nothing here.
     */
    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked, so a wrong expected type fails only where the caller uses
        // the result.
        return ((T) findViewById(id));
    }

    /**
     * Each setContentView overload calls the base first so the new views exist, then notifies
     * listeners so they can look those views up.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry points for starting this activity; the three overloads differ only in which object
     * later launches it in startForResult.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Inflates location_list into the menu, then returns the base result, which decides whether
     * the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.location_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_location_new is consumed here by calling newLocation and returning true; every
        // other id goes to the base handler.
        switch (item.getItemId()) {
            case R.id.action_location_new:
                this.newLocation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the launch intent for LocationListActivity_ and remembers an optional fragment so the
     * launch goes through that fragment instead of its activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<LocationListActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LocationListActivity_.class);
        }

        /**
         * Takes the fragment's activity as the context, so the fragment must already be attached
         * when the builder is made.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), LocationListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LocationListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launcher is chosen in this order: support fragment, platform fragment, Activity
            // context, then any other Context. The support-fragment call passes no options. The
            // last branch uses plain startActivity, so a builder made from, say, an Application
            // context gets no result for the request code.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

    /**
     * Fragment subclass that FragmentBuilder_ below instantiates; it acts as its own
     * OnViewChangedListener to bind list clicks.
     */
    public static final class LocationListFragment_
        extends LocationListActivity.LocationListFragment
        implements HasViews, OnViewChangedListener
    {

        /**
         * Fragment-local notifier, separate from the activity's, fired from onViewCreated.
         */
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        /**
         * Root view from onCreateView; it is null before that call and after onDestroyView, and
         * internalFindViewById returns null in those spans.
         */
        private View contentView_;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Same notifier swap as the activity's onCreate, so init_ registers this fragment with
            // the fragment's own notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            if (contentView_ == null) {
                return null;
            }
            return ((T) contentView_.findViewById(id));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The base view wins when it is non-null; only when the base returns null is
            // fragment_location_list inflated, unattached, for the container to add.
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_location_list, container, false);
            }
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Dropping the root lets the destroyed hierarchy be released and makes later lookups
            // return null instead of stale views.
            contentView_ = null;
        }

        private void init_(Bundle savedInstanceState) {
            // Registers with the notifier made current in onCreate, so onViewChanged runs when
            // onViewCreated fires that notifier.
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // By now contentView_ is set from onCreateView, so onViewChanged can find
            // listContainer.
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        public static LocationListFragment_.FragmentBuilder_ builder() {
            return new LocationListFragment_.FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // A layout without listContainer leaves clicks unbound, with no error.
            AdapterView<?> _listContainer = ((AdapterView<?> ) hasViews.internalFindViewById(R.id.listContainer));
            if (_listContainer!= null) {
                _listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Passes the adapter's object at the clicked position, not the view or the
                        // row id, to locationClicked.
                        LocationListFragment_.this.locationClicked(parent.getAdapter().getItem(position));
                    }

                }
                );
            }
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<LocationListFragment_.FragmentBuilder_, LocationListActivity.LocationListFragment>
        {


            @Override
            public LocationListActivity.LocationListFragment build() {
                // Creates the subclass so the wiring above applies, then attaches the arguments
                // bundle collected by the builder.
                LocationListFragment_ fragment_ = new LocationListFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

        @Override
        void showError(final com.belvavia.observer.Error error) {
            // Hands the base call to the main thread with zero delay, so callers on a worker
            // thread can report errors. The error is final so the Runnable can capture it.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LocationListFragment_.super.showError(error);
                }

            }, 0L);
        }

        @Override
        void swapData() {
            // Same hand-off for swapData, so the list update runs on the main thread.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LocationListFragment_.super.swapData();
                }

            }, 0L);
        }

    }

}
