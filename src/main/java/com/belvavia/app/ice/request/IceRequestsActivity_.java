/*
 * Subclasses IceRequestsActivity and its fragment to add launch builders, view binding and
 * main-thread dispatch. The fragment registers itself with its own notifier during onCreate and is
 * notified from onViewCreated, which binds row clicks on listContainer to listClick. The fragment
 * keeps its inflated root so view lookups search it and return null once the view is destroyed.
 * showError and dataChanged are moved to the main thread, and FragmentBuilder_ builds this
 * subclass with its arguments.
 */
package com.belvavia.app.ice.request;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

public final class IceRequestsActivity_
    extends IceRequestsActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IceRequestsActivity_.IntentBuilder_ intent(Context context) {
        return new IceRequestsActivity_.IntentBuilder_(context);
    }

    public static IceRequestsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IceRequestsActivity_.IntentBuilder_(fragment);
    }

    public static IceRequestsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IceRequestsActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * No extras are injected and no listener is registered for the activity, so its setContentView
     * notifications reach nothing of its own.
     */
    private void init_(Bundle savedInstanceState) {}

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IceRequestsActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, IceRequestsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), IceRequestsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), IceRequestsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Sources are tried in order: the support fragment (without options), the platform
         * fragment, an Activity context. Any other Context gets a plain start, and the request
         * code is ignored.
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

    }

    public static final class IceRequestsFragment_
        extends IceRequestsActivity.IceRequestsFragment
        implements HasViews, OnViewChangedListener
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        /**
         * Null before inflation and after onDestroyView, which makes internalFindViewById return
         * null in those periods.
         */
        private View contentView_;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The fragment's own notifier is made current so init_ registers the fragment with it,
            // and the previous one is restored after super.onCreate. For the retained instance
            // this runs once, but the registration stays in the field and serves every later view.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public<T extends View> T internalFindViewById(int id) {
            return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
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

        private void init_(Bundle savedInstanceState) {
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Notifying after the parent's onViewCreated binds the click listener to each newly
            // created view, including a view rebuilt for the retained instance after rotation.
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        public static FragmentBuilder_ builder() {
            return new FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // A layout without listContainer skips the binding, and then listClick is never
            // called.
            AdapterView listContainer = ((AdapterView) hasViews.internalFindViewById(R.id.listContainer));
            if (listContainer!= null) {
                listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only the position is forwarded; listClick reads the item from the
                        // repository itself.
                        IceRequestsFragment_.this.listClick(position);
                    }

                });
            }
        }

        @Override
        void showError(final com.belvavia.observer.Error error) {
            // Both overrides hand the parent body to the main thread with no delay; notifyError
            // and notifyChange reach them on whatever thread delivers the notification.
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    IceRequestsFragment_.super.showError(error);
                }
            }, 0L);
        }

        @Override
        void dataChanged() {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    IceRequestsFragment_.super.dataChanged();
                }
            }, 0L);
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<IceRequestsActivity_.IceRequestsFragment_.FragmentBuilder_, IceRequestsActivity.IceRequestsFragment>
        {


            @Override
            public IceRequestsActivity.IceRequestsFragment build() {
                // The subclass is built so that the click binding and main-thread dispatch apply,
                // and it gets the arguments collected in args.
                IceRequestsActivity_.IceRequestsFragment_ fragment_ = new IceRequestsActivity_.IceRequestsFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

    }

}
