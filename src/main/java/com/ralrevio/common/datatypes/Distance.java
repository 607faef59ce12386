/*
 * Immutable distance stored in meters. Each from* factory converts its unit into meters and each
 * as* accessor converts back out, through public static helpers that can also be used without an
 * instance. The helpers are single multiplications or divisions, so a round trip such as
 * fromMiles(x).asMiles() returns x up to floating-point rounding.
 */
package com.ralrevio.common.datatypes;

public class Distance {
	
	private final double meters;

	private Distance(double meters) {
		this.meters = meters;
	}

	public double asCentiMeters() {
		return convertMetersToCentimeters(meters);
	}
	
	public double asKilometers() {
		return convertMetersToKilometers(meters);
	}
	
	public double asMeters() {
		return meters;
	}
	
	public double asMiles() {
		return convertMetersToMiles(meters);
	}
	
	public double asMillimeters() {
		return convertMetersToMillimeters(meters);
	}
	
	@Override
	public String toString() {
		return "Distance [meters=" + meters + "]";
	}

    public static Distance fromCentimeters(double cm) {
        return new Distance(convertCentimetersToMeters(cm));
    }

	public static Distance fromKilometers(double kilometers) {
		return new Distance(convertKilometersToMeters(kilometers));
	}
	
	public static Distance fromMeters(double meters) {
		return new Distance(meters);
	}

	public static Distance fromMiles(double miles) {
		return new Distance(convertMilesToMeters(miles));
	}
	
	public static Distance fromMillimeters(double millimeters) {
		return new Distance(convertMillimetersToMeters(millimeters));
	}

    public static double convertCentimetersToMeters(double cm) {
        // 100 cm per meter, so 250 cm gives 2.5 m.
        return cm / 100d;
    }

	public static double convertKilometersToMeters(double kilometers) {
		return kilometers * 1000d;
	}

	public static double convertMetersToCentimeters(double m) {
		return m * 100d;
	}
	
	public static double convertMetersToKilometers(double m) {
		return m / 1000d;
	}
	
	public static double convertMetersToMiles(double m) {
		// 1609.344 m per international mile; 5000 m gives about 3.107 miles.
		return m / 1609.344d;
	}
	
	public static double convertMetersToMillimeters(double m) {
		return m * 1000d;
	}

	public static double convertMilesToMeters(double miles) {
		return miles * 1609.344d;
	}

	public static double convertMillimetersToMeters(double mm) {
		// 1000 mm per meter, so 750 mm gives 0.75 m.
		return mm / 1000d;
	}
}
