/*
 * Subclass of SessionHistoryListActivity that is actually started, adding view binding and intent
 * builders. Its nested SessionHistoryListFragment_ inflates the list layout, routes item clicks on
 * listContainer to sessionHistoryClick, and reposts swapData and showError to the main thread
 * through UiThreadExecutor. Binding runs through OnViewChangedNotifier: during onCreate the
 * fragment registers on its own notifier, and once the view exists the notifier calls
 * onViewChanged, which looks views up with internalFindViewById. IntentBuilder_ builds intents
 * that target this class and starts them from a support fragment, a framework fragment, an
 * activity or a plain context.
 */
package com.belvavia.app.sessionhistory;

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

public final class SessionHistoryListActivity_
    extends SessionHistoryListActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ =
        new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier for the length of onCreate, so listeners registered
        // statically in init_ and super.onCreate land on it. The previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies listeners only after the layout is set, so their
        // view lookups can succeed.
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

    @Override
    public <T
        extends View> T internalFindViewById(int id) {
        // Unchecked cast: if the caller's T does not match the view's real type, a
        // ClassCastException occurs at the call site.
        return ((T) findViewById(id));
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    public static final class SessionHistoryListFragment_
        extends SessionHistoryListActivity.SessionHistoryListFragment
        implements HasViews, OnViewChangedListener
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();
        private View contentView_;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        private void init_(Bundle savedInstanceState) {
            // Registers on the notifier installed by onCreate, so onViewChanged fires when
            // onViewCreated notifies.
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated here only if super returns no view. attachToRoot is false
            // because the fragment manager attaches the returned view.
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_session_history_list, container, false);
            }
            return contentView_;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Runs after super.onViewCreated, when contentView_ is set, so the click listener can
            // find listContainer.
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Clearing the view makes internalFindViewById return null until the next
            // onCreateView, and lets the old view tree go while the retained fragment lives on.
            contentView_ = null;
        }

        @Override
        public <T
            extends View> T internalFindViewById(int id) {
            if (contentView_ == null) {
                return null;
            }
            return ((T) contentView_.findViewById(id));
        }

        public static FragmentBuilder_ builder() {
            return new FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            View view;
            view = hasViews.internalFindViewById(R.id.listContainer);
            // If the layout has no listContainer, no listener is attached and clicks do nothing.
            if (view!= null) {
                ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Passes the adapter's item at the clicked position, so the Session or
                        // LocalSession check uses the adapter's data.
                        SessionHistoryListFragment_.this.sessionHistoryClick(adapterView.getAdapter().getItem(i));
                    }
                });
            }
        }

        @Override
        void swapData() {
            // Posts with an empty id and zero delay. Calling super inside the Runnable runs the
            // real body instead of re-entering this override.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SessionHistoryListFragment_.super.swapData();
                }
            }
            , 0);
        }

        @Override
        void showError(final com.belvavia.observer.Error error) {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SessionHistoryListFragment_.super.showError(error);
                }
            }
            , 0);
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, SessionHistoryListActivity.SessionHistoryListFragment>
        {


            @Override
            public SessionHistoryListActivity.SessionHistoryListFragment build() {
                SessionHistoryListFragment_ fragment_ = new SessionHistoryListFragment_();
                // The builder's accumulated arguments become the fragment's arguments.
                fragment_.setArguments(args);
                return fragment_;
            }
        }

    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SessionHistoryListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SessionHistoryListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SessionHistoryListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
            // A launch is attempted from the support fragment, then the framework fragment, then
            // an Activity context. Any other context falls back to startActivity, where no result
            // comes back and requestCode is unused.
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

}
