/*
 * Immutable circle stored only as a radius in meters. The three factories reduce circumference or
 * diameter to a radius, and area, circumference and diameter are computed from it on each call.
 */
package com.ralrevio.common.datatypes;

public class Circle {
	
	private final double radiusMeters;

	private Circle(double radiusMeters) {
		this.radiusMeters = radiusMeters;
	}

	public double getAreaSquareMeters() {
		return radiusMeters * Math.PI * radiusMeters;
	}

	public double getCircumferenceMeters() {
		return radiusMeters * 2 * Math.PI;
	}
	
	public double getDiameterMeters() {
		return radiusMeters * 2;
	}
	
	public double getRadiusMeters() {
		return radiusMeters;
	}
	
	@Override
	public String toString() {
		return "Circle [radiusMeters=" + radiusMeters + "]";
	}

	public static Circle fromCircumference(double circumferenceMeters) {
		// Circumference is 2πr, so r = C/(2π); a 2.1 m circumference gives a radius of about 0.334
		// m.
		return new Circle(circumferenceMeters / (2 * Math.PI));
	}
	
	public static Circle fromDiameter(double diameterMeters) {
		return new Circle(diameterMeters / 2);
	}
	
	public static Circle fromRadius(double radiusMeters) {
		return new Circle(radiusMeters);
	}
}
