/*
 * Extends the worktype list activity with the wiring its annotations ask for: it copies the
 * "ownerID" extra into the field before the base onCreate reads it, tells view-change listeners
 * whenever content is set, and offers an intent builder for launching the screen. Its nested
 * fragment subclass attaches the item-click listener once the view exists and routes showError and
 * swapData onto the main thread. The notifier swap in each onCreate ties listener registration to
 * the instance being created.
 */
package com.belvavia.app.worktypes;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belvavia.R;
import com.belvavia.model.session.WorkTypeTag;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

final public class OwnerWorktypesListActivity_ extends OwnerWorktypesListActivity
    implements HasViews {


    /**
     * Key shared by injectExtras_ and IntentBuilder_.ownerID, so a value set through the builder
     * is the one read back.
     */
    public final static String OWNER_ID_EXTRA = "ownerID";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one during init_ and the base onCreate, then
        // restores the previous one, so registrations made during creation go to this instance
        // only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate, so ownerID is already set when the base class
        // builds the fragment with it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the view type the caller expects is not verified.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Listeners are told after the layout is in place so their view lookups can find views.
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

    public static OwnerWorktypesListActivity_.IntentBuilder_ intent(Context context) {
        return new OwnerWorktypesListActivity_.IntentBuilder_(context);
    }

    public static OwnerWorktypesListActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new OwnerWorktypesListActivity_.IntentBuilder_(fragment);
    }

    public static OwnerWorktypesListActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new OwnerWorktypesListActivity_.IntentBuilder_(supportFragment);
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(OWNER_ID_EXTRA)) {
                // Missing extras or a missing key leave ownerID unchanged, which is null on first
                // creation.
                this.ownerID = ((String) extras_.getString(OWNER_ID_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Keeps ownerID in step when the activity is handed a new intent.
        injectExtras_();
    }

    public static final class OwnerWorktypeListFragment_
        extends OwnerWorktypeListFragment
        implements HasViews, OnViewChangedListener {

        private View contentView_;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            // init_ has registered this fragment with its own notifier before the base onCreate
            // runs.
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The base fragment does not override onCreateView, so the default null comes back and
            // the layout named in @EFragment is inflated here.
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_worktype_list, container, false);
            }
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Dropping the view makes internalFindViewById return null until a new view is
            // created.
            contentView_ = null;
        }

        private void init_(Bundle savedInstanceState) {
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Triggers onViewChanged, which is where the list's click listener gets attached.
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            if (contentView_ == null) {
                return null;
            }
            return ((T) contentView_.findViewById(id));
        }

        public static OwnerWorktypeListFragment_.FragmentBuilder_ builder() {
            return new OwnerWorktypeListFragment_.FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            AdapterView adapterView = ((AdapterView) hasViews.internalFindViewById(R.id.listContainer));
            // If the layout has no listContainer the click wiring is skipped.
            if (adapterView!= null) {
                adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The cast to WorkTypeTag holds because the fragment fills this list with
                        // an OwnerWorktypeAdapter.
                        OwnerWorktypeListFragment_.this.listWorktypeClick(((WorkTypeTag) parent.getAdapter().getItem(position)));
                    }

                }
                );
            }
        }

        @Override
        void showError(final String errorMsg) {
            // Hands the base method to UiThreadExecutor with an empty id and zero delay, so the
            // toast is made on the main thread even when the error is reported from another
            // thread.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OwnerWorktypeListFragment_.super.showError(errorMsg);
                }

            }
                    , 0L);
        }

        @Override
        void swapData() {
            // Same routing for swapData, so the list's adapter is replaced on the main thread.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OwnerWorktypeListFragment_.super.swapData();
                }

            }
                    , 0L);
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<OwnerWorktypeListFragment_.FragmentBuilder_, OwnerWorktypeListFragment> {


            @Override
            public OwnerWorktypeListFragment build() {
                // Creates the subclass rather than the base fragment, so the wiring above applies,
                // and passes on the arguments the builder collected.
                OwnerWorktypeListFragment_ fragment_ = new OwnerWorktypeListFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<OwnerWorktypesListActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OwnerWorktypesListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), OwnerWorktypesListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), OwnerWorktypesListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses how to start: through a support fragment, then a platform fragment, then an
            // Activity context, each receiving the result; a context that is not an Activity can
            // only start the activity, so no result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public OwnerWorktypesListActivity_.IntentBuilder_ ownerID(String ownerID) {
            // Stores the id under OWNER_ID_EXTRA, the key injectExtras_ reads.
            return super.extra(OWNER_ID_EXTRA, ownerID);
        }

    }

}
