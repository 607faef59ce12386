/*
 * Supplies list rows for a list of trainer connections, each row showing the trainee's full name,
 * a location line and a fixed student icon. The constructor keeps the caller's list, and getCount,
 * getItem and getView all read that list rather than the ArrayAdapter's own storage, so the layout
 * and text id passed to super are not used to draw rows.
 */
package com.belvavia.app.trainingprotocols.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.connections.TrainerConnection;

import java.util.ArrayList;
import java.util.List;

public class ShareProtocolsAdapter extends ArrayAdapter<Object> {
	/**
	 * Holds the caller's list object itself, so changes made to that list show up once the list
	 * view redraws.
	 */
	private List<TrainerConnection> students = new ArrayList<TrainerConnection>();
	
	public ShareProtocolsAdapter(Context context, List<TrainerConnection> students) {
		super(context, R.layout.list_item_session_history, R.id.textDate);
		this.students = students;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view draws no rows.
		return students == null ? 0 : students.size();
	}

	@Override
	public Object getItem(int position) {
		return students.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TrainerConnection item = students.get(position);
		
		View row = null;
		// Reuses a recycled row when the list view offers one and inflates a new row only
		// otherwise.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.connection_list_row_no_overflow, parent , false);			
		} else {
			row = convertView;
		}
		
		TextView textConnectionName = (TextView) row.findViewById(R.id.connection_name);
		TextView textAdress = (TextView) row.findViewById(R.id.connection_adress);
		ImageView icon = (ImageView) row.findViewById(R.id.connection_icon);
		
		textConnectionName.setText(item.getTrainee().getFullName());
		// The location line is the trainee's state and country joined by a single space.
		textAdress.setText(item.getTrainee().getState() + " " + item.getTrainee().getCountry());
		icon.setImageResource(R.drawable.ic_student);
		
		return row;
	}
}
