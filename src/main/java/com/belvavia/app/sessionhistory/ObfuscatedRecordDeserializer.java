/*
 * Gson deserializer that builds a Record from a JSON object with short keys. Each key that is
 * present with a non-null value goes to its matching setter, and the other fields keep Record's
 * defaults.
 */
package com.belvavia.app.sessionhistory;

import com.belvavia.model.session.Record;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ObfuscatedRecordDeserializer implements JsonDeserializer<Record> {

	@Override
	public Record deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		Record r = new Record();
		// Both a missing key and an explicit null skip the setter; for example, {"al": null, "sp":
		// 3} sets only the speed, to 3.0.
		if(jsonObject.has("al") && !jsonObject.get("al").isJsonNull()) {
			r.setAltitude(jsonObject.get("al").getAsDouble());	
		}
		if(jsonObject.has("ala") && !jsonObject.get("ala").isJsonNull()) {
			r.setAltitudeMovingAverage(jsonObject.get("ala").getAsDouble());
		}
		if(jsonObject.has("be") && !jsonObject.get("be").isJsonNull()) {
			r.setBearing(jsonObject.get("be").getAsDouble());
		}
		if(jsonObject.has("dh") && !jsonObject.get("dh").isJsonNull()) {
			r.setDesiredHeartrate(jsonObject.get("dh").getAsDouble());
		}
		if(jsonObject.has("ds") && !jsonObject.get("ds").isJsonNull()) {
			r.setDesiredSpeed(jsonObject.get("ds").getAsDouble());
		}
		if(jsonObject.has("hr") && !jsonObject.get("hr").isJsonNull()) {
			r.setHeartRate(jsonObject.get("hr").getAsDouble());
		}
		if(jsonObject.has("hra") && !jsonObject.get("hra").isJsonNull()) {
			r.setHeartRrateMovingAverage(jsonObject.get("hra").getAsDouble());
		}
		if(jsonObject.has("ha") && !jsonObject.get("ha").isJsonNull()) {
			r.setHorizontalAccuracy(jsonObject.get("ha").getAsDouble());
		}
		if(jsonObject.has("lat") && !jsonObject.get("lat").isJsonNull()) {
			r.setLatitude(jsonObject.get("lat").getAsDouble());
		}
		if(jsonObject.has("lon") && !jsonObject.get("lon").isJsonNull()) {
			r.setLongitude(jsonObject.get("lon").getAsDouble());
		}
		if(jsonObject.has("o") && !jsonObject.get("o").isJsonNull()) {
			r.setOdometer(jsonObject.get("o").getAsDouble());
		}
		if(jsonObject.has("sp") && !jsonObject.get("sp").isJsonNull()) {
			r.setSpeed(jsonObject.get("sp").getAsDouble());
		}
		if(jsonObject.has("spa") && !jsonObject.get("spa").isJsonNull()) {
			r.setSpeedMovingAverage(jsonObject.get("spa").getAsDouble());
		}
		if(jsonObject.has("tg") && !jsonObject.get("tg").isJsonNull()) {
			r.setTargetGaitCode(jsonObject.get("tg").getAsDouble());
		}
		// ts is the only field read as a long, so large millisecond timestamps keep full precision
		// instead of passing through a double.
		if(jsonObject.has("ts") && !jsonObject.get("ts").isJsonNull()) {
			r.setTimestamp(jsonObject.get("ts").getAsLong());
		}
		if(jsonObject.has("va") && !jsonObject.get("va").isJsonNull()) {
			r.setVerticalAccuracy(jsonObject.get("va").getAsDouble());
		}
		
				
		return r;
	}

}
