/*
 * Extends SessionSummaryActivity so that the serialized session model from the launching intent is
 * put into the session field, and so that the nested summary fragment gets its views bound through
 * the AndroidAnnotations view-change notifier. onCreate makes this activity's notifier current
 * while init_ and the superclass onCreate run, then restores the previous one. Each setContentView
 * overload then fires that notifier. IntentBuilder_ puts the session under SESSION_EXTRA and
 * chooses how to start the activity: from a support fragment, a framework fragment, an activity or
 * a plain context. SessionSummaryFragment_ supplies a layout when the superclass returns none,
 * looks up its views once the view exists, drops them when the view is destroyed, and queues
 * displaySessionData onto the UI thread.
 */
package com.belvavia.app.session;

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
import com.belvavia.app.session.sensor.manager.model.SessionDataModel;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SessionSummaryActivity_
    extends com.belvavia.app.session.SessionSummaryActivity
    implements HasViews
{

    /**
     * Intent extra key for the session model; injectExtras_ and IntentBuilder_.session both use
     * it, so the stored and read keys always match.
     */
    public final static String SESSION_EXTRA = "session";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate, so the session field is already filled when
        // the superclass onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; if T does not match the found view, the ClassCastException
        // appears where the caller assigns the result.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notifier fires after the superclass has set the content, so listeners looking up ids
        // find the new views.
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
     * The three factory overloads differ only in what IntentBuilder_.startForResult later uses to
     * launch the activity.
     */
    public static SessionSummaryActivity_ .IntentBuilder_ intent(Context context) {
        return new SessionSummaryActivity_ .IntentBuilder_(context);
    }

    public static SessionSummaryActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
        return new SessionSummaryActivity_ .IntentBuilder_(fragment);
    }

    public static SessionSummaryActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SessionSummaryActivity_ .IntentBuilder_(supportFragment);
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // With no extras, or no SESSION_EXTRA key, session keeps whatever value it already had.
        if (extras_!= null) {
            if (extras_.containsKey(SESSION_EXTRA)) {
                // A value of another Serializable type stored under this key makes this cast throw
                // ClassCastException.
                session = ((SessionDataModel) extras_.getSerializable(SESSION_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading the extras here lets a replacement intent carrying the key update session; an
        // intent without the key leaves the old session in place.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SessionSummaryActivity_ .IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, by the constructor that was used; startForResult
         * checks the support fragment first.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SessionSummaryActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity becomes the builder's context, so the fragment must be
            // attached when the builder is created.
            super(fragment.getActivity(), SessionSummaryActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SessionSummaryActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch priority is support fragment, then framework fragment, then an Activity
            // context; for example, a builder created from an Activity reaches
            // ActivityCompat.startActivityForResult with requestCode.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive results, so the activity is
                        // started plainly and requestCode is dropped.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public SessionSummaryActivity_ .IntentBuilder_ session(SessionDataModel session) {
            // The model is passed as a Serializable extra, which matches the getSerializable read
            // in injectExtras_.
            return super.extra(SESSION_EXTRA, session);
        }

    }

    public static final class SessionSummaryFragment_
        extends com.belvavia.app.session.SessionSummaryActivity.SessionSummaryFragment
        implements HasViews, OnViewChangedListener
    {

        /**
         * Root view of the fragment: set in onCreateView, cleared in onDestroyView, and used by
         * internalFindViewById.
         */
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
        @SuppressWarnings("unchecked")
        public <T extends View> T internalFindViewById(int id) {
            // Returns null before onCreateView or after onDestroyView, because no root view is
            // held then.
            return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                // This runs only when the superclass supplies no view; attachToRoot is false
                // because the fragment framework adds the returned view to the container itself.
                contentView_ = inflater.inflate(R.layout.fragment_session_summary, container, false);
            }
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Clearing these after super.onDestroyView stops the fragment from holding views of a
            // destroyed hierarchy; onViewChanged fills them again when a new view is created.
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
            formScroll = null;
            progressBar = null;
        }

        private void init_(Bundle savedInstanceState) {
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Makes onViewChanged(this) run, which finds views through internalFindViewById
            // against contentView_.
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        public static SessionSummaryActivity_ .SessionSummaryFragment_ .FragmentBuilder_ builder() {
            return new SessionSummaryActivity_ .SessionSummaryFragment_ .FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // A lookup yields null if the id is missing from the layout, and the TextView cast
            // throws if the id belongs to another view type.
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
            // These two have no explicit cast; the generic return type is inferred from each
            // field's declared type.
            formScroll = hasViews.internalFindViewById(R.id.formScroll);
            progressBar = hasViews.internalFindViewById(R.id.progressBar);
        }

        @Override
        void displaySessionData() {
            // Queues the superclass display on the main thread with no delay, so callers on any
            // thread may call this and return before it runs.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SessionSummaryFragment_ .super.displaySessionData();
                }

            }
            , 0L);
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<SessionSummaryActivity_ .SessionSummaryFragment_ .FragmentBuilder_, SessionSummaryActivity.SessionSummaryFragment>
        {


            @Override
            public SessionSummaryActivity.SessionSummaryFragment build() {
                // The subclass is built so that view binding happens, and it receives the argument
                // bundle collected by the builder.
                SessionSummaryActivity_ .SessionSummaryFragment_ fragment_ = new SessionSummaryActivity_ .SessionSummaryFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

    }

}
