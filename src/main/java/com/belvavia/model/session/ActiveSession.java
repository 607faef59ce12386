/*
 * Describes a riding session in progress, linking a horse, a rider, a location and a start time,
 * and converts it to and from org.json for the server. The JSON constructor scales the incoming
 * start from seconds to milliseconds and toJSONObject scales it back, so the value survives a
 * round trip. The two date helpers read the stored start in different units. protocol is a public
 * field with accessors and takes no part in JSON conversion.
 */
package com.belvavia.model.session;

import com.belvavia.model.User;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.trainingprotocol.TrainingProtocol;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveSession implements Serializable{
    
    private static final long serialVersionUID = 1L;
    private String activeSessionId;
    private Horse horse;
    private Location location;
    private User rider;
    /**
     * Epoch ms when built here (the engine, the JSON constructor), but toJSONObject sends seconds,
     * so a session Gson reads from the server's list holds epoch seconds.
     */
    private BigDecimal sessionStart;
    public TrainingProtocol protocol;
    
    public ActiveSession(JSONObject activeSessionJSON) throws JSONException {
        this.activeSessionId = activeSessionJSON.getString("activeSessionId");
        this.horse = new Horse(activeSessionJSON.getJSONObject("horse"));
        this.rider = new User(activeSessionJSON.getJSONObject("rider"));
        // A missing key makes getLong throw JSONException before this check; a zero start is
        // rejected explicitly.
        if (activeSessionJSON.getLong("sessionStart") == 0){
            throw new JSONException("Invalid session start value: "+activeSessionJSON.getLong("sessionStart")+".");
        }
        // movePointRight(3) multiplies by 1000 exactly, e.g. 1500000000 becomes 1500000000000. The
        // location is not read here and stays null.
        this.sessionStart = new BigDecimal(activeSessionJSON.getLong("sessionStart")).movePointRight(3);
    }

    public ActiveSession(Horse horse, User rider, Location location, BigDecimal sessionStart) {
        this.horse = horse;
        this.location = location;
        this.rider = rider;
        this.sessionStart = sessionStart;
        // Each session built in code gets a new random id; sessions read from JSON keep the id
        // they were sent.
        this.activeSessionId = UUID.randomUUID().toString();
    }

    public String getFormattedStartDate(SimpleDateFormat formatter){
        // Reads sessionStart as epoch milliseconds; going through doubleValue keeps
        // whole-millisecond values exact up to 2^53.
        Date d = new Date((long)sessionStart.doubleValue());
        return formatter.format(d);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jActiveSession = new JSONObject();

        jActiveSession.put("activeSessionId", this.activeSessionId);
        
        
            // horse, location, rider and sessionStart are each dereferenced in this method, so all
            // must be non-null.
            JSONObject jHorse = this.horse.toJSONObject();
        jActiveSession.put("horse", jHorse);
        
            JSONObject jLocation = this.location.toJSONObject();
        jActiveSession.put("location", jLocation);
        
            // Only the rider's id is sent, under "userId", not the full user object.
            JSONObject jRider = new JSONObject().put("userId", this.rider.getId());
        jActiveSession.put("rider", jRider);
        
        // movePointLeft(3) divides by 1000 exactly, so 1500000000123 is sent as 1500000000.123
        // with the fraction kept.
        jActiveSession.put("sessionStart", this.sessionStart.movePointLeft(3));

        return jActiveSession;
    }

	public String getActiveSessionId() {
		return activeSessionId;
	}

	public void setActiveSessionId(String activeSessionId) {
		this.activeSessionId = activeSessionId;
	}

	public Horse getHorse() {
		return horse;
	}

	public void setHorse(Horse horse) {
		this.horse = horse;
	}

	public User getRider() {
		return rider;
	}

	public void setRider(User rider) {
		this.rider = rider;
	}

	public BigDecimal getSessionStart() {
		return sessionStart;
	}

	public void setSessionStart(BigDecimal sessionStart) {
		this.sessionStart = sessionStart;
	}

	public Location getLocation() {
		return location;
	}

	public TrainingProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(TrainingProtocol protocol) {
		this.protocol = protocol;
	}

	/**
	 * Reads sessionStart as epoch seconds, e.g. 1500000000 becomes a Date at 1500000000000 ms;
	 * longValue drops any fraction first.
	 */
	public Date getStartDate() {
		return new Date(this.sessionStart.longValue() * 1000);
	}
}
