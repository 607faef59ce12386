package com.belvavia.observer;

/**
 * The error handed to IObserver.notifyError; the message is shown to the user.
 */
public class Error {

	private String message;

	public Error(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
