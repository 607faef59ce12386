/*
 * Generated AndroidAnnotations subclass that does the view binding and broadcast wiring declared
 * by annotations on ActiveSessionFragment. During onCreate it makes its own OnViewChangedNotifier
 * the current one, so that init_ can register this fragment as a listener and add the timer action
 * to the intent filter. Once the view exists, onViewCreated fires the notifier, onViewChanged
 * looks up every annotated view by ID, and initFragment then runs. The timer receiver is
 * registered with the activity while the fragment is resumed and forwards each intent to
 * timerReciver.
 */
package com.belvavia.app.activesession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvavia.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActiveSessionFragment_
    extends ActiveSessionFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds this fragment as its listener. The listener is attached by the static
     * registerOnViewChangedListener call in init_, while this notifier is the current one.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter = new IntentFilter();
    private View contentView_;
    /**
     * Forwards each matching broadcast to the parent's timerReciver; it is registered without a
     * handler, so it runs on the main thread.
     */
    private final BroadcastReceiver timerReciverReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            timerReciver(intent);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current before, and that one is restored
        // after super.onCreate, so the swap is limited to this setup.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Gives null before onCreateView and after onDestroyView, so no view lookups succeed
        // outside the view's lifetime.
        return ((T)(contentView_ == null?null:contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the layout; the root is kept so that internalFindViewById can search
        // it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root and every bound view once the view is destroyed. They are bound again
        // from the new view on the next onViewCreated.
        contentView_ = null;
        txtHeartRate = null;
        txtSpeed = null;
        txtMaxSpeed = null;
        txtTime = null;
        txtDistance = null;
        txtAltitude = null;
        btnEndSession = null;
        lblSpeedUnit = null;
        lblSpeedUnitMax = null;
        lblDistanceUnit = null;
        lblAltitudeUnit = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Same action string as the parent's @Receiver annotation and the broadcasts that
        // timerReciver reads.
        intentFilter.addAction("FILTER_TTS_TIMER_UPDATE");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view is attached, so onViewChanged can find the views through
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ActiveSessionFragment_.FragmentBuilder_ builder() {
        return new ActiveSessionFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        txtHeartRate = ((TextView) hasViews.internalFindViewById(R.id.txtHeartRate));
        txtSpeed = ((TextView) hasViews.internalFindViewById(R.id.txtSpeed));
        txtMaxSpeed = ((TextView) hasViews.internalFindViewById(R.id.txtMaxSpeed));
        txtTime = ((TextView) hasViews.internalFindViewById(R.id.txtTime));
        txtDistance = ((TextView) hasViews.internalFindViewById(R.id.txtDistance));
        txtAltitude = ((TextView) hasViews.internalFindViewById(R.id.txtAltitude));
        btnEndSession = ((Button) hasViews.internalFindViewById(R.id.btnEndSession));
        lblSpeedUnit = ((TextView) hasViews.internalFindViewById(R.id.lblSpeedUnit));
        lblSpeedUnitMax = ((TextView) hasViews.internalFindViewById(R.id.lblSpeedUnitMax));
        lblDistanceUnit = ((TextView) hasViews.internalFindViewById(R.id.lblDistanceUnit));
        lblAltitudeUnit = ((TextView) hasViews.internalFindViewById(R.id.lblAltitudeUnit));
        // Called only after every field above is assigned, because reset writes into those views.
        initFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered after super.onResume, so the parent's stopwatch handler and unit labels are
        // set up before any timer update arrives.
        getActivity().registerReceiver(timerReciverReceiver_, intentFilter);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, which stops the stopwatch, so no timer update reaches
        // the fragment once it is pausing.
        getActivity().unregisterReceiver(timerReciverReceiver_);
        super.onPause();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ActiveSessionFragment_.FragmentBuilder_, ActiveSessionFragment>
    {


        /**
         * Bypasses newInstance, so the caller must put a "sessionStart" long into the builder's
         * args, or onCreate reads 0.
         */
        @Override
        public ActiveSessionFragment build() {
            ActiveSessionFragment_ fragment_ = new ActiveSessionFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
