/*
 * Subclasses ShareProtocolsActivity and its fragment to supply what their annotations declare. The
 * activity copies the protocolID extra into its field before onCreate, and its IntentBuilder_ sets
 * that extra and starts the screen. The fragment subclass inflates its layout and attaches an
 * item-click listener to listContainer once its view exists. It also reposts showError and
 * onProtocolShared to the main thread, because the service notifies observers from its worker
 * thread. Each class swaps in its own OnViewChangedNotifier during onCreate so that listeners
 * register with it.
 */
package com.belvavia.app.trainingprotocols.share;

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
import com.belvavia.model.connections.TrainerConnection;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShareProtocolsActivity_
        extends ShareProtocolsActivity
        implements HasViews {

    /**
     * Same key that the fragment's newInstance and the injected field use;
     * IntentBuilder_.protocolID writes it.
     */
    public final static String PROTOCOL_ID_EXTRA = "protocolID";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier while init_ runs, so any listener registered there
        // lands on it. Afterwards the previous notifier is restored so that nested creations keep
        // their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier
                (onViewChangedNotifier_);
        // Runs before super.onCreate so that protocolID is already set when the parent creates the
        // fragment.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    /**
     * Each setContentView overload tells registered listeners that the views are now available.
     */
    @Override
    public void setContentView(int layoutResID) {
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

    public static ShareProtocolsActivity_.IntentBuilder_ intent(Context context) {
        return new ShareProtocolsActivity_.IntentBuilder_(context);
    }

    public static ShareProtocolsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ShareProtocolsActivity_.IntentBuilder_(fragment);
    }

    public static ShareProtocolsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ShareProtocolsActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Leaves protocolID unchanged when the intent has no extras or lacks the key.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(PROTOCOL_ID_EXTRA)) {
                this.protocolID = extras_.getString(PROTOCOL_ID_EXTRA);
            }
        }
    }

    /**
     * Reads the extra again whenever the activity's intent is replaced.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Remembers which framework or support fragment launched the screen, so the result goes back
     * to that fragment.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<ShareProtocolsActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ShareProtocolsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ShareProtocolsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ShareProtocolsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Starts through the most specific target given: the support fragment first, then the
         * framework fragment, then an Activity context. A plain Context can only start the
         * activity without a result.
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

        public ShareProtocolsActivity_.IntentBuilder_ protocolID(String protocolID) {
            return super.extra(PROTOCOL_ID_EXTRA, protocolID);
        }

    }

    public static final class ShareProtocolsFragment_
            extends ShareProtocolsActivity.ShareProtocolsFragment
            implements HasViews, OnViewChangedListener {

        private View contentView_;

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        /**
         * Here init_ registers the fragment itself, so the notification in onViewCreated reaches
         * onViewChanged.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier
                    (onViewChangedNotifier_);
            init_(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        /**
         * Returns null before onCreateView and after onDestroyView, while contentView_ is unset.
         */
        @SuppressWarnings("unchecked")
        public <T extends View> T internalFindViewById(int id) {
            return (this.contentView_ == null) ? null : (T) this.contentView_.findViewById(id);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
                savedInstanceState) {
            // The base Fragment returns null, so the layout is inflated here and kept for view
            // lookups.
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
            if (contentView_ == null) {
                contentView_ = inflater.inflate(R.layout.fragment_share_protocol, container, false);
            }
            return contentView_;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Cleared so that lookups stop finding views from a destroyed hierarchy.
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

        public static FragmentBuilder_ builder() {
            return new FragmentBuilder_();
        }

        /**
         * Binds the click handler to listContainer. For example, a tap on row 2 passes the
         * adapter's getItem(2), cast to TrainerConnection, to shareProtocolWith. Nothing is bound
         * if the view lacks that id.
         */
        @Override
        public void onViewChanged(HasViews hasViews) {
            AdapterView cAdapterView = ((AdapterView) hasViews.internalFindViewById(R.id
                    .listContainer));
            if (cAdapterView != null) {
                cAdapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long
                            id) {
                        ShareProtocolsFragment_.this.shareProtocolWith(((TrainerConnection) parent
                                .getAdapter().getItem(position)));
                    }

                });
            }
        }

        /**
         * Posts the parent's showError to the main thread with no delay, because notifyError
         * arrives on the service thread.
         */
        @Override
        void showError(final com.belvavia.observer.Error error) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ShareProtocolsFragment_.super.showError(error);
                }
            };
            UiThreadExecutor.runTask("", runnable, 0L);
        }

        /**
         * Posted to the main thread the same way, so finish runs there rather than on the service
         * thread.
         */
        @Override
        void onProtocolShared() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ShareProtocolsFragment_.super.onProtocolShared();
                }
            };
            UiThreadExecutor.runTask("", runnable, 0L);
        }

        /**
         * An alternative to newInstance that builds the subclass with the builder's arguments;
         * onCreate still expects a protocolID string in them.
         */
        public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, com
                .belvavia.app.trainingprotocols.share
                .ShareProtocolsActivity.ShareProtocolsFragment> {

            @Override
            public com.belvavia.app.trainingprotocols.share
                    .ShareProtocolsActivity.ShareProtocolsFragment build() {
                ShareProtocolsFragment_ fragment_ = new ShareProtocolsFragment_();
                fragment_.setArguments(args);
                return fragment_;
            }

        }

    }
}
