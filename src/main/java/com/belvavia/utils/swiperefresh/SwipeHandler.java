package com.belvavia.utils.swiperefresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvavia.R;

/**
 * Handles a SwipeRefreshLayout on view fragments. Listens for refresh and
 * responds accordingly, also handles the switching and no-connection screens.
 */
public class SwipeHandler {

    private Context context;
    private SwipeRefreshLayout swipeContainer;
    private NoConnectionHandler connectionHandler;
    private ISwipeCallback callback;

    private View progressBar;
    private TextView empty;
    private ListView listContainer;

    /**
     * Bound to the main looper so showProgress and showSwipeProgress may be called from background
     * threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Initialize SwipeHandler
     * @param current fragment whose view holds the swipe container
     */
    public SwipeHandler(Fragment current, ISwipeCallback call) {

        callback = call;
        context = current.getActivity();
        View root = current.getView();
        swipeContainer = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
        // Only the swipe container is checked here; a missing list, progress bar or empty view
        // fails later with a plain NullPointerException.
        if (swipeContainer == null)
            throw new NullPointerException("Fragment has to have R.id.swipeContainer of type: " +
                    "android.support.v4.widget.SwipeRefreshLayout in layout");

        //Inflate and initialize
        listContainer = (ListView) root.findViewById(R.id.listContainer);
        progressBar = root.findViewById(R.id.progressBar);
        empty = (TextView) root.findViewById(android.R.id.empty);
        connectionHandler = new NoConnectionHandler(root, context);

        // The ListView shows this TextView in its place whenever its adapter has no items.
        listContainer.setEmptyView(empty);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                callback.swipePerformed();
            }
        });
    }

    /**
     * Sets text of loading text box
     * @param str text to show
     */
    public void setEmptyText(String str) {
        // Not posted to the main thread, so call this only from the UI thread.
        this.empty.setText(str);
    }

    /**
     * Initialize SwipeHandler with alternate loading text
     * @param current fragment whose view holds the swipe container
     * @param load text to show when the list is empty
     */
    public SwipeHandler(Fragment current, ISwipeCallback call, String load) {
        // Delegates first so the empty view already exists before its text is set.
        this(current, call);
        this.setEmptyText(load);
    }


    /**
     * Posted to the main thread, so the switch takes effect later even when called from the UI
     * thread.
     */
    public void showProgress(final boolean show) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if(show) {

                    swipeContainer.setVisibility(View.INVISIBLE);
                    listContainer.setVisibility(View.INVISIBLE);
                    empty.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                } else {

                    swipeContainer.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.VISIBLE);
                    // Re-attaching the empty view makes the ListView decide again which of the
                    // list and the empty text shows.
                    listContainer.setEmptyView(empty);
                    listContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    //Just to make sure swipeContainer is in proper state
                    swipeContainer.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Runs directly rather than posted, so call on the UI thread; the refresh spinner is stopped
     * either way.
     */
    public void connectionError(boolean b) {
        connectionHandler.connectionError(b);
        swipeContainer.setRefreshing(false);
    }

    /**
     * Controls only the pull-down spinner, not the full progress screen.
     */
    public void showSwipeProgress(final boolean b) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeContainer.setRefreshing(b);
            }
        });
    }

    public ListView getListContainer() { return listContainer; }
}
