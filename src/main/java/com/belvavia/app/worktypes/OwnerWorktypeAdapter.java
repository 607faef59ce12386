/*
 * Shows one text row per worktype tag, holding its name, reading from the list handed to the
 * constructor instead of the ArrayAdapter's internal storage.
 */
package com.belvavia.app.worktypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.session.WorkTypeTag;

import java.util.List;

public class OwnerWorktypeAdapter extends ArrayAdapter<WorkTypeTag> {
	private List<WorkTypeTag> tags;

	public OwnerWorktypeAdapter(Context context, List<WorkTypeTag> tags) {
		super(context, R.layout.list_item_session_history, R.id.textDate);
		this.tags = tags;
	}

	@Override
	public int getCount() {
		// A null list, which the owner worktype repository holds before loading, gives zero rows.
		return tags == null ? 0 : tags.size();
	}

	@Override
	public WorkTypeTag getItem(int position) {
		// Returns the tag itself, which the list fragment's item-click wiring casts back to
		// WorkTypeTag.
		return tags.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WorkTypeTag tag = tags.get(position);
		
		View row = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// The platform's single-text row layout supplies the text1 view filled below.
			row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		} else {
			row = convertView;
		}
		
		TextView txtTag = (TextView) row.findViewById(android.R.id.text1);
		txtTag.setText(tag.getTagName());
		
		return row;
	}
}
