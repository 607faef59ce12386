/*
 * Generated AndroidAnnotations subclasses for ActiveSessionListActivity and its list fragment. The
 * activity fires its view-changed notifier after each setContentView overload and offers
 * IntentBuilder_ for starting it from a Context, a platform Fragment or a support Fragment. The
 * nested fragment inflates the @EFragment layout when the parent returns no view, routes list item
 * clicks to activeSessionClick, and moves swapData and showError onto the UI thread. Both classes
 * use the same onCreate pattern: they make their own notifier the current one while init_ and
 * super.onCreate run, then restore the previous one.
 */
package com.belvavia.app.activesession;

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
import com.belvavia.model.session.ActiveSession;
import com.belvavia.observer.Error;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActiveSessionListActivity_
    extends ActiveSessionListActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one during setup and restores the previous
        // one afterwards, so listeners registered in that window attach here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Searches the activity's content, so it finds views only after setContentView.
        return ((T) findViewById(id));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies once the content is in place, so lookups made in
        // response can succeed.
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

    public static ActiveSessionListActivity_.IntentBuilder_ intent(Context context) {
        return new ActiveSessionListActivity_.IntentBuilder_(context);
    }

    public static ActiveSessionListActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ActiveSessionListActivity_.IntentBuilder_(fragment);
    }

    public static ActiveSessionListActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ActiveSessionListActivity_.IntentBuilder_(supportFragment);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ActiveSessionListActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ActiveSessionListActivity_.class);
        }

        /**
         * The fragment is kept so that startForResult can deliver the result to that fragment
         * rather than to its activity.
         */
        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ActiveSessionListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ActiveSessionListActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Picks the launcher in a fixed order: support fragment, then platform fragment, then an
         * Activity context, and otherwise a plain startActivity, which has no result path. The
         * support fragment call is the only one that does not pass lastOptions.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode) ;
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions) ;
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions) ;
                    } else {
                        context.startActivity(intent, lastOptions) ;
                    }
                }
            }
            return new PostActivityStarter(context) ;
        }

    }

    public static final class ActiveSessionListFragment_
        extends ActiveSessionListActivity.ActiveSessionListFragment
        implements HasViews, OnViewChangedListener
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        private View contentView_;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @SuppressWarnings("unchecked")
        @Override
        public<T extends View> T internalFindViewById(int id) {
            return ((T)(contentView_ == null?null:contentView_.findViewById(id)));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The parent declares no onCreateView, so the support Fragment default returns null
            // and the layout named in @EFragment is inflated here.
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_session_history_list, container, false);
            }
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Dropped when the view goes away, so internalFindViewById returns null until a new
            // view is created.
            contentView_ = null;
        }

        private void init_(Bundle savedInstanceState) {
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        public static ActiveSessionListActivity_.ActiveSessionListFragment_.FragmentBuilder_ builder() {
            return new ActiveSessionListActivity_.ActiveSessionListFragment_.FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // Click handling is set up only if the layout contains listContainer; otherwise rows
            // are not clickable.
            AdapterView listContainer = ((AdapterView) hasViews.internalFindViewById(R.id.listContainer));
            if (listContainer!= null) {
                listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Casts the adapter item to ActiveSession, so the list adapter must hold
                        // ActiveSession items.
                        ActiveSessionListActivity_.ActiveSessionListFragment_.this.activeSessionClick(((ActiveSession) parent.getAdapter().getItem(position)));
                    }
                })
                ;
            }
        }

        @Override
        void swapData() {
            Runnable runnable = new Runnable() {


                @Override
                public void run() {
                    ActiveSessionListActivity_.ActiveSessionListFragment_.super.swapData();
                }
            };
            // Posts the parent's swapData to the main thread with no delay, so it runs after the
            // calling notifyChange has returned and after that method's showProgress(false).
            UiThreadExecutor.runTask("", runnable, 0L);
        }

        @Override
        void showError(final Error error) {
            Runnable runnable = new Runnable() {


                @Override
                public void run() {
                    // The error is captured as a final parameter, so the posted task shows the
                    // same error that was passed in.
                    ActiveSessionListActivity_.ActiveSessionListFragment_.super.showError(error);
                }
            };
            UiThreadExecutor.runTask("", runnable, 0L);
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<ActiveSessionListActivity_.ActiveSessionListFragment_.FragmentBuilder_, ActiveSessionListActivity.ActiveSessionListFragment>
        {


            /**
             * Builds the generated subclass so that view binding and UI-thread posting apply, and
             * attaches the builder's args.
             */
            @Override
            public ActiveSessionListActivity.ActiveSessionListFragment build() {
                ActiveSessionListActivity_.ActiveSessionListFragment_ fragment_ = new ActiveSessionListActivity_.ActiveSessionListFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

    }

}
