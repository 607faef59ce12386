/*
 * Holds the latest connection lists and search results in one process-wide instance.
 * ConnectionsService writes them from its worker thread and then notifies through the inherited
 * Observable, and readers use the getters. Every list stays null until a successful fetch fills
 * it, and each getter returns the stored reference itself.
 */
package com.belvavia.app.connections;

import com.belvavia.model.User;
import com.belvavia.model.connections.RiderConnection;
import com.belvavia.model.connections.TrainerConnection;
import com.belvavia.observer.Observable;

import java.util.List;

/**
 * A singletone that holds the result of the get connections call and of the
 * user search.
 */
public class ConnectionsSingletone extends Observable {

	/**
	 * Created lazily by getInstance, which is synchronized so that two threads cannot build two
	 * instances.
	 */
	private static ConnectionsSingletone instance;

	/**
	 * Set only by the user search, independently of the eight connection lists below.
	 */
	private List<User> queryUsers;
	/**
	 * The four TrainerConnection and four RiderConnection lists match one-to-one the same-named
	 * keys of the allConnections response.
	 */
	private List<TrainerConnection> trainerConnections;
	private List<TrainerConnection> traineeConnections;
	private List<TrainerConnection> trainerOffers;
	private List<TrainerConnection> traineeRequests;
	private List<RiderConnection> ownerConnections;
	private List<RiderConnection> riderConnections;
	private List<RiderConnection> ownerOffers;
	private List<RiderConnection> riderRequests;

	private ConnectionsSingletone() {

	}

	public static synchronized ConnectionsSingletone getInstance() {
		if (instance == null) {
			instance = new ConnectionsSingletone();
		}
		return instance;
	}

	public List<User> getQueryUsers() {
		return queryUsers;
	}

	public void setQueryUsers(List<User> queryUsers) {
		this.queryUsers = queryUsers;
	}

	public List<TrainerConnection> getTrainerConnections() {
		return trainerConnections;
	}

	public void setTrainerConnections(List<TrainerConnection> trainerConnections) {
		this.trainerConnections = trainerConnections;
	}

	public List<TrainerConnection> getTraineeConnections() {
		return traineeConnections;
	}

	public void setTraineeConnections(List<TrainerConnection> traineeConnections) {
		this.traineeConnections = traineeConnections;
	}

	public List<TrainerConnection> getTrainerOffers() {
		return trainerOffers;
	}

	public void setTrainerOffers(List<TrainerConnection> trainerOffers) {
		this.trainerOffers = trainerOffers;
	}

	public List<TrainerConnection> getTraineeRequests() {
		return traineeRequests;
	}

	public void setTraineeRequests(List<TrainerConnection> traineeRequests) {
		this.traineeRequests = traineeRequests;
	}

	public List<RiderConnection> getRiderConnections() {
		return riderConnections;
	}

	public void setRiderConnections(List<RiderConnection> riderConnections) {
		this.riderConnections = riderConnections;
	}

	public List<RiderConnection> getOwnerConnections() {
		return ownerConnections;
	}

	public void setOwnerConnections(List<RiderConnection> ownerConnections) {
		this.ownerConnections = ownerConnections;
	}

	public List<RiderConnection> getOwnerOffers() {
		return ownerOffers;
	}

	public void setOwnerOffers(List<RiderConnection> ownerOffers) {
		this.ownerOffers = ownerOffers;
	}

	public List<RiderConnection> getRiderRequests() {
		return riderRequests;
	}

	public void setRiderRequests(List<RiderConnection> riderRequests) {
		this.riderRequests = riderRequests;
	}
	
	/**
	 * Drops the instance, so the next getInstance starts with every list null; any code still
	 * holding the old instance keeps its old data.
	 */
	public static void clear() {
		instance = null;
	}
}
