/*
 * Callback pair that Observable calls for plain change notifications and for error notifications.
 */
package com.belvavia.observer;

public interface IObserver {
	public void notifyChange();

	public void notifyError(Error error);
}
