/*
 * Adds view wiring and extra injection to OwnerLocationListActivity and its nested
 * OwnerLocationsListFragment. The activity copies the ownerID extra from its intent into the
 * inherited ownerID field, both in onCreate and whenever setIntent replaces the intent. Each class
 * installs its own OnViewChangedNotifier around init_ and the base onCreate. The fragment
 * registers itself there and, once its view exists, hooks taps on listContainer to
 * locationsClicked with the tapped Location. IntentBuilder_ carries ownerID into the launch
 * intent, FragmentBuilder_ builds the fragment subclass, and showError and swapData are redirected
 * to the main thread.
 */
package com.belvavia.app.locations;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belvavia.R;
import com.belvavia.model.session.Location;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the ownerID extra, notifies view changes and offers intent builders.
 * Start this class, not the base, or ownerID stays unset.
 */
public final class OwnerLocationListActivity_ extends OwnerLocationListActivity
    implements HasViews
{

    /**
     * Extra key shared by the builder's ownerID method and injectExtras_; both sides must use this
     * constant for the value to arrive.
     */
    public final static String OWNER_ID_EXTRA = "ownerID";

    /**
     * Activity-level notifier, current only while onCreate runs init_ and the base onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate, which hands ownerID to the fragment.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores whichever notifier was current before, so this one does not stay installed
        // after onCreate returns.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Looks the id up across the whole activity window; the cast to T is unchecked and fails
        // at the caller if the view type differs.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // After the base sets the view, listeners are told so they can bind to the new views; the
        // other two overloads do the same.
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
     * Starting point for a launch: chain ownerID(...) on the returned builder, then call one of
     * its start methods.
     */
    public static OwnerLocationListActivity_.IntentBuilder_ intent(Context context) {
        return new OwnerLocationListActivity_.IntentBuilder_(context);
    }

    public static OwnerLocationListActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new OwnerLocationListActivity_.IntentBuilder_(fragment);
    }

    public static OwnerLocationListActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new OwnerLocationListActivity_.IntentBuilder_(supportFragment);
    }

    private void injectExtras_() {
        // A null extras bundle or a missing key leaves ownerID as it was; the method does not
        // clear it.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(OWNER_ID_EXTRA)) {
                // getString returns null if the key holds a non-string value, so ownerID can still
                // end up null.
                this.ownerID = ((String) extras_.getString(OWNER_ID_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras after the base stores the new intent, so ownerID follows it;
        // anything built earlier from the old ownerID is not refreshed.
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Fragment subclass created by FragmentBuilder_; it listens to its own notifier to bind list
     * taps.
     */
    public static final class OwnerLocationsListFragment_
        extends OwnerLocationListActivity.OwnerLocationsListFragment
        implements HasViews, OnViewChangedListener
    {

        /**
         * Root returned by onCreateView; it is null outside the view lifecycle.
         */
        private View contentView_;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Makes the fragment's notifier current, so init_ registers the fragment with it and
            // not with the activity's.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Prefers the base class view and inflates fragment_location_list only when that view
            // is null.
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_location_list, container, false);
            }
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Clearing the root makes internalFindViewById return null after destruction instead
            // of views from the old hierarchy.
            contentView_ = null;
        }

        private void init_(Bundle savedInstanceState) {
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Fires after super, so the base setup on the view is done and contentView_ is already
            // set.
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            // With no root, which is the case before onCreateView or after onDestroyView, the
            // lookup returns null.
            if (contentView_ == null) {
                return null;
            }
            return ((T) contentView_.findViewById(id));
        }

        public static OwnerLocationsListFragment_.FragmentBuilder_ builder() {
            return new OwnerLocationsListFragment_.FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // If the layout lacks listContainer, no click listener is set.
            AdapterView<?> _listContainer = ((AdapterView<?> ) hasViews.internalFindViewById(R.id.listContainer));
            if (_listContainer!= null) {
                _listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The list's adapter must return a Location at every tappable position,
                        // since the item is cast before locationsClicked.
                        OwnerLocationsListFragment_.this.locationsClicked(((Location) parent.getAdapter().getItem(position)));
                    }

                }
                );
            }
        }

        @Override
        void showError(final com.belvavia.observer.Error error) {
            // Posts the base showError to the main thread with zero delay, so it may be called
            // from worker threads.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OwnerLocationsListFragment_.super.showError(error);
                }

            }
            , 0L);
        }

        @Override
        void swapData() {
            // Likewise defers the base swapData to the main thread, where the list's views can be
            // touched.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OwnerLocationsListFragment_.super.swapData();
                }

            }
            , 0L);
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<OwnerLocationsListFragment_.FragmentBuilder_, OwnerLocationListActivity.OwnerLocationsListFragment>
        {


            @Override
            public OwnerLocationListActivity.OwnerLocationsListFragment build() {
                // Builds the subclass rather than the base, so this class's wiring is active, and
                // hands it the builder's args.
                OwnerLocationsListFragment_ fragment_ = new OwnerLocationsListFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

    }

    /**
     * Intent builder for OwnerLocationListActivity_; its ownerID method adds the extra that
     * injectExtras_ reads.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<OwnerLocationListActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OwnerLocationListActivity_.class);
        }

        /**
         * Uses the fragment's activity as the context, so the fragment must be attached when this
         * builder is made.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), OwnerLocationListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), OwnerLocationListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launcher order is support fragment (with no options passed), then platform
            // fragment, then an Activity via ActivityCompat. Any other Context gets a plain
            // startActivity, which ignores the request code.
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

        public OwnerLocationListActivity_.IntentBuilder_ ownerID(String ownerID) {
            // Returns the builder for chaining. A null ownerID is stored as a null extra, which
            // injectExtras_ then copies as null.
            return super.extra(OWNER_ID_EXTRA, ownerID);
        }

    }

}
