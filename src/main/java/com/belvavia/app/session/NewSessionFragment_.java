/*
 * Subclass of NewSessionFragment that binds its view fields once its view exists and clears them
 * when the view is destroyed. onCreate registers this fragment on its notifier, onCreateView keeps
 * the inflated root, and onViewCreated fires the notifier so onViewChanged looks up each field and
 * then calls initFragment. A builder creates instances carrying an arguments bundle.
 */
package com.belvavia.app.session;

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

public final class NewSessionFragment_
    extends NewSessionFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; lookups return null while it is unset, before the view is
     * created or after onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the root returned by the parent so later lookups search inside this fragment's
        // views rather than the whole activity.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing the fields with the view leaves the fragment holding no destroyed views; they
        // are bound again when a new view is created.
        super.onDestroyView();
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
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires once the view is in place, which runs onViewChanged against contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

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
        // Called after every field is assigned, so reset in initFragment can write to them; it
        // runs again each time the view is recreated.
        initFragment();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, NewSessionFragment>
    {


        @Override
        public NewSessionFragment build() {
            NewSessionFragment_ fragmentFragment_ = new NewSessionFragment_();
            fragmentFragment_.setArguments(args);
            return fragmentFragment_;
        }

    }

}
