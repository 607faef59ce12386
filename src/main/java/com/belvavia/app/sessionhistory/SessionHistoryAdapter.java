/*
 * Feeds a list view with a mixed list: a header and the locally stored sessions, then a header and
 * the session history, each section shown only when it is non-empty. Items are copied into the
 * adapter's own list once, from the SessionHistorySingletone repositories, at construction. Later
 * repository changes therefore appear only in a new adapter. getView picks a layout by item type,
 * and for history sessions it wires a popup menu whose chosen item ID goes to the callback along
 * with the session.
 */
package com.belvavia.app.sessionhistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.session.Session;
import com.belvavia.provider.LocalSession;
import com.belvavia.utils.HeaderItem;
import com.belvavia.utils.popup.IPopoupCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SessionHistoryAdapter extends ArrayAdapter<Object> {
	
	/**
	 * Holds the headers and sessions in display order; getCount and getItem read this list instead
	 * of ArrayAdapter's own storage.
	 */
	private List<Object> items = new ArrayList<Object>();
	private java.text.DateFormat dateFormat;
	private java.text.DateFormat timeFormat;
	private IPopoupCallback<Session> popupCallback; 

	// TODO: Create container class for session items
	public SessionHistoryAdapter(Context context, IPopoupCallback<Session> popupCallback) {
		// The base adapter's list stays empty; these resource IDs matter only to the base getView,
		// which is overridden below.
		super(context, R.layout.list_item_session_history, R.id.textDate);
		this.popupCallback = popupCallback;
		List<Session> sessionItems = SessionHistorySingletone.getInstance().getSessionHistoryRepository().getAll();
		List<LocalSession> localSessionItems = SessionHistorySingletone.getInstance().getLocalSessionRepository().getAll();
		
		// The local repository's getAll must not return null here, whereas the history list is
		// null-checked.
		if (localSessionItems.size() > 0) {
			items.add(new HeaderItem("LOCALLY STORED SESSIONS"));
			items.addAll(localSessionItems);
		}
		
		if(sessionItems != null && sessionItems.size() > 0) {
			items.add(new HeaderItem("SESSION HISTORY")); 
			items.addAll(sessionItems);
		}
		
		dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
		timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
		// Both formats use UTC, so a start at 23:30 UTC shows that date and time whatever the
		// device zone is.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // TODO: get timezone
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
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
		// convertView is returned only when the item is none of the three handled types; every
		// handled item inflates a fresh layout.
		View view = convertView;
		Object item = items.get(position);
		
		if(item instanceof HeaderItem) {
			HeaderItem headerItem =((HeaderItem)item);
			view = LayoutInflater.from(getContext()).inflate(R.layout.standard_list_header, parent, false);			
			TextView headerText = (TextView)view.findViewById(R.id.headerText);
			headerText.setText(headerItem.getText());
		}
		else if(item instanceof Session) {
			Session session = (Session)items.get(position);
			
			view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_online_session_history, parent, false);			
			TextView textDate = (TextView)view.findViewById(R.id.textDate);
			TextView textHorseAndLocation = (TextView)view.findViewById(R.id.textHorseAndLocation);
			ImageButton menuPopup = (ImageButton)view.findViewById(R.id.menuPopupButton);
			// The tag carries the session so the click listener can read it back from the clicked
			// view.
			menuPopup.setTag(session);
			menuPopup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					PopupMenu popup = new PopupMenu(getContext(), v);
					popup.inflate(R.menu.session_popup);
					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							popupCallback.actionPerformed(item.getItemId(), (Session)v.getTag());							
							// Returning false leaves the click unconsumed, after the callback has
							// already run.
							return false;
						}
					});
										
				}
			});
			
			Date startTime = session.getGmtStartTime();
			textDate.setText(dateFormat.format(startTime) + " " + timeFormat.format(startTime));
			// For example, location "Arena" with horse "Star" shows "Arena (Star)", no location
			// gives " (Star)", and an empty horse name gives just "Arena".
			textHorseAndLocation.setText(
					(session.getLocation() != null 
					? session.getLocation().getName() 
					: "")
					+
					(session.getHorse() != null 
					&& session.getHorse().getName() != null
					&& !session.getHorse().getName().equals("") 
					? (" (" + session.getHorse().getName() + ")")
					: ""));
			
		}
		else if(item instanceof LocalSession){
			LocalSession session = (LocalSession)items.get(position);
			
			view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_session_history, parent, false);			
			TextView textDate = (TextView)view.findViewById(R.id.textDate);
			TextView textHorseAndLocation = (TextView)view.findViewById(R.id.textHorseAndLocation);
			
			// getDate must hold epoch milliseconds as a decimal string; anything else makes
			// Long.parseLong throw NumberFormatException.
			Date realDate = new Date(Long.parseLong(session.getDate()));
			textDate.setText(dateFormat.format(realDate) + " " + timeFormat.format(realDate));
			textHorseAndLocation.setText(
					(session.getLocation() != null 
					? session.getLocation() 
					: "")
					+
					(session.getHorse() != null
					&& session.getHorse() != null 
					&& !session.getHorse().equals("")
					? " (" + session.getHorse() + ")"
					: ""));
		}
		return view;
		

	}
	
	
	
}
