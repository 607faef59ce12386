/*
 * Keeps a list of observers and fans out change, message and error callbacks to them; every method
 * locks on the instance, so callbacks run while that lock is held.
 */
package com.belvavia.observer;

import java.util.ArrayList;
import java.util.List;

public abstract class Observable {
	
	private List<IObserver> observers = new ArrayList<IObserver>();
	
	public void addObserver(IObserver observer) {
		synchronized (this) {
			// contains compares with equals, so adding the same observer twice registers it only
			// once.
			if(!observers.contains(observer))
				observers.add(observer);
		}
	}
	
	public synchronized void removeObserver(IObserver observer){
		observers.remove(observer);
	}
	
	public synchronized void notifyObservers() {
        for (IObserver ob : observers) {
            ob.notifyChange();
        }
    }
	
	public synchronized void notifyObservers(String message) {
		for (IObserver ob : observers) {
			// Observers that do not implement IActionObserver get no callback for a message.
			if(ob instanceof IActionObserver){
				((IActionObserver)ob).notifyChange(message);
			}
		}
	}
	
	public synchronized void notifyError(Error error) {
        for (IObserver ob : observers) {
            ob.notifyError(error);
        }
    }
	
	public synchronized void notifyError(String message) {
		// One Error instance is built and passed to every observer.
		Error error = new Error(message);
        for (IObserver ob : observers) {
            ob.notifyError(error);
        }
    }

}
