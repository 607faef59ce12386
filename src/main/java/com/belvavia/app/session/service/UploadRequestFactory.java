/*
 * Builds the POST that uploads one recorded session. The multipart body holds the session JSON
 * plus two text files from the app's files directory. The request goes to a sessions URL built
 * from the rider and horse in that JSON and carries the stored request headers.
 */
package com.belvavia.app.session.service;

import android.content.Context;

import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.constants.Constants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UploadRequestFactory {
	
	/**
	 * fileName names the data file, and with "-records" appended it names the records file, both
	 * under getFilesDir(). sessionJson must parse as an object holding rider.userId and
	 * horse.externalId, or Gson throws before any request exists.
	 */
	public static HttpPost createUploadSessionRequest(Context context, String fileName, String sessionJson) {
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		HttpEntity reqEntity = null;
		
		// the data file name doubles as the multipart boundary
		multipartEntityBuilder
		.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
		.setCharset(Charset.forName("UTF-8"))
		.setBoundary(fileName)
		.addPart("sessJson", new StringBody(sessionJson, ContentType.TEXT_PLAIN))				
		.addPart("accelero", new FileBody(new File(context.getFilesDir(), fileName), ContentType.TEXT_PLAIN, "accelero"))
		.addPart("records", new FileBody(new File(context.getFilesDir(), fileName + "-records"), ContentType.TEXT_PLAIN, "records"));

		reqEntity = multipartEntityBuilder.build();
		
		// create request
		JsonObject session = new JsonParser().parse(sessionJson).getAsJsonObject();
		// For example, rider.userId "u1" and horse.externalId "h9" give API_V2_ROUTE +
		// "/users/u1/horses/h9/sessions".
		String sessionUrl = Constants.API_V2_ROUTE + "/users/" + 
		session.getAsJsonObject("rider").get("userId").getAsString() + "/horses/" + session.getAsJsonObject("horse").get("externalId").getAsString() + "/sessions";
		HttpPost httppost = new HttpPost(sessionUrl);

		// add headers
		Map<String, String> headers = ClockitPreferences.getRequestHeaders(context);
		for (Map.Entry<String, String> pair : headers.entrySet()) {			
			httppost.addHeader(pair.getKey(), pair.getValue());		
		}
		
		// add content type
		httppost.addHeader("Content-Type", "multipart/form-data ; boundary=" + fileName);
		httppost.setEntity(reqEntity);
		
		return httppost;
	}

}
