/*
 * Describes one measurement unit read from JSON. Its factor multiplies a base value into the unit
 * and divides to convert back, and its type is either velocity or distance.
 */
package com.belvavia.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Unit implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum UnitType {
		VELOCITY, DISTANCE;

		/**
		 * Only an exact match of an enum name is recognised, and any other text returns null. A
		 * null text throws NullPointerException.
		 */
		public static UnitType fromString(String text) {
			if (text.equals(VELOCITY.toString()))
				return VELOCITY;
			else if (text.equals(DISTANCE.toString()))
				return DISTANCE;
			return null;
		}

	};

	private String name;
	private String code;
	private Double factor;
	private UnitType unitType;
	private Integer orderNumber;

	public Unit() {

	}

	public Unit(JSONObject in) {
		name = in.optString("name");
		code = in.optString("code");
		// Missing keys fall back to the org.json defaults: optString gives an empty string,
		// optDouble gives NaN (so every conversion yields NaN), and optInt gives 0.
		factor = in.optDouble("factor");
		unitType = UnitType.fromString(in.optString("unitType"));
		orderNumber = in.optInt("orderNumber");
	}

	public Double convertToUnit(Double measure) {
		// Example: with factor 0.001, a measure of 5000.0 gives 5.0. A null measure or null factor
		// throws NullPointerException on unboxing.
		return measure * factor;
	}

	public Double convertToUnit(Float measure) {
		return measure * factor;
	}

	public Double convertToUnit(Integer measure) {
		return measure * factor;
	}

	public Double convertFromUnit(Double measure) {
		return measure / factor;
	}

	public Double convertFromUnit(Float measure) {
		return measure / factor;
	}

	public Double convertFromUnit(Integer measure) {
		// Dividing by a Double factor produces floating-point division, not integer division. For
		// example, 5 / 2.0 gives 2.5.
		return measure / factor;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Double getFactor() {
		return factor;
	}

	public void setFactor(Double factor) {
		this.factor = factor;
	}

	public UnitType getUnitType() {
		return unitType;
	}

	public void setUnitType(UnitType unitType) {
		this.unitType = unitType;
	}

	public Integer getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Integer orderNumber) {
		this.orderNumber = orderNumber;
	}

}
