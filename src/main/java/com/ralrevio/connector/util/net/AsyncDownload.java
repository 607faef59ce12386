package com.ralrevio.connector.util.net;

/**
 * A download that runs on a thread of its own and reports to its observer on the main thread.
 */
public abstract class AsyncDownload {

	public enum AsyncDownloadError {
		/** The server could not be reached, or the connection broke off. */
		CONNECTION_ERROR,
		/** The server answered with an error status. */
		SERVER_ERROR
	}

	public enum AsyncDownloadResult {
		SUCCESS,
		ALREADY_BEGUN;

		public boolean success() {
			return this == SUCCESS;
		}
	}

	public abstract AsyncDownloadResult begin();

	/**
	 * Stops the download; the observer hears nothing more of it.
	 */
	public abstract void cancel();
}
