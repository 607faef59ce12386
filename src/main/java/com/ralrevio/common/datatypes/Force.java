/*
 * Immutable force in newtons, created only through fromNewtons because the constructor is private.
 */
package com.ralrevio.common.datatypes;

public class Force {
	
	private final double newtons;

	private Force(double newtons) {
		this.newtons = newtons;
	}
	
	public static Force fromNewtons(double newtons) {
		return new Force(newtons);
	}

	public double asNewtons() {
		return this.newtons;
	}
}
