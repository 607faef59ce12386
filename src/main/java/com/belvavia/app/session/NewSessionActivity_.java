/*
 * Subclass of NewSessionActivity that binds its view fields and click handlers and offers intent
 * builders for starting it. During onCreate it installs its own notifier and registers itself as
 * listener, so the parent's setContentView call triggers onViewChanged, which looks up the four
 * header text views and attaches the end-session and ICE button listeners. The builders start the
 * activity from a context, a framework fragment or a support fragment.
 */
package com.belvavia.app.session;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

public final class NewSessionActivity_
    extends NewSessionActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds this activity as listener once init_ runs; every setContentView override fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must surround super.onCreate: init_ registers on the installed notifier, and
        // the parent's setContentView then fires onViewChanged, so the header fields are set
        // before the parent builds the pager; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        return ((T)findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant re-runs the binding, so replacing the content view keeps the
        // fields pointing at the current views.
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

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, NewSessionActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), NewSessionActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragmentSupport) {
            super(fragmentSupport.getActivity(), NewSessionActivity_.class);
            fragmentSupport_ = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starts from the support fragment first, then the framework fragment, then the
            // activity, so the result returns to whichever started it; a context that is not an
            // activity cannot receive a result, so it starts without the request code.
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

    }

    public void onViewChanged(HasViews hasViews) {
        textHorse = ((TextView) hasViews.internalFindViewById(R.id.textHorse));
        textWorktype = ((TextView) hasViews.internalFindViewById(R.id.textWorktype));
        textLocation = ((TextView) hasViews.internalFindViewById(R.id.textLocation));
        textTrainingProtocol = ((TextView) hasViews.internalFindViewById(R.id.textTrainingProtocol));
        View view_btnEndSession = hasViews.internalFindViewById(R.id.btnEndSession);
        View view_setupIceButton = hasViews.internalFindViewById(R.id.buttonIce);
        // Buttons missing from the layout get no listener, while the text view fields are assigned
        // even when the lookup returns null.
        if (view_btnEndSession!= null) {
            view_btnEndSession.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewSessionActivity_.this.btnEndSession();
                }

            }
            );
        }
        if (view_setupIceButton!= null) {
            view_setupIceButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewSessionActivity_.this.setupIceButton();
                }

            }
            );
        }
    }

}
