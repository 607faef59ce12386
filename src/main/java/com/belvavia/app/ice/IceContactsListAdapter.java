/*
 * Flattens a one-time snapshot of IceContactsSingletone into one list for a ListView. The list
 * holds three optional sections in fixed order: received offers, sent offers and emergency
 * contacts. Each section has a HeaderItem and is added only when its list is non-null and
 * non-empty. getView draws a header, an offer row with an accept/decline menu, or a connection row
 * with a delete menu. Menu choices go to IICEOfferCallback along with the IceConnection stored in
 * the button's tag. Later changes to the singleton show up only in a newly built adapter.
 */
package com.belvavia.app.ice;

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
import com.belvavia.app.main.IceConnection;
import com.belvavia.utils.HeaderItem;
import com.belvavia.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class IceContactsListAdapter extends ArrayAdapter<Object> {

	/**
	 * Mixes HeaderItem and IceConnection objects; getView treats anything that is not a HeaderItem
	 * as an IceConnection.
	 */
	private List<Object> objects;
	private IceContactsSingletone iceContacts;
	private IICEOfferCallback callback;
	private String userID;

	public IceContactsListAdapter(Context context, IICEOfferCallback callback) {
		// The base adapter is given no items and its row layout is never used, because getCount
		// and getView work from objects and inflate their own layouts.
		super(context, android.R.layout.simple_list_item_1);
		this.callback = callback;
		// The current user's id, which getView compares against each connection's user to decide
		// whose details to show.
		userID = PrefUtils.getUserID(getContext());
		objects = new ArrayList<Object>();
		iceContacts = IceContactsSingletone.getInstance();
		if (iceContacts.getReceivedOffers()!=null && iceContacts.getReceivedOffers().size()>0){
			objects.add(new HeaderItem("RECIVED ICE CONNECTION OFFERS"));
			for (IceConnection iceConnection : iceContacts.getReceivedOffers()) {
				// Marks the shared connection objects held by the singleton, so the mark persists
				// beyond this adapter; getView picks the offer layout from it.
				iceConnection.setR_IsOffer(true);
				objects.add(iceConnection);
			}
		}
		if (iceContacts.getSentOffers()!=null && iceContacts.getSentOffers().size()>0){
			objects.add(new HeaderItem("SENT ICE CONNECTIONS OFFERS"));
			for (IceConnection iceConnection : iceContacts.getSentOffers()) {
				// Marks sent offers so that getView hides their menu button.
				iceConnection.R_IsSentOffer(true);
				objects.add(iceConnection);
			}
		}
		if (iceContacts.getEmergencyContacts()!=null && iceContacts.getEmergencyContacts().size()>0){
			objects.add(new HeaderItem("MY EMERGENCY CONTACTS"));
			// Emergency contacts get no mark here, so they use the plain row with a visible menu
			// button.
			objects.addAll(iceContacts.getEmergencyContacts());
		}
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a fresh row.
		View result = null;
		Object item = objects.get(position);
		if (item instanceof HeaderItem) {
			HeaderItem header = (HeaderItem) item;
			result = LayoutInflater.from(getContext()).inflate(R.layout.standard_list_header, parent, false);
			((TextView) result.findViewById(R.id.headerText)).setText(header.getText());
		} else {
			IceConnection iceCo = (IceConnection) item;
			if (iceCo.getR_IsOffer()) {
				result = LayoutInflater.from(getContext()).inflate(
						R.layout.ice_connection_offer_list_row, parent, false);
				TextView nameView = (TextView) result.findViewById(R.id.connection_name);
				TextView addressView = (TextView) result.findViewById(R.id.connection_adress);
				ImageButton menuPopupButton = (ImageButton) result.findViewById(R.id.menuPopupButton);
				// The tag carries the connection, which the click handlers read back through
				// v.getTag() rather than from the position.
				menuPopupButton.setTag(iceCo);
				menuPopupButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						PopupMenu popupMenu = new PopupMenu(getContext(), v);
						popupMenu.inflate(R.menu.ice_offer_menu);
						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override 
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()){
									case R.id.accept_ice_connection:
										callback.connectionAccepted((IceConnection) v.getTag());
										break;
									case R.id.decline_ice_connection:
										callback.connectionDeclined((IceConnection) v.getTag());
										break;

								}

								return false;
							}
						});
						popupMenu.show();
					}
				});

				nameView.setText(iceCo.getUser().getFullName() );
				addressView.setText(iceCo.getUser().getState() + " "+iceCo.getUser().getCountry() );

			} else {

				result = LayoutInflater.from(getContext()).inflate(
						R.layout.ice_connection_list_row, parent, false);
				TextView nameView = (TextView) result.findViewById(R.id.connection_name);
				TextView addressView = (TextView) result.findViewById(R.id.connection_adress);
				ImageButton menuPopupButton = (ImageButton) result.findViewById(R.id.menuPopupButton);

				// INVISIBLE hides the button but keeps its space, so sent-offer rows stay aligned
				// with the other rows.
				if (iceCo.R_IsSentOffer()){
					menuPopupButton.setVisibility(View.INVISIBLE);
				}else{
					menuPopupButton.setVisibility(View.VISIBLE);
				}
				menuPopupButton.setTag(iceCo);
				menuPopupButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						PopupMenu popupMenu = new PopupMenu(getContext(), v);
						popupMenu.inflate(R.menu.connections_menu);
						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Every item in connections_menu leads to delete; the chosen item
								// id is not checked.
								callback.delete((IceConnection) v.getTag());

								return false;
							}
						});
						popupMenu.show();
					}
				});



				// When the current user owns the connection, the other party is the emergency
				// contact and that person's name and state/country are shown; otherwise the
				// connection's user is shown. For example, with userID "7" and a connection whose
				// user is "7", the contact's details are displayed.
				if (iceCo.getUser().isUsersID(userID)) {
					nameView.setText(iceCo.getEmergencyContact().getFullName());
					addressView.setText(iceCo.getEmergencyContact().getState() + " "
							+ iceCo.getEmergencyContact().getCountry());
				} else {
					nameView.setText(iceCo.getUser().getFullName() );
					addressView.setText(iceCo.getUser().getState() + " "+iceCo.getUser().getCountry() );
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads the connection from the clicked view's tag and forwards it; declineListener below does
	 * the same for declines.
	 */
	View.OnClickListener acceptListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IceConnection tag = (IceConnection) v.getTag();
			callback.connectionAccepted(tag);
		}
	};
	View.OnClickListener declineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IceConnection tag = (IceConnection) v.getTag();
			callback.connectionDeclined(tag);
		}
	};
}
