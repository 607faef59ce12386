/*
 * Adapts a caller-supplied list of Location objects to rows from the platform's simple_list_item_1
 * layout, each row showing the location's name.
 */
package com.belvavia.app.locations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.session.Location;

import java.util.List;

/**
 * Shows the owner's locations as single-line rows with the location name.
 */
public class OwnerLocationsAdapter extends ArrayAdapter<Location> {
	private List<Location> locations;

	public OwnerLocationsAdapter(Context context, List<Location> locations) {
		// The base layout ids are unused because getView is overridden.
		super(context, R.layout.list_item_session_history, R.id.textDate);
		// Keeps the caller's list reference, so later changes to that list appear after
		// notifyDataSetChanged.
		this.locations = locations;
	}

	@Override
	public int getCount() {
		// A null list (the owner's locations have not arrived yet) counts as zero rows.
		return locations == null ? 0 : locations.size();
	}

	@Override
	public Location getItem(int position) {
		return locations.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Location location = locations.get(position);

		View row = null;
		// Recycled rows are reused as they are and only their text is reset, which works because
		// every row uses the same layout.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		} else {
			row = convertView;
		}

		TextView txtLocation = (TextView) row.findViewById(android.R.id.text1);
		txtLocation.setText(location.getName());

		return row;
	}
}
