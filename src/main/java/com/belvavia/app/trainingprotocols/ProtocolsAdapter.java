/*
 * Builds one mixed list for a ListView: an upper-case header row followed by the user's protocols,
 * then another header followed by trainer connections. getCount, getItem and getView all read the
 * adapter's own items list rather than ArrayAdapter's storage. getView chooses a row layout by
 * each item's runtime type.
 */
package com.belvavia.app.trainingprotocols;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.connections.TrainerConnection;
import com.belvavia.model.trainingprotocol.TrainingProtocol;
import com.belvavia.utils.HeaderItem;

import java.util.ArrayList;
import java.util.List;

public class ProtocolsAdapter extends ArrayAdapter<Object> {

    /**
     * Holds HeaderItem, TrainingProtocol and TrainerConnection objects in display order, and is
     * replaced by a new list on each setData.
     */
    private List<Object> items = new ArrayList<>();

    public ProtocolsAdapter(Context context,
                            List<TrainingProtocol> protocols, List<TrainerConnection> connections) {
        // The layout and text view passed here are never used for rows, because getView is
        // overridden without calling super.
        super(context, R.layout.list_item_session_history, R.id.textDate);
        setData(protocols, connections);

    }

    @Override
    public int getCount() {
        return (this.items == null) ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Rebuilds the items, then tells the ListView to query the count and rows again.
     */
    public void swapData(List<TrainingProtocol> trainingProtocols, List<TrainerConnection>
            trainerConnections) {
        setData(trainingProtocols, trainerConnections);
        notifyDataSetChanged();
    }

    /**
     * A section and its header are added only when that list is non-null and non-empty. For
     * example, two protocols and no connections give three items: the MY TRAINING PROTOCOLS header
     * and the two protocols.
     */
    private void setData(List<TrainingProtocol> trainingProtocols, List<TrainerConnection>
            trainerConnections) {
        items = new ArrayList<>();
        if (trainingProtocols != null && trainingProtocols.size() > 0) {
            items.add(new HeaderItem("My Training Protocols".toUpperCase()));
            items.addAll(trainingProtocols);
        }
        if (trainerConnections != null && trainerConnections.size() > 0) {
            items.add(new HeaderItem("Connections".toUpperCase()));
            items.addAll(trainerConnections);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        // A new row is inflated on every call and convertView is ignored; the three item types use
        // different layouts.
        Object object = this.items.get(position);
        if (object instanceof HeaderItem) {
            HeaderItem headerItem = (HeaderItem) object;
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.standard_list_header,
                    parent, false);
            TextView headerText = (TextView) rowView.findViewById(R.id.headerText);
            headerText.setText(headerItem.getText());
        } else if (object instanceof TrainingProtocol) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout
                    .training_protocol_list_row, parent, false);
            TextView pName = (TextView) rowView.findViewById(R.id.protocol_name);
            TrainingProtocol trainingProtocol = (TrainingProtocol) object;
            pName.setText(trainingProtocol.getName());
        } else {
            // Anything that is neither a header nor a protocol is cast to TrainerConnection. Its
            // row shows the trainer's full name, with state and country joined by one space.
            rowView = LayoutInflater.from(getContext()).inflate(R.layout
                    .connection_list_row_no_overflow, parent, false);
            TextView cName = (TextView) rowView.findViewById(R.id.connection_name);
            TextView cAddress = (TextView) rowView.findViewById(R.id.connection_adress);
            ImageView cIcon = (ImageView) rowView.findViewById(R.id.connection_icon);
            TrainerConnection trainerConnection = (TrainerConnection) object;
            cName.setText(trainerConnection.getTrainer().getFullName());
            cAddress.setText(trainerConnection.getTrainer().getState()+" "+trainerConnection
                    .getTrainer().getCountry());
            cIcon.setImageResource(R.drawable.ic_coach);
        }
        return rowView;
    }
}
