/*
 * Extends the annotated activity and its list fragment with the wiring their annotations ask for.
 * The activity copies the "trainerID" extra into its field before the base onCreate runs, and
 * copies it again on setIntent. The fragment subclass inflates its layout, attaches the item-click
 * listener to listContainer whenever a view is created, and posts showError and swapData to the
 * main thread. IntentBuilder_ starts the activity from a context, a platform fragment or a support
 * fragment, and routes startForResult so the result returns to whichever one started it.
 */
package com.belvavia.app.trainingprotocols;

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

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that adds extra injection, view-change notification and intent builders to the
 * annotated activity. Start this class, not the base, or trainerID stays unset.
 */
public final class ProtocolListActivity_ extends ProtocolListActivity
    implements HasViews
{

    /**
     * Same key that trainerID() writes and injectExtras_ reads.
     */
    public final static String TRAINER_ID_EXTRA = "trainerID";

    /**
     * Collects the view-change listeners registered while this activity is being created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps the process-wide notifier in, so registrations made during init and the base
        // onCreate land here, and swaps it back afterwards so later creations are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must run before super.onCreate, because the base passes trainerID to the fragment there.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of another type fails with ClassCastException where the caller
        // uses it.
        return ((T) findViewById(id));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires after the content exists, so registered listeners can look up views; the same
        // happens for all three setContentView forms.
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

    public static ProtocolListActivity_.IntentBuilder_ intent(Context context) {
        return new ProtocolListActivity_.IntentBuilder_(context);
    }

    public static ProtocolListActivity_.IntentBuilder_ intent(Fragment fragment) {
        // Fragment-based builders let startForResult deliver the result to that fragment rather
        // than to its activity.
        return new ProtocolListActivity_.IntentBuilder_(fragment);
    }

    public static ProtocolListActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ProtocolListActivity_.IntentBuilder_(supportFragment);
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // With no extras, or no trainerID key, the field keeps its value, which is null on first
        // creation.
        if (extras_!= null) {
            if (extras_.containsKey(TRAINER_ID_EXTRA)) {
                this.trainerID = ((String) extras_.getString(TRAINER_ID_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Updates the field from a new intent; the fragment already created keeps the trainerID
        // from its own arguments.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ProtocolListActivity_.IntentBuilder_>
    {

        /**
         * At most one of the two fragment fields is set, by the constructor used; both stay null
         * for the context constructor.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ProtocolListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ProtocolListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ProtocolListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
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
                        // A context that is not an activity cannot receive a result, so the
                        // activity is started plainly and requestCode is not used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * A null value still stores the key, so the injected field becomes null rather than
         * keeping an old value.
         */
        public ProtocolListActivity_.IntentBuilder_ trainerID(String trainerID) {
            return super.extra(TRAINER_ID_EXTRA, trainerID);
        }

    }

    /**
     * Gives the fragment a content view, click wiring and main-thread posting; newInstance in the
     * base creates this class.
     */
    public static final class ProtocolListFragment_
        extends ProtocolListFragment
        implements HasViews, OnViewChangedListener
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        /**
         * Held from onCreateView until onDestroyView and used for view lookups in between.
         */
        private View contentView_;

        public ProtocolListFragment_() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            // The swap around init_ makes its registration go to this fragment's notifier, which
            // onViewCreated later fires.
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            if (contentView_ == null) {
                // Before onCreateView or after onDestroyView there is no view to search.
                return null;
            }
            return ((T) contentView_.findViewById(id));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                // The base fragment returns no view of its own here, so the layout named in
                // @EFragment is inflated.
                contentView_ = inflater.inflate(R.layout.fragment_share_protocol, container, false);
            }
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            contentView_ = null;
        }

        private void init_(Bundle savedInstanceState) {
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Each new view is announced, so onViewChanged re-attaches the click listener after a
            // view is recreated.
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        public static ProtocolListFragment_.FragmentBuilder_ builder() {
            return new ProtocolListFragment_.FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // Null when the layout has no listContainer, in which case no click listener is
            // attached.
            AdapterView<?> _listContainer = ((AdapterView<?> ) hasViews.internalFindViewById(R.id.listContainer));
            if (_listContainer!= null) {
                _listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Passes whatever the adapter holds at the tapped position, so
                        // protocolClicked checks the item's type.
                        ProtocolListFragment_.this.protocolClicked(parent.getAdapter().getItem(position));
                    }

                }
                );
            }
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<ProtocolListActivity_.ProtocolListFragment_.FragmentBuilder_, ProtocolListFragment>
        {


            @Override
            public ProtocolListFragment build() {
                ProtocolListActivity_.ProtocolListFragment_ fragment_ = new ProtocolListActivity_.ProtocolListFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

        @Override
        void showError(final com.belvavia.observer.Error error) {
            // Queues the base body on the main thread with no delay, so the toast is shown from
            // the main thread whichever thread reported the error.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ProtocolListFragment_.super.showError(error);
                }

            }, 0L);
        }

        @Override
        void swapData() {
            // Queues the base body on the main thread with no delay; it reads the repositories
            // only when it runs.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ProtocolListFragment_.super.swapData();
                }

            }, 0L);
        }

    }

}
