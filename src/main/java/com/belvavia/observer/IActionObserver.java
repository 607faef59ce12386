/*
 * Observer that also accepts a text message; Observable.notifyObservers(String) reaches only
 * observers of this type.
 */
package com.belvavia.observer;

public interface IActionObserver extends IObserver {
	public void notifyChange(String message);
}
