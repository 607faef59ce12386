/*
 * Extends RequestICEConnectionActivity with view binding, extra injection, main-thread dispatch
 * and a launch builder. During onCreate its own OnViewChangedNotifier is made current, so init_
 * can register the activity and copy the queryString extra before the parent's onCreate runs.
 * Setting the layout then fires onViewChanged, which binds listViewConnect, progressBar and the
 * row click. Four parent methods run their parent body on the main thread. IntentBuilder_ fills an
 * Intent for this class and starts it from an Activity, a platform or support Fragment, or any
 * Context.
 */
package com.belvavia.app.ice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvavia.R;
import com.belvavia.model.User;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RequestICEConnectionActivity_
    extends RequestICEConnectionActivity
    implements HasViews, OnViewChangedListener
{

    public final static String QUERY_STRING_EXTRA = "queryString";
    /**
     * Every setContentView overload calls this notifier after the parent has set the view, so the
     * bound fields are looked up again whenever the content changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before init_, because registerOnViewChangedListener adds the listener
        // to whichever notifier is current; restoring the previous one afterwards keeps later
        // registrations off this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after the notifier is restored and still reaches onViewChanged, because
        // setContentView notifies the field directly rather than the current notifier.
        setContentView(R.layout.activity_connect_user);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type decides T, so a wrong view type fails with
        // ClassCastException at the caller's assignment, not here.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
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

    public static RequestICEConnectionActivity_.IntentBuilder_ intent(Context context) {
        return new RequestICEConnectionActivity_.IntentBuilder_(context);
    }

    public static RequestICEConnectionActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new RequestICEConnectionActivity_.IntentBuilder_(fragment);
    }

    public static RequestICEConnectionActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new RequestICEConnectionActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either lookup yields null when the layout lacks that id; only the list is null-checked
        // before use.
        listViewConnect = ((ListView) hasViews.internalFindViewById(R.id.listViewConnect));
        progressBar = hasViews.internalFindViewById(R.id.progressBar);
        if (listViewConnect!= null) {
            listViewConnect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's items must be User objects: the item at the clicked position
                    // is cast and handed to connectionPicked.
                    RequestICEConnectionActivity_.this.connectionPicked(((User) parent.getAdapter().getItem(position)));
                }

            });
        }
    }

    private void injectExtras_() {
        // getExtras is null when the intent carries no extras, and then queryString keeps whatever
        // value it already had.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(QUERY_STRING_EXTRA)) {
                // Only a present key overwrites queryString, so a new intent without it leaves the
                // earlier value in place.
                queryString = extras_.getString(QUERY_STRING_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reading the extras again here lets a replacement intent update queryString after
        // onCreate.
        injectExtras_();
    }

    @Override
    void showProgress(final boolean show) {
        // Each of these four overrides hands the parent's body to the main thread with no delay,
        // so the parent's UI work runs there whichever thread calls it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RequestICEConnectionActivity_.super.showProgress(show);
            }
        }, 0L);
    }

    @Override
    void showErrorMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RequestICEConnectionActivity_.super.showErrorMessage(message);
            }
        }, 0L);
    }

    @Override
    void setAdapter() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RequestICEConnectionActivity_.super.setAdapter();
            }
        }, 0L);
    }

    @Override
    void handleAction(final String action) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RequestICEConnectionActivity_.super.handleAction(action);
            }
        }, 0L);
    }

    /**
     * The two fragment fields record where the launch comes from, so startForResult can deliver
     * the result to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<RequestICEConnectionActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, RequestICEConnectionActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), RequestICEConnectionActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), RequestICEConnectionActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Sources are tried in order: the support fragment (which passes no options bundle),
            // then the platform fragment, then an Activity context. A Context that is not an
            // Activity gets a plain startActivity, so the request code is dropped and no result
            // comes back.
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

        public RequestICEConnectionActivity_.IntentBuilder_ queryString(String queryString) {
            // The key literal matches QUERY_STRING_EXTRA, the key injectExtras_ reads back.
            return super.extra("queryString", queryString);
        }

    }

}
