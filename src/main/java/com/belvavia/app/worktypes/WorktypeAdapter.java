/*
 * Builds a sectioned list of the user's worktypes and the owner connections, each section preceded
 * by a header row. The constructor takes one snapshot of both singleton sources into a single
 * mixed list, and getView picks a layout by the runtime type of each entry. Worktype rows carry an
 * overflow button whose popup menu reports the chosen action and the row's tag to the callback
 * passed in.
 */
package com.belvavia.app.worktypes;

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
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.utils.HeaderItem;
import com.belvavia.utils.popup.IPopoupCallback;

import java.util.ArrayList;
import java.util.List;

public class WorktypeAdapter extends ArrayAdapter<Object> {
	/**
	 * Mixed list of HeaderItem, WorkTypeTag and RiderConnection objects in display order; later
	 * changes to the singletons are not reflected.
	 */
	private List<Object> items;
	private IPopoupCallback<WorkTypeTag> callback;

	public WorktypeAdapter(Context context, IPopoupCallback<WorkTypeTag> callback) {
		super(context, R.layout.list_item_session_history, R.id.textDate);
		
		this.callback = callback;
		
		items = new ArrayList<Object>();
		List<WorkTypeTag> tags = WorktypeSingletone.getInstance().getWorktypeRepository().getAll();
		List<RiderConnection> connections = ConnectionsSingletone.getInstance().getOwnerConnections();
		
		// A null or empty source adds neither its header nor any rows; for example two tags and no
		// connections give three rows, one header followed by the two tags.
		if(tags != null && tags.size() > 0) {
			items.add(new HeaderItem("MY WORKTYPES"));
			items.addAll(tags);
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
		
		View row = null;
		// Each row is inflated fresh and convertView is ignored, since a recycled view could
		// belong to a different row type.
		if(item instanceof HeaderItem) {
			HeaderItem headerItem = (HeaderItem) item;
			
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.standard_list_header, parent, false);
			
			TextView txtHeader = (TextView) row.findViewById(R.id.headerText);
			txtHeader.setText(headerItem.getText());
			
		} else if(item instanceof WorkTypeTag) {
			final WorkTypeTag tag = (WorkTypeTag) item;
			
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.list_item_worktype, parent, false);
			
			TextView txtTag = (TextView) row.findViewById(R.id.txtWorktype);
			ImageButton btnPopup = (ImageButton) row.findViewById(R.id.menuPopupButton);
			
			txtTag.setText(tag.getTagName());
			// The tag is stored on the button so the menu listener reads back this row's own tag.
			btnPopup.setTag(item);
			
			btnPopup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					PopupMenu popup = new PopupMenu(getContext(), v);
		            popup.inflate(R.menu.worktype_popup);
		            popup.show();
		            
		            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							WorkTypeTag currentTag = (WorkTypeTag) v.getTag();
							// Passes the chosen menu item's id together with the tag; returning
							// false reports the click as not consumed.
							callback.actionPerformed(item.getItemId(), currentTag);
							
							return false;
						}
					});
				}
			});
			
		} else {
			// Any entry that is neither header nor tag is taken to be a RiderConnection, which
			// holds because only those three types are added.
			RiderConnection connection = (RiderConnection) item;
			
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.connection_list_row_no_overflow, parent, false);
			
			TextView textConnectionName = (TextView) row.findViewById(R.id.connection_name);
			TextView textAdress = (TextView) row.findViewById(R.id.connection_adress);
			ImageView icon = (ImageView) row.findViewById(R.id.connection_icon);
			
			textConnectionName.setText(connection.getHorseOwner().getFullName());
			textAdress.setText(connection.getHorseOwner().getState() + " " + connection.getHorseOwner().getCountry());
			icon.setImageResource(R.drawable.ic_owner);
		}
		
		return row;
	}
}
