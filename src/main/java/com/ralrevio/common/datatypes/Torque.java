/*
 * Immutable torque in newton meters that converts to power at a given angular speed.
 */
package com.ralrevio.common.datatypes;

public class Torque {
	
	private final double newtonMeters;

	private Torque(double newtonMeters) {
		this.newtonMeters = newtonMeters;
	}

	public double asNewtonMeters() {
		return newtonMeters;
	}
	
	public Power asPower(AngularSpeed angularSpeed) {
		// Power is τ·ω with ω in rad/s; 50 N·m at 60 rpm gives about 314.2 W.
		return Power.fromWatts(newtonMeters * angularSpeed.asRadiansPerSecond());
	}
	
	@Override
	public String toString() {
		return "Torque [newtonMeters=" + newtonMeters + "]";
	}

	public static Torque fromNewtonMeters(double newtonMeters) {
		return new Torque(newtonMeters);
	}
}
