/*
 * Subclasses IceContactsActivity so that views become available to registered listeners as soon as
 * a content view is set, and offers static intent builders that start this activity from a
 * Context, a framework Fragment or a support Fragment. Its nested fragment subclass does the same
 * for IceContactsFragment: it keeps the inflated view for id lookups and reposts showError and
 * dataChanged onto the UI thread. During onCreate, a notifier is swapped in around init_ and the
 * base onCreate, and it fires whenever setContentView or onViewCreated completes. FragmentBuilder_
 * returns this subclass with the builder's arguments attached.
 */
package com.belvavia.app.ice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IceContactsActivity_
    extends IceContactsActivity
    implements HasViews
{

    /**
     * Collects listeners that register while init_ and the base onCreate run, then notifies them
     * each time a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this instance the current notifier only for the span of init_ and super.onCreate
        // ties registrations made there to this activity, and restoring the previous notifier
        // afterwards keeps them from leaking into another component.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Delegates to the activity's own view lookup, so it finds a view only after a content view
     * has been set.
     */
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifying after the base call guarantees the new layout is in place when listeners look
        // up their views; the same holds for the two overloads below.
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
     * Each intent overload records where the launch originates, and startForResult uses that
     * origin to pick the launcher.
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

    private void init_(Bundle savedInstanceState) {
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, IceContactsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), IceContactsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), IceContactsActivity_.class);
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
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so the activity is
                        // started plainly and requestCode is dropped.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

    public final static class IceContactsFragment_
        extends IceContactsFragment
        implements HasViews
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        /**
         * Holds the view returned by onCreateView until onDestroyView clears it; lookups outside
         * that window return null.
         */
        private View contentView_;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        public<T extends View> T internalFindViewById(int id) {
            View view = contentView_;
            if (view == null) {
                return null;
            }
            // Unchecked cast: the caller's expected type decides T, so a wrong id or type fails
            // only at the use site.
            return ((T) view.findViewById(id));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            contentView_ = null;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Fires after the base onViewCreated, when contentView_ is already set, so lookups
            // made by listeners succeed.
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        public static FragmentBuilder_ builder() {
            return new FragmentBuilder_();
        }

        private void init_(Bundle savedInstanceState) {
        }

        @Override
        void showError(final com.belvavia.observer.Error error) {
            // Posts the base call to the UI thread with an empty id and zero delay, so showError
            // may be called from any thread; dataChanged below is handled the same way.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    IceContactsFragment_.super.showError(error);
                }
            }, 0L);
        }

        @Override
        void dataChanged() {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    IceContactsFragment_.super.dataChanged();
                }
            }, 0L);
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, IceContactsFragment>
        {


            @Override
            public IceContactsFragment build() {
                // Builds the subclass, not the base fragment, so the UI-thread overrides and view
                // tracking apply, and passes along the arguments collected by FragmentBuilder.
                IceContactsFragment_ fragment_ = new IceContactsFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

    }

}
