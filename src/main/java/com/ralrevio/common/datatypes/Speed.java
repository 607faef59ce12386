/*
 * Immutable speed stored in meters per second. Factories turn km/h, mph, meters per minute, a pace
 * in minutes per km or mile, or a wheel's rotation rate and circumference into m/s, and accessors
 * convert back out through static helpers. toString(indent) prints every unit on its own line,
 * each prefixed by the indent.
 */
package com.ralrevio.common.datatypes;

public class Speed {
	
	private final double metersPerSecond;
	
	private Speed(double metersPerSecond) {
		this.metersPerSecond = metersPerSecond;
	}
	
	public double asKilometersPerHour() {
		return convertMetersPerSecondToKilometersPerHour(metersPerSecond);
	}

	public double asMetersPerSecond() {
		return this.metersPerSecond;
	}

	public double asMilesPerHour() {
		return convertMetersPerSecondToMilesPerHour(metersPerSecond);
	}
	
	public double asMinutesPerKilometer() {
		return convertMetersPerSecondToMinutesPerKilometer(metersPerSecond);
	}
	
	public double asMinutesPerMile() {
		return convertMetersPerSecondToMinutesPerMile(metersPerSecond);
	}
	
	@Override
	public String toString() {
		return "Speed [metersPerSecond=" + metersPerSecond + "]";
	}
	
	public String toString(String indent) {
		final StringBuilder sb = new StringBuilder();
		sb.append(indent).append(" asKilometersPerHour ").append(asKilometersPerHour()).append("\n");
		sb.append(indent).append(" asMetersPerSecond ").append(asMetersPerSecond()).append("\n");
		sb.append(indent).append(" asMilesPerHour ").append(asMilesPerHour()).append("\n");
		sb.append(indent).append(" asMinutesPerKilometer ").append(asMinutesPerKilometer()).append("\n");
		sb.append(indent).append(" asMinutesPerMile ").append(asMinutesPerMile());
		return sb.toString();
	}

	public static Speed fromAngularSpeed(AngularSpeed angularSpeed, Circle wheelCircle) {
		// Distance per minute is revolutions per minute times circumference; 90 rpm on a 2.1 m
		// wheel gives 189 m/min, which fromMetersPerMinute turns into 3.15 m/s.
		return fromMetersPerMinute(angularSpeed.asRevolutionsPerMinute() * wheelCircle.getCircumferenceMeters());
	}

	public static Speed fromKilometersPerHour(double kph) {
		return new Speed(convertKilometersPerHourToMetersPerSecond(kph));
	}
	
	public static Speed fromMetersPerMinute(double metersPerMinute) {
		return new Speed(metersPerMinute / 60);
	}

	public static Speed fromMetersPerSecond(double mps) {
		return new Speed(mps);
	}

	public static Speed fromMilesPerHour(double mph) {
		return new Speed(convertMilesPerHourToMetersPerSecond(mph));
	}

	public static Speed fromMinutesPerKilometer(double mpk) {
		return new Speed(convertMinutesPerKilometerToMetersPerSecond(mpk));
	}

	public static Speed fromMinutesPerMile(double mpm) {
		return new Speed(convertMinutesPerMileToMetersPerSecond(mpm));
	}

	public static double convertKilometersPerHourToMetersPerSecond(double kph) {
        // 1 m/s is 3.6 km/h (3600 s per hour over 1000 m per km), so 36 km/h gives 10 m/s.
        return kph / 3.6;
    }

	public static double convertMetersPerSecondToKilometersPerHour(double mps) {
		return mps * 3.6;
	}

	public static double convertMetersPerSecondToMilesPerHour(double mps) {
		// Factor from meters per second to miles per hour; 10 m/s gives about 22.37 mph.
		return mps * 2.23693629;
	}

	public static double convertMetersPerSecondToMinutesPerKilometer(double mps) {
		// Pace is the reciprocal of speed: 16.6667 is 1000 m over 60 s, so 5 m/s gives about 3.33
		// min/km, and a speed of zero gives infinity.
		return 16.6667 / mps;
	}

	public static double convertMetersPerSecondToMinutesPerMile(double mps) {
		// 26.8224 is 1609.344 m over 60 s, so 4 m/s gives about 6.71 minutes per mile.
		return 26.8224 / mps;
	}

	public static double convertMilesPerHourToMetersPerSecond(double mph) {
        return mph / 2.23693629;
	}

	public static double convertMinutesPerKilometerToMetersPerSecond(double mpk) {
		// Same reciprocal relation in reverse, so a pace of 4 min/km gives about 4.17 m/s.
		return 16.6667 / mpk;
	}

	public static double convertMinutesPerMileToMetersPerSecond(double mpm) {
		return 26.8224 / mpm;
	}
}
