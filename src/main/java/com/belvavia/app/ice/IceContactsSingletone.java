/*
 * Holds the process-wide ICE state as an Observable: emergency contacts, sent and received offers,
 * and user search results. IceContactsService writes the lists and notifies observers, and the
 * adapter and activities read them. The instance is created lazily and can be dropped with clear.
 */
package com.belvavia.app.ice;

import com.belvavia.app.main.IceConnection;
import com.belvavia.model.User;
import com.belvavia.observer.Observable;

import java.util.List;

public class IceContactsSingletone extends Observable {

	private static IceContactsSingletone instance;
	private List<IceConnection> emergencyContacts;
	private List<IceConnection> sentOffers;
	private List<IceConnection> receivedOffers;

	private List<User> queryUsers;
	private IceContactsSingletone(){};

	/**
	 * Creation is synchronized, but the accessors are not, so lists written on the service thread
	 * are read from the UI without locking.
	 */
	public static synchronized IceContactsSingletone getInstance() {
		if (instance == null) {
			instance = new IceContactsSingletone();

		}
		return instance;
	}

	public List<IceConnection> getEmergencyContacts() {
		return emergencyContacts;
	}

	public void setEmergencyContacts(List<IceConnection> emergencyContacts) {
		this.emergencyContacts = emergencyContacts;
	}

	public List<IceConnection> getSentOffers() {
		return sentOffers;
	}

	public void setSentOffers(List<IceConnection> sentOffers) {
		this.sentOffers = sentOffers;
	}

	public List<IceConnection> getReceivedOffers() {
		return receivedOffers;
	}

	public void setReceivedOffers(List<IceConnection> receivedOffers) {
		this.receivedOffers = receivedOffers;
	}

	public List<User> getQueryUsers() {
		return queryUsers;
	}

	public void setQueryUsers(List<User> queryUsers) {
		this.queryUsers = queryUsers;
	}

	/**
	 * Later getInstance calls build a fresh instance with all lists null, while anyone holding the
	 * old reference keeps it along with its observers.
	 */
	public static void clear() {
		instance = null;
	}

}
