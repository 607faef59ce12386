/*
 * Pairs each of accept, decline and delete with a RiderConnection and a TrainerConnection
 * overload, so one implementor handles both kinds and Java picks the method by the argument's
 * static type.
 */
package com.belvavia.app.connections;

import com.belvavia.model.connections.RiderConnection;
import com.belvavia.model.connections.TrainerConnection;

/**
 * A callback for accepting, declining or deleting rider and trainer
 * connections.
 */
public interface IConnectionOfferCallback {

	void connectionAccepted(RiderConnection connection);

	void connectionAccepted(TrainerConnection connection);
	
	void connectionDeclined(RiderConnection connection);
	
	void connectionDeclined(TrainerConnection connection);
	
	void deleteConnection(RiderConnection connection);
	
	void deleteConnection(TrainerConnection connection);
}
