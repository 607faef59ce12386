/*
 * List adapter that shows each active session's horse name and rider full name in a row, blanking
 * either one when it is missing. It keeps its own reference to the list, so swapData can point the
 * rows at new data and refresh them. getCount treats a null list as empty.
 */
package com.belvavia.app.activesession;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.session.ActiveSession;

import java.util.List;

public class ActiveSessionAdapter extends ArrayAdapter<ActiveSession> {
    private List<ActiveSession> sessions;

    public ActiveSessionAdapter(Context context, List<ActiveSession> sessions) {
        super(context, R.layout.list_item_session_history, R.id.textDate, sessions);
        this.sessions = sessions;
    }

    @Override
    public int getCount() {
        return (sessions == null) ? 0 : sessions.size();
    }

    @Override
    public ActiveSession getItem(int position) {
        return sessions.get(position);
    }

    /**
     * Only the reference held here is replaced; the list given to the superclass constructor is
     * not touched by this call.
     */
    public void swapData(List<ActiveSession> sessions) {
        this.sessions = sessions;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rootView = view;
        // A recycled row view is reused when one is passed in; a new row is inflated only when
        // none is available.
        if(rootView == null){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rootView = inflater.inflate(R.layout.list_item_active_session, parent, false);
        }
        TextView horseView = (TextView) rootView.findViewById(R.id.txtHorse);
        TextView riderView = (TextView)rootView.findViewById(R.id.textRider);

        ActiveSession session = sessions.get(position);

        // The explicit blanks matter because a recycled row would otherwise still show the
        // previous session's text.
        if (session.getHorse() != null)
            horseView.setText(session.getHorse().getName());
        else
            horseView.setText("");

        if (session.getRider() != null)
            riderView.setText(session.getRider().getFullName());
        else
            riderView.setText("");

        return rootView;
    }


}
