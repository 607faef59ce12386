/*
 * Energy held in joules, created from joules or from kilojoules (times 1000); the field can also
 * be read directly, and the constructor is visible within the package.
 */
package com.ralrevio.common.datatypes;

public class Energy {
	
	public final double joules;

	Energy(double joules) {
		this.joules = joules;
	}

	public double asJoules() {
		return this.joules;
	}
	
	public double asKilojoules() {
		return joules / 1000;
	}

	public static Energy fromJoules(double joules) {
		return new Energy(joules);
	}

	public static Energy fromKilojoules(double kilojoules) {
		return new Energy(kilojoules * 1000);
	}
}
