/*
 * Subclass of WorktypeDetailActivity and its nested detail fragment that binds views after each
 * layout change, moves progress and error display onto the main thread, and provides builders for
 * launch intents and fragment instances. During onCreate, each instance makes its own
 * OnViewChangedNotifier the current one. That way, listeners registered in init_ and the
 * superclass onCreate attach to it, and the previous notifier is restored afterwards. Every
 * setContentView or onViewCreated call then fires notifyViewChanged. For the fragment, this runs
 * onViewChanged, which looks up views through internalFindViewById and links the save button to
 * saveClicked.
 */
package com.belvavia.app.worktypes;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvavia.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WorktypeDetailActivity_
    extends WorktypeDetailActivity
    implements HasViews
{

    /**
     * Collects the listeners registered while onCreate runs and is fired after each content view
     * change; the activity's own init_ registers none.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked, so a wrong requested type only fails with ClassCastException
        // where the caller uses the result.
        return ((T) findViewById(id));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after super has set the layout, so listeners find the new views; the two
        // other overloads do the same.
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
     * Each overload returns a fresh IntentBuilder_ tied to where the start will come from, which
     * decides the start path in startForResult.
     */
    public static WorktypeDetailActivity_.IntentBuilder_ intent(Context context) {
        return new WorktypeDetailActivity_.IntentBuilder_(context);
    }

    public static WorktypeDetailActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new WorktypeDetailActivity_.IntentBuilder_(fragment);
    }

    public static WorktypeDetailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new WorktypeDetailActivity_.IntentBuilder_(supportFragment);
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * Detail fragment subclass that inflates fragment_worktype_detail when the superclass gives no
     * view, binds editTextWorktype, progressBar and buttonSave, and queues showProgress and
     * showError onto the main thread.
     */
    public static final class WorktypeDetailFragment_
        extends WorktypeDetailActivity.WorktypeDetailFragment
        implements HasViews, OnViewChangedListener
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        /**
         * Root view of the fragment; it is null before onCreateView and after onDestroyView, and
         * then internalFindViewById returns null for every id.
         */
        private View contentView_;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            // init_ registers this fragment as a listener on the notifier installed just above,
            // which is what lets the notify in onViewCreated reach onViewChanged.
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            // Falls back to inflating the layout only when the superclass creates no view;
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container.
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_worktype_detail, container, false);
            }
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Drops the root and the bound views so the destroyed hierarchy isn't kept alive while
            // the fragment instance lives on without a view.
            contentView_ = null;
            editTextWorktype = null;
            progressBar = null;
            buttonSave = null;
        }

        private void init_(Bundle savedInstanceState) {
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Fires after super.onViewCreated, when contentView_ is already set, so the lookups in
            // onViewChanged find the views.
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        public static WorktypeDetailActivity_.WorktypeDetailFragment_.FragmentBuilder_ builder() {
            return new WorktypeDetailActivity_.WorktypeDetailFragment_.FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // Only editTextWorktype needs an explicit TextView cast; the other two lookups take
            // their type from the field they are assigned to.
            editTextWorktype = ((TextView) hasViews.internalFindViewById(R.id.editTextWorktype));
            progressBar = hasViews.internalFindViewById(R.id.progressBar);
            buttonSave = hasViews.internalFindViewById(R.id.buttonSave);
            // Skips the click binding when the layout has no buttonSave.
            if (buttonSave!= null) {
                buttonSave.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        saveClicked();
                    }

                }
                );
            }
        }

        @Override
        void showProgress(final boolean show) {
            // Hands the superclass call to the main thread with no delay, so the service or other
            // background code can call showProgress from any thread.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    // The qualified super reaches WorktypeDetailFragment's method from inside the
                    // anonymous Runnable; a plain super here would refer to the Runnable's own
                    // superclass.
                    WorktypeDetailActivity_.WorktypeDetailFragment_.super.showProgress(show);
                }

            }
            , 0);
        }

        @Override
        void showError(final com.belvavia.observer.Error error) {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    WorktypeDetailActivity_.WorktypeDetailFragment_.super.showError(error);
                }

            }
            , 0);
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<WorktypeDetailActivity_.WorktypeDetailFragment_.FragmentBuilder_, WorktypeDetailActivity.WorktypeDetailFragment>
        {


            @Override
            public WorktypeDetailActivity.WorktypeDetailFragment build() {
                // Builds this subclass rather than the base fragment, so view binding and the
                // main-thread wrappers apply, and attaches the arguments the builder has gathered.
                WorktypeDetailActivity_.WorktypeDetailFragment_ fragment_ = new WorktypeDetailActivity_.WorktypeDetailFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

    }

    /**
     * Builds intents that start WorktypeDetailActivity_, remembering which fragment, if any, the
     * start should come from.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WorktypeDetailActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, WorktypeDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as context, so the fragment must be attached when the
            // builder is made; the same holds for the support fragment constructor.
            super(fragment.getActivity(), WorktypeDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), WorktypeDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Start path in priority order: support fragment, then platform fragment, then an
            // Activity context, each delivering the result back to the starter. For example, a
            // builder made from an Application context falls to the last branch, and requestCode
            // is ignored because startActivity returns no result.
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
            // The returned starter wraps the same context used to launch.
            return new PostActivityStarter(context);
        }

    }

}
