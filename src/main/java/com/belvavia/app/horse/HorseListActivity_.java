package com.belvavia.app.horse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

/**
 * Subclass of HorseListActivity that wires the options menu and view-change callbacks through
 * AndroidAnnotations, and offers intent builders for starting it.
 */
public final class HorseListActivity_ extends HorseListActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier while init_ and super.onCreate run, so listeners
        // registered then attach here; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The activity is being created.
     */
    @SuppressWarnings({
        "unchecked",
        "UnusedDeclaration"
    })
    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong type parameter fails with ClassCastException at the caller.
        return ((T) findViewById(id));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Views exist only after the layout is set, so listeners are notified here, once per
        // setContentView call.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.horses_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handles the add action itself and consumes the event; other items go to the
            // superclass.
            case R.id.action_add_horse:
                this.addHorse();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<HorseListActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, HorseListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), HorseListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), HorseListActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Starts through the support fragment first, then the platform fragment, then an Activity
         * context. A plain Context cannot receive results, so requestCode is dropped there.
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
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

    public static final class HorseListFragment_
        extends HorseListFragment
        implements HasViews, OnViewChangedListener
    {

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
        private View contentView_;

        public HorseListFragment_() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        /**
         * Returns null before onCreateView and after onDestroyView, while there is no content
         * view.
         */
        @Override
        public <T extends View> T internalFindViewById(int id) {
            if (contentView_ == null) {
                return null;
            }
            return ((T) contentView_.findViewById(id));
        }

        @Override
        public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
            // Falls back to inflating fragment_horses_list only when the superclass supplies no
            // view.
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_horses_list, container, false);
            }
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Dropped so the fragment does not hold the destroyed view hierarchy.
            contentView_ = null;
        }

        private void init_(Bundle savedInstanceState) {
            // Must run inside the onCreate window, while this fragment's notifier is installed.
            OnViewChangedNotifier.registerOnViewChangedListener(this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        public static HorseListFragment_.FragmentBuilder_ builder() {
            return new HorseListFragment_.FragmentBuilder_();
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // Without a listContainer in the layout, no click listener is set.
            AdapterView<?> _listContainer = ((AdapterView<?> ) hasViews.internalFindViewById(R.id.listContainer));
            if (_listContainer!= null) {
                _listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Passes the adapter's item at the clicked position, not the position or
                        // id.
                        HorseListFragment_.this.horseClicked(parent.getAdapter().getItem(position));
                    }

                }
                );
            }
        }

        public static class FragmentBuilder_
            extends FragmentBuilder<HorseListActivity_.HorseListFragment_.FragmentBuilder_, HorseListFragment>
        {


            @Override
            public HorseListFragment build() {
                // Builds the subclass so the bindings above apply to fragments made by the
                // builder.
                HorseListActivity_.HorseListFragment_ fragment_ = new HorseListActivity_.HorseListFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

        @Override
        void showError(final com.belvavia.observer.Error error) {
            // Posts to the UI thread with no delay, so callers on any thread are safe; the
            // superclass method runs later, not before this returns.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    HorseListFragment_.super.showError(error);
                }

            }, 0);
        }

        @Override
        void swapData() {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    HorseListFragment_.super.swapData();
                }

            }, 0);
        }

    }

}
