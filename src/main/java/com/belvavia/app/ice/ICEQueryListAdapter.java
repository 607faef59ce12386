/*
 * Lists users for a connection query, showing each user's full name and a "state country" line in
 * the users_list_row layout. The list is kept in its own field instead of being passed to
 * ArrayAdapter, so count, item and row all read this field, and a null list shows as empty.
 */
package com.belvavia.app.ice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.User;

import java.util.List;

public class ICEQueryListAdapter extends ArrayAdapter<User> {

	private static final String TAG = "ICEQueryListAdapter";
	private List<User> objects;
	
	public ICEQueryListAdapter(Context context, List<User> objects) {
		// The base adapter gets no data, and its layout argument goes unused because getView
		// inflates its own row.
		super(context,android.R.layout.simple_list_item_1);
		this.objects = objects;
	}
	
	@Override
	public int getCount() {
		return objects == null ? 0: objects.size();
	}
	
	@Override
	public User getItem(int position) {
		return objects.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User u = objects.get(position);
		// Reuses a recycled row when one is given, inflating only when none exists.
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.users_list_row, parent, false);
		}
		TextView name = (TextView)convertView.findViewById(R.id.connection_name);
		TextView adress = (TextView)convertView.findViewById(R.id.connection_adress);
		name.setText(u.getFullName());
		adress.setText(u.getState()+" "+u.getCountry());
		
		return convertView;
	}
	
}
