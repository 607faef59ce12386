package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL (HTTP GET) into a file. The body goes to a ".part" file beside it, which takes
 * the file's name only once it is whole, so the file is either absent or complete.
 */
public class AsyncFileDownload extends AsyncDownload {

	public interface Observer {
		/**
		 * Percent of the body received; reported when the server gives the body's length.
		 */
		void onDownloadProgressChanged(AsyncFileDownload download, int percent);

		void onDownloadFailed(AsyncFileDownload download, AsyncDownloadError error);

		void onDownloadComplete(AsyncFileDownload download, File file);
	}

	private static final Logger logger = new Logger(AsyncFileDownload.class);
	private static final int TIMEOUT_MS = 15000;

	private final String url;
	private final File file;
	private final Observer observer;
	private final Handler handler;

	private Thread thread;
	private volatile boolean cancelled;

	public AsyncFileDownload(String url, File file, Context context, Observer observer) {
		this.url = url;
		this.file = file;
		this.observer = observer;
		this.handler = new Handler(context.getMainLooper());
	}

	@Override
	public synchronized AsyncDownloadResult begin() {
		if (thread != null) {
			return AsyncDownloadResult.ALREADY_BEGUN;
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}, "AsyncFileDownload");
		thread.start();
		return AsyncDownloadResult.SUCCESS;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	private void download() {
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				logger.e("download", url, "status", status);
				fail(AsyncDownloadError.SERVER_ERROR);
				return;
			}
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[4096];
				long received = 0;
				int percent = -1;
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					received += count;
					if (length > 0 && (int) (100 * received / length) != percent) {
						percent = (int) (100 * received / length);
						progress(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled || !part.renameTo(file)) {
				// A failed rename reports as a broken download; a cancelled one reports nothing.
				part.delete();
				fail(AsyncDownloadError.CONNECTION_ERROR);
				return;
			}
			post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadComplete(AsyncFileDownload.this, file);
				}
			});
		} catch (IOException e) {
			logger.e("download", url, e);
			part.delete();
			fail(AsyncDownloadError.CONNECTION_ERROR);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void progress(final int percent) {
		post(new Runnable() {
			@Override
			public void run() {
				observer.onDownloadProgressChanged(AsyncFileDownload.this, percent);
			}
		});
	}

	private void fail(final AsyncDownloadError error) {
		post(new Runnable() {
			@Override
			public void run() {
				observer.onDownloadFailed(AsyncFileDownload.this, error);
			}
		});
	}

	/**
	 * Runs the report on the main thread unless the download has been cancelled by then.
	 */
	private void post(final Runnable report) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					report.run();
				}
			}
		});
	}
}
