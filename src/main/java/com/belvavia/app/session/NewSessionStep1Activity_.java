/*
 * Subclass that the app launches in place of NewSessionStep1Activity: it assigns the annotated
 * view fields, wires the click and item handlers, registers the Bluetooth state receiver and
 * builds intents that target itself. onCreate installs this activity's OnViewChangedNotifier
 * before calling the parent's onCreate. The parent's setContentView call therefore reaches
 * onViewChanged, which looks up the views, attaches listeners and finally calls init(). The system
 * Bluetooth receiver is registered after the parent's onResume and unregistered before the
 * parent's onPause.
 */
package com.belvavia.app.session;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvavia.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewSessionStep1Activity_
    extends NewSessionStep1Activity
    implements HasViews, OnViewChangedListener
{

    /**
     * Receives the listener registered in init_; every setContentView overload fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter1_ = new IntentFilter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one while onCreate runs, so init_ registers
        // with it, then puts back whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The caller chooses T through its cast; a view of another type fails with
        // ClassCastException where the result is assigned.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The filter is built once here and reused on every onResume.
        intentFilter1_.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    public void setContentView(int layoutResID) {
        // All three overloads notify, so views get bound whichever form is used; the parent uses
        // the layout-ID form.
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
     * Entry points for building an intent that opens this screen from a context, a platform
     * fragment or a support fragment.
     */
    public static NewSessionStep1Activity_.IntentBuilder_ intent(Context context) {
        return new NewSessionStep1Activity_.IntentBuilder_(context);
    }

    public static NewSessionStep1Activity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new NewSessionStep1Activity_.IntentBuilder_(fragment);
    }

    public static NewSessionStep1Activity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new NewSessionStep1Activity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both fields are assigned even when the lookup returns null, while listeners are attached
        // only to views that exist. init() runs last so the list and text views are already
        // assigned when it sets the adapter and the status text.
        textHrInfo = ((TextView) hasViews.internalFindViewById(R.id.textHrInfo));
        listViewOptions = ((ListView) hasViews.internalFindViewById(R.id.listViewOptions));
        View view = hasViews.internalFindViewById(R.id.btnStartSession);
        if (view!= null) {
            view.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewSessionStep1Activity_.this.btnNextStepClick();
                }

            }
            );
        }
        if (listViewOptions!= null) {
            listViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NewSessionStep1Activity_.this.optionsListClick(position);
                }

            }
            );
        }
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume, so the parent's service binding and local receiver
        // registration happen first.
        registerReceiver(bluettothReciverReceiver_, intentFilter1_);
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on the matching registration in onResume.
        unregisterReceiver(bluettothReciverReceiver_);
        super.onPause();
    }

    /**
     * Context-registered receivers run onReceive on the main thread, so bluettothReciver can
     * update views directly.
     */
    private final BroadcastReceiver bluettothReciverReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            NewSessionStep1Activity_.this.bluettothReciver(intent);
        }

    }
    ;

    /**
     * Remembers which fragment, if any, requested the start, so startForResult can deliver the
     * result to that fragment rather than to its activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<NewSessionStep1Activity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, NewSessionStep1Activity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), NewSessionStep1Activity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), NewSessionStep1Activity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else
            if (fragment_!= null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

}
