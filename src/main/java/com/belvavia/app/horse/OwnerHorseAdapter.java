package com.belvavia.app.horse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvavia.model.horse.Horse;

import java.util.List;

/**
 * Shows an owner's horses as single-line rows in the platform's simple list layout, showing only
 * the horse's name.
 */
public class OwnerHorseAdapter extends ArrayAdapter<Horse> {
	private List<Horse> horses;

	public OwnerHorseAdapter(Context context, List<Horse> horses) {
		super(context, android.R.layout.simple_list_item_1);
		this.horses = horses;
	}

	@Override
	public int getCount() {
		// A null list, which is what the repository returns before the horses arrive, counts as
		// zero rows.
		return horses == null ? 0 : horses.size();
	}

	@Override
	public Horse getItem(int position) {
		return horses.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) row.findViewById(android.R.id.text1)).setText(horses.get(position).getName());
		return row;
	}
}
