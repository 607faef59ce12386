/*
 * Builds the form fields on the calling thread, then posts them from a new thread and logs the
 * reply status or the exception; the caller gets nothing back.
 */
package com.ralrevio.connector.util.net;

import com.belvavia.utils.constants.Constants;
import com.ralrevio.common.log.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Submits a trainer's spindown result as a web form (a URL-encoded POST) to the spindown form on
 * the app's host. The submission runs on a thread of its own; its outcome is only logged.
 */
public class KICKRSpindownFormSubmitter {

	private static final Logger logger = new Logger(KICKRSpindownFormSubmitter.class);

	private static final String FORM_URL = Constants.HOST_ROOT + "/forms/spindown";

	public static void submitSpindownForm(String name, String serial, float time, float temp, float offset, String fwRev) {
		// The list is final so the anonymous thread can read it; it is filled before the thread
		// starts and not changed after.
		final List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("name", name));
		form.add(new BasicNameValuePair("serial", serial));
		// Floats go in as Java's decimal text, so 12.5f is sent as "12.5".
		form.add(new BasicNameValuePair("time", String.valueOf(time)));
		form.add(new BasicNameValuePair("temp", String.valueOf(temp)));
		form.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		form.add(new BasicNameValuePair("firmware", fwRev));

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost request = new HttpPost(FORM_URL);
					// The fields are encoded as UTF-8, so names and firmware strings outside ASCII
					// keep their characters.
					request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(request);
					// Only the status code is logged; the response body is never read.
					logger.i("submitSpindownForm", form, response.getStatusLine().getStatusCode());
				} catch (Exception e) {
					// Catching Exception takes in both I/O and runtime failures, so nothing thrown
					// here escapes the thread.
					logger.e("submitSpindownForm failed", form, e);
				}
			}
		}, "SpindownFormSubmitter").start();
	}
}
