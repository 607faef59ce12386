/*
 * Holds the updates received for one subscription and answers simple queries over them. The JSON
 * constructor keeps at most the three newest parsable entries, taken from the end of the array,
 * and sorts them by record timestamp so getLast returns the latest. add appends without
 * re-sorting, so after an add getLast is just the last one added. calcMaxSpeed scans the held
 * records for the top speed.
 */
package com.belvavia.model.session;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveSessionUpdates {

	public String subscriptionId;

	public List<ActiveSessionUpdate> updates;

    public ActiveSessionUpdates(ActiveSessionUpdates orig){
        this.updates = new ArrayList<>(orig.updates);
        // Throws NullPointerException when orig.subscriptionId is null; the list copy is shallow
        // and shares the update objects.
        this.subscriptionId = new String(orig.subscriptionId);
    }

	public ActiveSessionUpdates(String subscriptionId){
		this.updates = new ArrayList<ActiveSessionUpdate>();
		this.subscriptionId = subscriptionId;
	}

	public ActiveSessionUpdates(JSONObject jUpdates) throws JSONException {
		this.subscriptionId = jUpdates.getString("subscriptionId");
		updates = new ArrayList<ActiveSessionUpdate>();

        JSONArray jUpdatesArray = jUpdates.getJSONArray("updates");

        // Walks from the end: with five entries it parses indices 4, 3 and 2, then stops. An entry
        // that throws JSONException is logged and skipped, so index 1 is tried in its place.
        for (int i = jUpdatesArray.length() - 1; i >= 0; --i) {
        	try {
        		JSONObject jupdate = jUpdatesArray.getJSONObject(i);
        		updates.add(new ActiveSessionUpdate(jupdate));
        		
        		// keep at most the 3 latest updates
        		if(updates.size()==3) {
        			break;
        		}
        	} catch(JSONException e) {
        		Log.e("ActiveSessionUpdates", "Cannot parse update "+e.getMessage());
        	}
        }

        // sortUpdates returns a new list that replaces the one filled above.
        updates = sortUpdates();
	}

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jUpdates = new JSONObject();

        jUpdates.put("subscriptionId", this.subscriptionId);

        JSONArray jUpdatesArray = new JSONArray();
        for (ActiveSessionUpdate update : updates) {
            jUpdatesArray.put(update.toJSONObject());
        }

        jUpdates.put("updates", jUpdatesArray);

        return jUpdates;
    }

	public void add(ActiveSessionUpdate update) {
        updates.add(update);
	}

	public void clear(){
		updates.clear();
	}

	public int size(){
		return updates.size();
	}
	
	private List<ActiveSessionUpdate> sortUpdates(){
		List<ActiveSessionUpdate> orderedUpdates = new ArrayList<>();
		
		ActiveSessionUpdate[] orderedArray = updates.toArray(new ActiveSessionUpdate[0]);
		
		// Orders by record timestamp, oldest first; equal timestamps keep their prior relative
		// order because Arrays.sort on objects is stable.
		Arrays.sort(orderedArray, new Comparator<ActiveSessionUpdate>() {

			@Override
			public int compare(ActiveSessionUpdate lhs, ActiveSessionUpdate rhs) {
				if(lhs.getTime() < rhs.getTime()){
					return -1;
				} else if(lhs.getTime() > rhs.getTime()){
					return 1;
				} else{
					return 0;
				}
			}
		});
		
		for(int i = 0; i<orderedArray.length; i++){
			orderedUpdates.add(orderedArray[i]);
		}
		
		return orderedUpdates;
	}

	/**
	 * Returns null on an empty list instead of throwing.
	 */
	public ActiveSessionUpdate getLast() {
		if (updates.size() == 0){
			return null;
		}
		
		return updates.get(updates.size()-1);
	}

	public double calcMaxSpeed(){
	    
	    if(updates.size()==0){
	        return 0;
	    }
	    
	    // Starting from 0 means negative speeds never win, so a list whose speeds are all below
	    // zero returns 0.
	    double maxSpeed=0;
	    
	    for(ActiveSessionUpdate update : updates){
	        if(update.record.getSpeed()>maxSpeed){
	            maxSpeed = update.record.getSpeed();
	        }
	    }
	    
	    return maxSpeed;
	}
	
}
