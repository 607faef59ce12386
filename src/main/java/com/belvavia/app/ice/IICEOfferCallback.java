package com.belvavia.app.ice;

import com.belvavia.app.main.IceConnection;

/**
 * Receives actions taken on one IceConnection: accepting, declining or deleting it.
 */
public interface IICEOfferCallback {
	void connectionAccepted(IceConnection connection);
	void connectionDeclined(IceConnection connection);
	void delete(IceConnection connection);
}
