package com.belvavia.app.horse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.model.connections.RiderConnection;
import com.belvavia.model.horse.Horse;
import com.belvavia.utils.HeaderItem;
import com.belvavia.utils.popup.IPopoupCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one list from the user's horses and the owner connections, each section under its own
 * header. The data is read once in the constructor. getView picks a row layout by the item's
 * runtime type, and horse rows carry a popup menu whose choice goes to the supplied callback.
 */
public class HorseAdapter extends ArrayAdapter<Object> {
    /**
     * The backing list is kept here instead of in ArrayAdapter's own list, which is why getCount
     * and getItem are overridden. Later repository changes only show up in a new adapter.
     */
    private List<Object> items;

    private IPopoupCallback<Horse> popupCallback;

    public HorseAdapter(Context context, IPopoupCallback<Horse> popupCallback) {
        super(context, R.layout.horses_list_row);
        this.popupCallback = popupCallback;
        items = new ArrayList<Object>();

        List<Horse> horses = HorsesSingletone.getInstance().getHorsesRepository().getAll();
        List<RiderConnection> connections = ConnectionsSingletone.getInstance().getOwnerConnections();

        // An empty or null section is left out together with its header. Two horses and no
        // connections give [MY HORSES header, horse, horse], so getCount is 3.
        if (horses != null && horses.size() > 0) {
            items.add(new HeaderItem("MY HORSES"));
            items.addAll(horses);
        }
        if (connections != null && connections.size() > 0) {
            items.add(new HeaderItem("CONNECTIONS"));
            items.addAll(connections);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        final Object item = items.get(position);
        // Only headers, horses and connections are added in the constructor, so the last branch
        // can cast to RiderConnection.
        if (item instanceof HeaderItem) {
            HeaderItem headerItem = (HeaderItem) item;

            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.standard_list_header, parent, false);
            TextView itemTextView = (TextView) rowView.findViewById(R.id.headerText);

            itemTextView.setText(headerItem.getText());
        } else if (item instanceof Horse) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.owned_horses_list_row, parent, false);

            TextView itemTextView = (TextView) rowView.findViewById(R.id.horseName);

            ImageButton moreOptionsButton = (ImageButton) rowView.findViewById(R.id.menuPopupButton);
            // The horse is stored on the button so the menu listener reads it back from the
            // clicked view.
            moreOptionsButton.setTag(item);
            moreOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PopupMenu popup = new PopupMenu(getContext(), v);
                    popup.inflate(R.menu.horse_popup);
                    popup.show();
                    popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Passes the chosen menu item's ID and the tagged horse to the
                            // callback. Returning false reports the click as not consumed.
                            HorseAdapter.this.popupCallback.actionPerformed(item.getItemId(), (Horse) v.getTag());
                            return false;
                        }

                    });
                }
            });


            itemTextView.setText(((Horse) item).getName());

        } else {
            RiderConnection connection = (RiderConnection) item;

            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.connection_list_row_no_overflow, parent, false);
            TextView itemTextView = (TextView) rowView.findViewById(R.id.connection_name);
            TextView itemTextViewAdress = (TextView) rowView.findViewById(R.id.connection_adress);
            ImageView itemImageView = (ImageView) rowView.findViewById(R.id.connection_icon);

            itemTextView.setText(connection.getHorseOwner().getFullName());
            // The second line shows the owner's state and country joined by one space.
            itemTextViewAdress.setText(connection.getHorseOwner().getState() + " " + connection.getHorseOwner().getCountry());
            itemImageView.setImageResource(R.drawable.ic_owner);

        }

        return rowView;
    }

}
