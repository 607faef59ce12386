/*
 * Shows search results from a list it keeps itself rather than handing it to ArrayAdapter, so the
 * count, item and view methods are overridden to read that list.
 */
package com.belvavia.app.connections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.User;

import java.util.List;

/**
 * Lists the users found by a user search, with name and location.
 */
public class UserQueryListAdapter extends ArrayAdapter<User> {

	@SuppressWarnings("unused")
	private static final String TAG = UserQueryListAdapter.class.getSimpleName();
	
	/**
	 * Held as given, not copied; a null list shows zero rows, and getItem and getView must not be
	 * called then.
	 */
	private List<User> objects;

	public UserQueryListAdapter(Context context, List<User> objects) {
		// The layout given to super is not used for rows, since getView inflates users_list_row
		// itself.
		super(context, android.R.layout.simple_list_item_1);
		this.objects = objects;
	}

	@Override
	public int getCount() {
		int queryUsersCount = 0;
		if (objects != null) {
			queryUsersCount = objects.size();
		}
		return queryUsersCount;
	}

	@Override
	public User getItem(int position) {
		return objects.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User item = objects.get(position);
		// A recycled row is reused and only a new one is inflated; the two TextViews are looked up
		// again on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.users_list_row, parent, false);
		}
		final TextView nameText = (TextView) convertView.findViewById(R.id.connection_name);
		final TextView addressText = (TextView) convertView.findViewById(R.id.connection_adress);
		
		nameText.setText(item.getFullName());
		// The address line is the state and country joined by one space, for example Texas USA.
		addressText.setText(item.getState() + " " + item.getCountry());
		return convertView;
	}
}
