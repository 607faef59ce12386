/*
 * Extends LocationsDetailActivity and its nested LocationDetailFragment with view binding, intent
 * and fragment builders, and UI-thread dispatch. Each onCreate installs its own
 * OnViewChangedNotifier around init_ and super.onCreate, then puts the previous notifier back.
 * Listeners registered during creation therefore attach to this component's notifier. After the
 * activity sets its content view, or after the fragment's onViewCreated, the notifier calls
 * onViewChanged. onViewChanged looks up widgets through internalFindViewById and wires the save
 * button. The fragment's showProgress, showError and onLocationPosted overrides run the parent's
 * version on the UI thread, so they can be called from a background thread.
 */
package com.belvavia.app.locations;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvavia.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationsDetailActivity_
    extends LocationsDetailActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The global current notifier is swapped for this one only for the duration of creation.
        // Any registerOnViewChangedListener call made by init_ or super.onCreate lands here, and
        // the caller's notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Listeners are notified only after the layout is in place, so their lookups find the new
        // views. All three setContentView overloads follow the same order.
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
     * These are the entry points for starting this activity. The Fragment overloads remember the
     * fragment, so startForResult starts the activity from that fragment rather than from its
     * host.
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

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LocationsDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity becomes the builder's context, so the fragment has to
            // be attached when the builder is created.
            super(fragment.getActivity(), LocationsDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LocationsDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The starter is chosen in this order: a support fragment, then a framework fragment,
            // then the context if it is an Activity. Only the last fallback, a plain Context, uses
            // startActivity, and in that case no result comes back to requestCode.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat
                            .startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Wraps the same context for anything the caller does after the start.
            return new PostActivityStarter(context);
        }

    }

    /**
     * The detail fragment, with its views bound after creation and its progress, error and posted
     * callbacks routed to the UI thread.
     */
    public static final class LocationDetailFragment_
        extends LocationDetailFragment
        implements HasViews, OnViewChangedListener
    {

        private View contentView_;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            // contentView_ is held only between onCreateView and onDestroyView. Outside that
            // window every lookup returns null, and onViewChanged then binds null widgets.
            if (contentView_ == null) {
                return null;
            }
            return ((T) contentView_.findViewById(id));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The parent is asked for a view first. Only when it returns null is
            // fragment_location_detail inflated, unattached, so the fragment manager can add it to
            // container itself.
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_location_detail, container, false);
            }
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Clears the view and the bound widget references once the view is gone, because the
            // fragment can outlive its view. They are bound again on the next onViewCreated.
            contentView_ = null;
            editTextName = null;
            progressBar = null;
            buttonSave = null;
        }

        private void init_(Bundle savedInstanceState) {
            // Must run while onCreate has this fragment's notifier installed, so the registration
            // targets that notifier. setHasOptionsMenu(true) is what makes onCreateOptionsMenu get
            // called.
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            setHasOptionsMenu(true);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Runs after onCreateView has stored contentView_, so onViewChanged searches the newly
            // inflated layout.
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        public static FragmentBuilder_ builder() {
            return new FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            editTextName = ((TextView) hasViews.internalFindViewById(R.id.editTextName));
            progressBar = hasViews.internalFindViewById(R.id.progressBar);
            buttonSave = ((Button) hasViews.internalFindViewById(R.id.buttonSave));
            // The click handler is attached only when the layout contains buttonSave. Each click
            // calls saveClicked on this fragment.
            if (buttonSave!= null) {
                buttonSave.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        LocationDetailFragment_.this.saveClicked();
                    }

                }
                );
            }
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
            // The locations_detail items are inflated into the menu before the parent's handling
            // runs.
            inflater.inflate(R.menu.locations_detail, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        void showProgress(final boolean showProgress) {
            // The parent's showProgress is posted to the UI thread with zero delay, so a
            // background thread may call this. showError and onLocationPosted below follow the
            // same pattern.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LocationDetailFragment_ .super.showProgress(showProgress);
                }

            }
            , 0L);
        }

        @Override
        void showError(final com.belvavia.observer.Error e) {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LocationDetailFragment_ .super.showError(e);
                }

            }
            , 0L);
        }

        @Override
        void onLocationPosted() {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LocationDetailFragment_ .super.onLocationPosted();
                }

            }
            , 0L);
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, LocationDetailFragment>
        {


            @Override
            public LocationDetailFragment build() {
                // The builder creates this subclass rather than the plain parent, so the view
                // binding and UI-thread overrides are in effect. The arguments collected by the
                // builder are attached to it.
                LocationDetailFragment_ fragment_ = new LocationDetailFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

    }

}
