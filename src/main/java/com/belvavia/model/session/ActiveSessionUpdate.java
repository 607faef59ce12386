/*
 * Wraps one live-session update, currently only a track Record, with its type tag, and converts it
 * to and from org.json. The JSON constructor parses the record through Gson with a custom Record
 * deserializer, while toJSONObject uses Record's own short-key format. getTime exposes the record
 * timestamp so lists of updates can be ordered.
 */
package com.belvavia.model.session;

import com.belvavia.app.sessionhistory.ObfuscatedRecordDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveSessionUpdate implements Serializable {

	public Record record;
    public UpdateType updateType;

    public static enum UpdateType
    {
        RECORD;
    }

    public ActiveSessionUpdate(JSONObject jUpdate) throws JSONException {
        // An unknown updateType string makes valueOf throw IllegalArgumentException, not
        // JSONException.
        this.updateType = UpdateType.valueOf(jUpdate.getString("updateType"));

        switch (this.updateType) {
        case RECORD:
        	// Registering the adapter makes Gson hand every Record to that deserializer instead of
        	// matching fields by name.
        	Gson gson = new GsonBuilder().registerTypeAdapter(Record.class, new ObfuscatedRecordDeserializer()).create();
            this.record = gson.fromJson(jUpdate.getJSONObject("record").toString(), Record.class);
            break;
        }
    }

	public ActiveSessionUpdate(Object update) {
		// null also fails the instanceof test, so it throws like any non-Record.
		if (update instanceof Record) {
			this.record = (Record) update;
			updateType = UpdateType.RECORD;
		} else {
			throw new InvalidParameterException("Update must be the instance of either" + Record.class.getName());
		}
	}

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jUpdate = new JSONObject();

        jUpdate.put("updateType", this.updateType);

        switch (this.updateType) {
        case RECORD:
            JSONObject jRecord = this.record.toJSONObject();
            jUpdate.put("record", jRecord);

                // Every RECORD update carries an empty "crossing" object alongside the record.
                JSONObject crossing = new JSONObject();
            jUpdate.put("crossing", crossing);

            break;
        }

        return jUpdate;
    }

	/**
	 * ActiveSessionUpdates compares this value to order updates.
	 */
	public long getTime() {
		return this.record.getTimestamp();
	}
}
