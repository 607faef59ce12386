/*
 * Immutable duration in milliseconds whose constructor takes the absolute value, so every factory,
 * both between methods and add yield a magnitude without sign.
 */
package com.ralrevio.common.datatypes;

public class TimePeriod {
	
	public static final TimePeriod ZERO = fromMilliseconds(0L);
	
	private final long milliseconds;
	
	private TimePeriod(long milliseconds) {
		// Math.abs leaves Long.MIN_VALUE unchanged, the only input that stays negative here.
		this.milliseconds = Math.abs(milliseconds);
	}

	public long asMilliseconds() {
		return milliseconds;
	}
	
	public double asSeconds() {
		return milliseconds / 1000.0;
	}

	@Override
	public String toString() {
		return "TimePeriod [milliseconds=" + milliseconds + "]";
	}

	public static TimePeriod between(TimeInstant timeInstant1, TimeInstant timeInstant2) {
		return betweenMilliseconds(timeInstant1.asMillisecondsSinceRef(), timeInstant2.asMillisecondsSinceRef());
	}
	
	public static TimePeriod betweenMilliseconds(long millisecondsSinceRef1, long millisecondsSinceRef2) {
		return fromMilliseconds(Math.abs(millisecondsSinceRef1 - millisecondsSinceRef2));
	}
	
	public static TimePeriod fromAdditionOf(TimePeriod ...timePeriods) {
		long totalMilliseconds = 0;
		// Sums the stored magnitudes, so 1500 ms and 2500 ms give 4000 ms; an empty argument list
		// gives zero.
		for (TimePeriod timePeriod : timePeriods)
			totalMilliseconds += timePeriod.asMilliseconds();
		
		return new TimePeriod(totalMilliseconds);
	}

	public static TimePeriod fromMilliseconds(long milliseconds) {
		return new TimePeriod(milliseconds);
	}
	
	public static TimePeriod fromSeconds(double seconds) {
		// The cast truncates toward zero, so 1.2345 s becomes 1234 ms.
		return new TimePeriod((long) (seconds * 1000));
	}

	public TimePeriod add(long milliseconds) {
		// A negative argument larger than the period gives the absolute difference: 1000 ms plus
		// -3000 gives 2000 ms.
		return fromMilliseconds(this.milliseconds + milliseconds);
	}
}
