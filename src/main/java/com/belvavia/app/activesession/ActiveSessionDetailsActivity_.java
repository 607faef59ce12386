/*
 * Generated subclass that wires up the annotations of ActiveSessionDetailsActivity. It copies the
 * activeSessionID extra into its field, binds the four header TextViews and then calls init
 * whenever content is set, and registers three broadcast receivers while the screen is resumed.
 * onCreate installs its own view-change notifier around the superclass onCreate, so the
 * setContentView call made there triggers onViewChanged. IntentBuilder_ builds the launching
 * intent and starts the screen from a Context, a framework fragment or a support fragment.
 */
package com.belvavia.app.activesession;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvavia.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActiveSessionDetailsActivity_
    extends ActiveSessionDetailsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Must match the key read in injectExtras_ and the one written by the builder's
     * activeSessionID method.
     */
    public static final String ACTIVE_SESSION_ID_EXTRA = "activeSessionID";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter1_ = new IntentFilter();
    private final IntentFilter intentFilter2_ = new IntentFilter();
    private final IntentFilter intentFilter3_ = new IntentFilter();
    private final BroadcastReceiver subscriptionReciverReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            subscriptionReciver(intent);
        }

    }
    ;
    private final BroadcastReceiver updatesReciverReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            updatesReciver(intent);
        }

    }
    ;
    private final BroadcastReceiver updatesEndedReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            updatesEnded(intent);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was installed, so it can be put back once
        // onCreate finishes.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the extra is injected and the listener registered before
        // setContentView fires onViewChanged.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: the type the caller declares decides it, and a mismatch throws
        // ClassCastException at the assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        // These action strings must match the @Receiver annotations on the handler methods.
        intentFilter1_.addAction("ACTION_SUBSCRIBE");
        intentFilter2_.addAction("com.clockiteq.ACTION_UPDATE_RECIVED");
        intentFilter3_.addAction("com.clockiteq.ACTION_UPDATE_ENDED");
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant sends the notification, so init runs again whenever the
        // content is replaced.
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

    public static ActiveSessionDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new ActiveSessionDetailsActivity_.IntentBuilder_(context);
    }

    public static ActiveSessionDetailsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ActiveSessionDetailsActivity_.IntentBuilder_(fragment);
    }

    public static ActiveSessionDetailsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ActiveSessionDetailsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        textHorse = hasViews.internalFindViewById(R.id.textHorse);
        textRider = hasViews.internalFindViewById(R.id.textRider);
        textLocation = hasViews.internalFindViewById(R.id.textLocation);
        textTrainingProtocol = hasViews.internalFindViewById(R.id.textTrainingProtocol);
        // init is called after the bindings so that it can use the TextViews.
        init();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Without the extra, activeSessionID keeps its previous value, which is null on first
        // creation.
        if (extras_!= null) {
            if (extras_.containsKey("activeSessionID")) {
                activeSessionID = extras_.getString("activeSessionID");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-injects the extras so the field follows any intent set later; the views are not
        // rebound.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only senders holding C2D_MESSAGE are delivered; with a null handler, onReceive runs on
        // the main thread.
        registerReceiver(subscriptionReciverReceiver_, intentFilter1_, com.belvavia.Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(updatesReciverReceiver_, intentFilter2_, com.belvavia.Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(updatesEndedReceiver_, intentFilter3_, com.belvavia.Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, mirroring registration after super.onResume, so no
        // handler runs while the screen is paused.
        unregisterReceiver(subscriptionReciverReceiver_);
        unregisterReceiver(updatesReciverReceiver_);
        unregisterReceiver(updatesEndedReceiver_);
        super.onPause();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ActiveSessionDetailsActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ActiveSessionDetailsActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ActiveSessionDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ActiveSessionDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Prefers the support fragment, then the framework fragment, so the result returns to
         * whichever one built the intent. An Activity context uses ActivityCompat; any other
         * context falls back to a plain start that cannot deliver a result.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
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

        public ActiveSessionDetailsActivity_.IntentBuilder_ activeSessionID(String activeSessionID) {
            // Writes under the same key that injectExtras_ reads back.
            return super.extra("activeSessionID", activeSessionID);
        }

    }

}
