/*
 * Immutable rotation rate stored in revolutions per minute, with ZERO as a shared zero value and a
 * conversion to radians per second.
 */
package com.ralrevio.common.datatypes;

public class AngularSpeed {
	
	public static final AngularSpeed ZERO = fromRevolutionsPerMinute(0);
	
	private final double revolutionsPerMinute;

	private AngularSpeed(double revolutionsPerMinute) {
		this.revolutionsPerMinute = revolutionsPerMinute;
	}

	public double asRevolutionsPerMinute() {
		return this.revolutionsPerMinute;
	}
	
	@Override
	public String toString() {
		return "AngularSpeed [revolutionsPerMinute=" + revolutionsPerMinute + "]";
	}
	
	public static AngularSpeed fromRevolutionsPerMinute(double rpm) {
		return new AngularSpeed(rpm);
	}
	
	public double asRadiansPerSecond() {
		return convertRevolutionsPerMinuteToRadiansPerSecond(revolutionsPerMinute);
	}
	
	public static double convertRevolutionsPerMinuteToRadiansPerSecond(double rpm) {
		// One revolution is 2π radians and a minute is 60 seconds, so rpm·2π/60 = rpm·π/30; 60 rpm
		// gives 2π, about 6.283 rad/s.
		return rpm * Math.PI / 30;
	}
}
