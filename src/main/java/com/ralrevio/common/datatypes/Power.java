/*
 * Immutable power in watts that converts to torque at a given angular speed.
 */
package com.ralrevio.common.datatypes;

public class Power {
	
	private final double watts;

	private Power(double watts) {
		this.watts = watts;
	}
	
	public Torque asTorque(AngularSpeed angularSpeed) {
		// Torque is P/ω with ω in rad/s; 1000 W at 60 rpm gives about 159.2 N·m.
		return Torque.fromNewtonMeters(watts / angularSpeed.asRadiansPerSecond());
	}

	public double asWatts() {
		return watts;
	}
	
	@Override
	public String toString() {
		return "Power [watts=" + watts + "]";
	}
	
	public static Power fromWatts(double watts) {
		return new Power(watts);
	}
}
