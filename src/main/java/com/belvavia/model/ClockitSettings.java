/*
 * Holds the user's distance and velocity units and converts raw values into them. When a unit is
 * missing, values pass through unchanged and fixed default codes are shown.
 */
package com.belvavia.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockitSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	private Unit distanceUnit;
	private Unit velocityUnit;
	
	
	public ClockitSettings(){
		
		
	}
	
	/**
	 * getJSONObject throws JSONException if either key is missing, so a partial object yields no
	 * instance.
	 */
	public ClockitSettings (JSONObject in) throws JSONException
	{
		
		distanceUnit = new Unit( in.getJSONObject("distanceUnit"));
		velocityUnit = new Unit(in.getJSONObject( "velocityUnit"));
	}
	
	public Double convertDistanceToUserSettings(Double distance)
	{
		// A unit is null after the no-argument constructor. In that case the value is returned
		// unscaled, and the display code falls back below.
		if(distanceUnit==null) return distance;
		return distanceUnit.convertToUnit(distance);
	}

	public Double convertSpeedToUserSettings(Double speed)
	{
		if(velocityUnit==null) return speed;
		return velocityUnit.convertToUnit(speed);
	}

	public String getDistanceDisplayCode(){
		if(distanceUnit==null) return "M";
		return distanceUnit.getCode();
	}
	
	public String getVelocityDisplayCode()
	{
		if(velocityUnit == null) return "KPH";
		return velocityUnit.getCode();
	}

	
	
	
	
}
