/*
 * Holds the four session-setup choices in fixed list slots: 0 horse, 1 location, 2 worktype, 3
 * training protocol. Each slot starts as its label string and is replaced with the chosen object
 * by its setter. getView shows either the label or the object's name, and each getter returns null
 * while its slot still holds the label. isValid requires only the first three slots to hold their
 * types, so the protocol stays optional.
 */
package com.belvavia.app.session;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.session.Location;
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.model.trainingprotocol.TrainingProtocol;

import java.util.ArrayList;
import java.util.List;

public class SessionOptionsListAdapter extends ArrayAdapter<Object> {
	
	/**
	 * Kept separately from ArrayAdapter's own storage; getItem, getCount and getView read only
	 * this list, so its size stays four.
	 */
	List<Object> items = new ArrayList<Object>();
	
	public SessionOptionsListAdapter(Context context, int resource) {
		super(context, resource);
		
		items.add("Horse");
		items.add("Location");
		items.add("Worktype");
		items.add("Training Protocol");
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.arrow_list_row, parent, false);
		}
		
		TextView text = (TextView) row.findViewById(R.id.text);
		
		Object item = items.get(position);
		// A null slot, stored when a setter receives null, matches no branch, so a recycled row
		// keeps whatever text it last showed.
		if (item instanceof String) {
			text.setText((String) item);
		} else if (item instanceof Horse) {
			text.setText(((Horse) item).getName());
		} else if (item instanceof Location) {
			text.setText(((Location) item).getName());
		} else if (item instanceof WorkTypeTag) {
			text.setText(((WorkTypeTag) item).getTagName());
		} else if (item instanceof TrainingProtocol) {
			text.setText(((TrainingProtocol) item).getName());
		}
		
		return row;
	}

	public Horse getHorse() {
		// A null slot or the "Horse" label both fail the instanceof test, so null means nothing
		// has been chosen yet.
		if (items.get(0) instanceof Horse) {
			return (Horse) items.get(0);
		}
		
		return null;
	}

	/**
	 * Removing and then inserting at the same index keeps the other slots in place. null is stored
	 * as given and makes the getter return null and isValid false. notifyDataSetChanged redraws
	 * the row.
	 */
	public void setHorse(Horse horse) {
		items.remove(0);
		items.add(0, horse);
		notifyDataSetChanged();
	}
	
	public Location getLocation() {
		if (items.get(1) instanceof Location) {
			return (Location) items.get(1);
		}
		
		return null;
	}

	public void setLocation(Location location) {
		items.remove(1);
		items.add(1, location);
		notifyDataSetChanged();
	}

	public WorkTypeTag getTag() {
		if (items.get(2) instanceof WorkTypeTag) {
			return (WorkTypeTag) items.get(2);
		}
		
		return null;
	}

	public void setTag(WorkTypeTag tag) {
		items.remove(2);
		items.add(2, tag);
		notifyDataSetChanged();
	}

	public TrainingProtocol getProtocol() {
		if (items.get(3) instanceof TrainingProtocol) {
			return (TrainingProtocol) items.get(3);
		}
		
		return null;
	}
	
	public void setProtocol(TrainingProtocol protocol) {
		items.remove(3);
		items.add(3, protocol);
		notifyDataSetChanged();
	}

	/**
	 * instanceof is false for the label strings and for null, so this holds only after horse,
	 * location and worktype have each been set to a real object.
	 */
	public boolean isValid() {
		return items.get(0) instanceof Horse
				&& items.get(1) instanceof Location
				&& items.get(2) instanceof WorkTypeTag;
	}

}
