/*
 * Subclasses the activity and its fragment to supply the wiring the annotations ask for. The
 * activity subclass copies the sessonID extra into the inherited field before the parent onCreate
 * runs, and again whenever setIntent replaces the intent. IntentBuilder_ builds the launch intent
 * and starts it from a support fragment, a framework fragment, an activity or a plain context. The
 * fragment subclass binds each view field once the view is created and clears those fields when
 * the view is destroyed. It also reposts showProgress, showError and displaySessionData to the UI
 * thread, and FragmentBuilder_ builds it as an alternative to newInstance.
 */
package com.belvavia.app.sessionhistory;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvavia.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SessionHistoryDetailsActivity_
    extends SessionHistoryDetailsActivity
    implements HasViews
{

    /**
     * Intent extra key, written by the builder's sessonID method and read by injectExtras_.
     */
    public final static String SESSON_ID_EXTRA = "sessonID";

    /**
     * Notifier that is current while onCreate runs, so any listener registered then is told when
     * setContentView replaces the content.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so registrations made during init_ attach to it, and
        // restores the previous one afterwards so that separate creations do not share listeners.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate because the parent passes sessonID to the
        // fragment there.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; a wrong expected type fails with ClassCastException where the
        // caller assigns the result.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    /**
     * Each setContentView overload notifies only after the view is set, so listeners can already
     * look up views in it.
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

    public static SessionHistoryDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new SessionHistoryDetailsActivity_.IntentBuilder_(context);
    }

    public static SessionHistoryDetailsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SessionHistoryDetailsActivity_.IntentBuilder_(fragment);
    }

    public static SessionHistoryDetailsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SessionHistoryDetailsActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Leaves sessonID untouched when the intent has no extras or lacks the key, so the field then
     * stays null.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SESSON_ID_EXTRA)) {
                sessonID = extras_.getString(SESSON_ID_EXTRA);
            }
        }
    }

    /**
     * Reinjects so the field follows the new intent; a fragment already added keeps the ID it was
     * created with.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Remembers the launching fragment, if any, so that startForResult can route the result back
     * to it; the context comes from that fragment's activity or from the given context.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<SessionHistoryDetailsActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SessionHistoryDetailsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SessionHistoryDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SessionHistoryDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Prefers the support fragment, then the framework fragment, then an Activity context; a
         * context that is not an activity can only start the activity without a result, so
         * requestCode is dropped in that branch.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the ID under SESSON_ID_EXTRA, the key that injectExtras_ reads back.
         */
        public SessionHistoryDetailsActivity_.IntentBuilder_ sessonID(String sessonID) {
            return super.extra(SESSON_ID_EXTRA, sessonID);
        }

    }

    /**
     * The concrete type returned by newInstance; it adds view binding and UI-thread dispatch to
     * the parent fragment.
     */
    public static final class SessionHistoryDetailFragment_
        extends SessionHistoryDetailFragment
        implements HasViews, OnViewChangedListener
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        private View contentView_;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Same notifier swap as in the activity; init_ registers this fragment as a listener
            // on its own notifier, so the notification from onViewCreated reaches onViewChanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The parent does not override onCreateView, so the framework default returns null and
            // the layout named in the annotation is inflated without attaching it, since the
            // fragment manager adds it to the container.
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_session_history_details, container, false);
            }
            return contentView_;
        }

        /**
         * Drops every view reference so the retained fragment does not hold the old view tree
         * across configuration changes.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            contentView_ = null;
            textDetailsHorse = null;
            textDetailsLocation = null;
            textDetailsRider = null;
            textDetailsStartTime = null;
            textDetailsEndTime = null;
            textStatSessionTime = null;
            textStatDistance = null;
            textStatSpeedMax = null;
            textStatSpeedAvg = null;
            textStatHrMax = null;
            textStatHrAvg = null;
            textHrZone0 = null;
            textHrZone1 = null;
            textHrZone2 = null;
            textHrZone3 = null;
            textHrZone4 = null;
            textHrZone5 = null;
            textGaitTimeWalk = null;
            textGaitTimeTrot = null;
            textGaitTimeCanter = null;
            textGaitTimeGallop = null;
            textGaitTimeFastGallop = null;
            textGaitWalk = null;
            textGaitTrot = null;
            textGaitCanter = null;
            textGaitGallopDistance = null;
            textGaitFastGallop = null;
            textGaitHRWalkAverages = null;
            textGaitHRTrotAverage = null;
            textGaitHRCanterAverage = null;
            textGaitHRGallopAverage = null;
            textGaitHRFastGallopAverage = null;
            textAltitudeMaximum = null;
            textAltitudeMinimum = null;
            textAltitudeTotalAscent = null;
            textAltitudeTotalDescent = null;
            formScroll = null;
            progressBar = null;
        }

        /**
         * Registers on whichever notifier is current, which onCreate has just set to this
         * fragment's own.
         */
        private void init_(Bundle savedInstanceState) {
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            // contentView_ is null before onCreateView and after onDestroyView, so lookups made
            // then return null.
            if (contentView_ == null) {
                return null;
            }
            return ((T) contentView_.findViewById(id));
        }

        public static FragmentBuilder_ builder() {
            return new FragmentBuilder_();
        }

        /**
         * Looks up each id in the fragment's content view; an id that is missing from the layout
         * leaves its field null.
         */
        public void onViewChanged(HasViews hasViews) {
            textDetailsHorse = ((TextView) hasViews.internalFindViewById(R.id.textDetailsHorse));
            textDetailsLocation = ((TextView) hasViews.internalFindViewById(R.id.textDetailsLocation));
            textDetailsRider = ((TextView) hasViews.internalFindViewById(R.id.textDetailsRider));
            textDetailsStartTime = ((TextView) hasViews.internalFindViewById(R.id.textDetailsStartTime));
            textDetailsEndTime = ((TextView) hasViews.internalFindViewById(R.id.textDetailsEndTime));
            textStatSessionTime = ((TextView) hasViews.internalFindViewById(R.id.textStatSessionTime));
            textStatDistance = ((TextView) hasViews.internalFindViewById(R.id.textStatDistance));
            textStatSpeedMax = ((TextView) hasViews.internalFindViewById(R.id.textStatSpeedMax));
            textStatSpeedAvg = ((TextView) hasViews.internalFindViewById(R.id.textStatSpeedAvg));
            textStatHrMax = ((TextView) hasViews.internalFindViewById(R.id.textStatHrMax));
            textStatHrAvg = ((TextView) hasViews.internalFindViewById(R.id.textStatHrAvg));
            textHrZone0 = ((TextView) hasViews.internalFindViewById(R.id.textHrZone0));
            textHrZone1 = ((TextView) hasViews.internalFindViewById(R.id.textHrZone1));
            textHrZone2 = ((TextView) hasViews.internalFindViewById(R.id.textHrZone2));
            textHrZone3 = ((TextView) hasViews.internalFindViewById(R.id.textHrZone3));
            textHrZone4 = ((TextView) hasViews.internalFindViewById(R.id.textHrZone4));
            textHrZone5 = ((TextView) hasViews.internalFindViewById(R.id.textHrZone5));
            textGaitTimeWalk = ((TextView) hasViews.internalFindViewById(R.id.textGaitTimeWalk));
            textGaitTimeTrot = ((TextView) hasViews.internalFindViewById(R.id.textGaitTimeTrot));
            textGaitTimeCanter = ((TextView) hasViews.internalFindViewById(R.id.textGaitTimeCanter));
            textGaitTimeGallop = ((TextView) hasViews.internalFindViewById(R.id.textGaitTimeGallop));
            textGaitTimeFastGallop = ((TextView) hasViews.internalFindViewById(R.id.textGaitTimeFastGallop));
            textGaitWalk = ((TextView) hasViews.internalFindViewById(R.id.textGaitWalk));
            textGaitTrot = ((TextView) hasViews.internalFindViewById(R.id.textGaitTrot));
            textGaitCanter = ((TextView) hasViews.internalFindViewById(R.id.textGaitCanter));
            textGaitGallopDistance = ((TextView) hasViews.internalFindViewById(R.id.textGaitGallopDistance));
            textGaitFastGallop = ((TextView) hasViews.internalFindViewById(R.id.textGaitFastGallop));
            textGaitHRWalkAverages = ((TextView) hasViews.internalFindViewById(R.id.textGaitHRWalkAverages));
            textGaitHRTrotAverage = ((TextView) hasViews.internalFindViewById(R.id.textGaitHRTrotAverage));
            textGaitHRCanterAverage = ((TextView) hasViews.internalFindViewById(R.id.textGaitHRCanterAverage));
            textGaitHRGallopAverage = ((TextView) hasViews.internalFindViewById(R.id.textGaitHRGallopAverage));
            textGaitHRFastGallopAverage = ((TextView) hasViews.internalFindViewById(R.id.textGaitHRFastGallopAverage));
            textAltitudeMaximum = ((TextView) hasViews.internalFindViewById(R.id.textAltitudeMaximum));
            textAltitudeMinimum = ((TextView) hasViews.internalFindViewById(R.id.textAltitudeMinimum));
            textAltitudeTotalAscent = ((TextView) hasViews.internalFindViewById(R.id.textAltitudeTotalAscent));
            textAltitudeTotalDescent = ((TextView) hasViews.internalFindViewById(R.id.textAltitudeTotalDescent));
            formScroll = hasViews.internalFindViewById(R.id.formScroll);
            progressBar = hasViews.internalFindViewById(R.id.progressBar);
        }

        /**
         * Posts to the UI thread under an empty id with no delay, and the parent body then runs on
         * that thread.
         */
        @Override
        void showProgress(final boolean show) {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    SessionHistoryDetailFragment_.super.showProgress(show);
                }

            }
            , 0);
        }

        /**
         * Toasts are likewise shown from the UI thread, whatever thread notifyError was called on.
         */
        @Override
        void showError(final String message) {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    SessionHistoryDetailFragment_.super.showError(message);
                }

            }
            , 0);
        }

        /**
         * The fill is also posted, so notifyChange returns before the labels change.
         */
        @Override
        void displaySessionData() {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    SessionHistoryDetailFragment_.super.displaySessionData();
                }

            }
            , 0);
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, SessionHistoryDetailFragment>
        {


            /**
             * Builds the subclass with the builder's arguments; the caller must put the sessonID
             * argument in itself, since onCreate reads it from the arguments.
             */
            @Override
            public SessionHistoryDetailFragment build() {
                SessionHistoryDetailFragment_ fragment_ = new SessionHistoryDetailFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

    }

}
