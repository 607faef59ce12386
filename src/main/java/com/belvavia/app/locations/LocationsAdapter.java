/*
 * Flattens the user's locations and the owner connections into one list of mixed objects, with
 * each section preceded by a HeaderItem. It overrides getCount, getItem and getView to serve that
 * list instead of ArrayAdapter's own storage. getView picks a row layout by the item's type. A
 * Location row's button opens location_popup, and the chosen menu item id is reported together
 * with that Location through the IPopoupCallback.
 */
package com.belvavia.app.locations;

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
import com.belvavia.model.session.Location;
import com.belvavia.utils.HeaderItem;
import com.belvavia.utils.popup.IPopoupCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A sectioned list: "MY LOCATIONS" with the user's locations, then "CONNECTIONS" with the owner
 * connections. The data is read once at construction.
 */
public class LocationsAdapter extends ArrayAdapter<Object> {
	/**
	 * Mixed list of HeaderItem, Location and RiderConnection objects in display order; it is only
	 * filled in the constructor.
	 */
	private List<Object> items;
	private IPopoupCallback<Location> callback;

	public LocationsAdapter(Context context, IPopoupCallback<Location> callback) {
		// The layout and text ids given to the base are not used for rows, since getView is
		// overridden and never calls super.
		super(context, R.layout.list_item_session_history, R.id.textDate);
		this.callback = callback;

		items = new ArrayList<Object>();
		List<Location> locations = LocationsSingletone.getInstance().getLocationsRepository().getAll();
		List<RiderConnection> connections = ConnectionsSingletone.getInstance().getOwnerConnections();

		// A null or empty source adds neither its header nor any rows. For example, 2 locations
		// and no connections give 3 rows: the MY LOCATIONS header and the two locations.
		if(locations != null && locations.size() > 0) {
			items.add(new HeaderItem("MY LOCATIONS"));
			items.addAll(locations);
		}
		if(connections != null && connections.size() > 0) {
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
		Object item = items.get(position);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View row = null;

		if(item instanceof HeaderItem) {
			row = inflater.inflate(R.layout.standard_list_header, parent, false);
			TextView txtHeader = (TextView) row.findViewById(R.id.headerText);
			txtHeader.setText(((HeaderItem) item).getText());

		} else if(item instanceof Location) {
			row = inflater.inflate(R.layout.list_item_location, parent, false);
			TextView txtLocation = (TextView) row.findViewById(R.id.txtLocation);
			ImageButton btnPopup = (ImageButton) row.findViewById(R.id.menuPopupButton);

			txtLocation.setText(((Location) item).getName());
			// The Location is stored on the button so the click handlers read it from the clicked
			// view rather than from the position.
			btnPopup.setTag(item);
			btnPopup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					PopupMenu popup = new PopupMenu(getContext(), v);
					popup.inflate(R.menu.location_popup);
					popup.show();

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Reports the menu item's id with the tagged Location; returning false
							// leaves the click unconsumed by this listener.
							callback.actionPerformed(item.getItemId(), (Location) v.getTag());
							return false;
						}
					});
				}
			});

		} else {
			// Every item that is neither a HeaderItem nor a Location must be a RiderConnection,
			// given this cast.
			RiderConnection connection = (RiderConnection) item;
			row = inflater.inflate(R.layout.connection_list_row_no_overflow, parent, false);

			TextView textConnectionName = (TextView) row.findViewById(R.id.connection_name);
			TextView textAdress = (TextView) row.findViewById(R.id.connection_adress);
			ImageView icon = (ImageView) row.findViewById(R.id.connection_icon);

			textConnectionName.setText(connection.getHorseOwner().getFullName());
			// The second line is state and country joined by one space; for example, NSW and
			// Australia show as "NSW Australia".
			textAdress.setText(connection.getHorseOwner().getState() + " " + connection.getHorseOwner().getCountry());
			icon.setImageResource(R.drawable.ic_owner);
		}

		return row;
	}
}
