/*
 * Immutable angle stored in degrees. Factories accept degrees or radians and convert radians on
 * the way in, while asRadians converts on each call.
 */
package com.ralrevio.common.datatypes;

public class Angle {
	
	private final double degrees;

	private Angle(double degrees) {
		this.degrees = degrees;
	}

	public double asDegrees() {
		return degrees;
	}
	
	public double asRadians() {
		return convertDegreesToRadians(degrees);
	}
	
	@Override
	public String toString() {
		return "Angle [degrees=" + degrees + "]";
	}

    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees);
    }
	
	public static Angle fromRadians(double radians) {
		return new Angle(convertRadiansToDegrees(radians));
	}
	
	public static double convertDegreesToRadians(double degrees) {
		// 2·π·degrees/360 is degrees·π/180; for example 180 degrees gives π, about 3.1416.
		return 2 * degrees * Math.PI / 360 ;
	}
	
	public static double convertRadiansToDegrees(double rads) {
		return 360 * rads / (2 * Math.PI);
	}
}
