/*
 * Immutable point in time as milliseconds since a reference; now() captures
 * System.currentTimeMillis(), so instances made that way count from the Unix epoch.
 */
package com.ralrevio.common.datatypes;

public class TimeInstant {
	
	private final long millisecondsSinceRef;

	private TimeInstant(long millisecondsSinceRef) {
		super();
		this.millisecondsSinceRef = millisecondsSinceRef;
	}
	
	public long asMillisecondsSinceRef() {
		return millisecondsSinceRef;
	}
	
	public TimePeriod getAge() {
		// Age is the current time minus this instant, and TimePeriod keeps only the absolute
		// value, so an instant in the future also gives a positive period.
		return TimePeriod.fromMilliseconds(System.currentTimeMillis() - millisecondsSinceRef);
	}

	@Deprecated
	public long getMillisecondsSinceRef() {
		return millisecondsSinceRef;
	}

	@Override
	public String toString() {
		return "TimeInstant [millisecondsSinceRef=" + millisecondsSinceRef + "]";
	}


	public static TimeInstant fromMillisecondsSinceRef(long millisecondsSinceRef) {
		return new TimeInstant(millisecondsSinceRef);
	}

	public static TimeInstant now() {
		return new TimeInstant(System.currentTimeMillis());
	}
}
