package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 * Turns a rolling 16-bit sensor tick counter into wall-clock milliseconds. Ticks accumulate on top
 * of baseTime until a long gap resets the base to the current time.
 */
public class WFTimestamp {

	private static final Logger logger = new Logger(WFTimestamp.class);
	
	private long lastUpdateTime;

	/** in milliseconds */
	private long dataTime;
	/** in milliseconds */
	private long baseTime;
	private int lastSensorTime;
	private int accumulatedTicks;
	private final int rolloverThreshold; // milliseconds
	private final double clockRate; // Hz
	
	private long firstDataTime;

	/**
	 * indicates whether the most recent updateTimestamp() handled a rollover.
	 */
	private boolean rolloverOverflow;

	/**
	 * @param rolloverThreshold duration from one sensor sample to the next which will be considered a rollover
	 */
	public WFTimestamp(int rolloverThreshold, double clockRate) {
		lastUpdateTime = 0;
		dataTime = 0;
		baseTime = 0;
		this.rolloverThreshold = rolloverThreshold;
		this.clockRate = clockRate;
		rolloverOverflow = true;
		lastSensorTime = 0;
		accumulatedTicks = 0;
	}

	/*---------------------------------------------------------
	 * Accessors
	 ---------------------------------------------------------*/

	public long getDataTime(){
		return dataTime;
	}
	
	public boolean hasRolloverOverflow() {
		return rolloverOverflow;
	}

	public long timeSinceFirst() {
		return getDataTime() - firstDataTime;
	}
	
	/*---------------------------------------------------------
	 * Members
	 ---------------------------------------------------------*/
	/**
	 * Calculates the timestamp of the sensor data, based on the last recorded timestamp and the current sensor
	 * timestamp.
	 * 
	 * @param sensorTimeInClockTicks
	 *            - an unsigned short representing the sensor timestamp
	 * @return whether or not the current sensor timestamp differs from the last recorded timestamp
	 */
	public boolean updateTimestamp(int sensorTimeInClockTicks) {
		
		long now = System.currentTimeMillis();
		// The gap is measured from the last computed dataTime, not from when this was last called.
		long timeDiff = now - dataTime;
		
		if (timeDiff < rolloverThreshold) {
			// The masks make the delta wrap across the 16-bit counter. For example, last 65530 and
			// now 4 give 10 ticks, which adds about 9.8 ms at 1024 Hz.
			int ticksDiff = (WFUtility.USHORT(sensorTimeInClockTicks) - WFUtility.USHORT(lastSensorTime)) & 0xFFFF;
			accumulatedTicks += (ticksDiff & 0xFFFF);
			double totalDuration_ms = 1000.0 * (accumulatedTicks / clockRate);
			dataTime = baseTime + (int) totalDuration_ms;
			rolloverOverflow = false;
		} else {
			// The sample came too late, so timing restarts from now and the tick history is
			// dropped.
			baseTime = now;
			dataTime = baseTime;
			accumulatedTicks = 0;
			lastSensorTime = 0;
			rolloverOverflow = true;
		}

		// After a reset lastSensorTime is 0 here, so the comparison is against 0 rather than the
		// previous sample.
		boolean sensorTimeHasChanged = (sensorTimeInClockTicks != lastSensorTime);
		
		lastSensorTime = sensorTimeInClockTicks;
				
		return sensorTimeHasChanged;
	}
	
	/**
	 * Calculates the timestamp of the sensor data, based on the last recorded timestamp and the current sensor
	 * timestamp.
	 * 
	 * @param sensorTimeInClockTicks
	 *            - an unsigned short representing the sensor timestamp
	 * @return whether or not the current sensor timestamp differs from the last recorded timestamp
	 */
	public boolean updateTimestampMurraySpecialEdition(int sensorTimeInClockTicks) {
		long now = System.currentTimeMillis();
		// Here the gap is measured from the previous call, not from dataTime.
		long timeDiff = now - lastUpdateTime;
		
		int usSensorTimeDiff = WFUtility.USHORT(sensorTimeInClockTicks - lastSensorTime);
		// This is the time the tick delta covers, in whole seconds, plus 3 s of slack. For
		// example, 2048 ticks at 1024 Hz gives 5.
		long usSensorTimeCheck = (long) (usSensorTimeDiff / clockRate + 3);
        // Reset when the calls are too far apart, or when more wall time passed than the 16-bit
        // tick delta can account for.
        boolean shouldRollover = (timeDiff > rolloverThreshold || 1000*usSensorTimeCheck < timeDiff);

        if (shouldRollover) {
        	logger.d("------  shouldRollover  ------   timeDiff= " + timeDiff + " usSensorTimeCheck= " + usSensorTimeCheck);
        	accumulatedTicks = 0;
        	baseTime = now;
			dataTime = baseTime;
			lastSensorTime = 0;
			rolloverOverflow = true;
			
			if (firstDataTime == 0) {
				firstDataTime = baseTime;
			}
		} else {
			accumulatedTicks += usSensorTimeDiff;
			double elapsedTime = accumulatedTicks / clockRate;
			dataTime = (long) (baseTime + 1000.0 * elapsedTime);
			rolloverOverflow = false;
		}

		boolean sensorTimeHasChanged = (sensorTimeInClockTicks != lastSensorTime);
		lastUpdateTime = now;		
		
		lastSensorTime = sensorTimeInClockTicks;

		return sensorTimeHasChanged;
	}

	public boolean updateTimestamp(byte sensorTimeMinorHighByte, byte sensorTimeMinorLowByte) {
		// Ticks are high * clockRate + low. For example, high 3 and low 10 at clockRate 256 give
		// 778.
		int sensorTimeInClockTicks = WFUtility.UCHAR(sensorTimeMinorLowByte)
				+ WFUtility.UCHAR(sensorTimeMinorHighByte) * (int) clockRate;

		int usMinorTime = WFUtility.USHORT(sensorTimeInClockTicks);
		int usLastTime = WFUtility.USHORT(lastSensorTime);

		int usDiffTime;
		// handle rollover
		if (usMinorTime >= usLastTime) {
			usDiffTime = WFUtility.USHORT(sensorTimeInClockTicks) - WFUtility.USHORT(lastSensorTime);
		} else {
			usDiffTime = (int) clockRate * 255 + ((int) clockRate - 1) - WFUtility.USHORT(lastSensorTime)
					+ WFUtility.USHORT(sensorTimeInClockTicks) + 1;
		}

		long now = System.currentTimeMillis();
		long timeDiff = now - dataTime;
		
		if (timeDiff < rolloverThreshold) {
			accumulatedTicks += WFUtility.USHORT(usDiffTime);
			double totalDuration_ms = 1000 * (accumulatedTicks / clockRate);
			dataTime = baseTime + (int) totalDuration_ms;
			rolloverOverflow = false;
		} else {
			baseTime = now;
			dataTime = baseTime;
			accumulatedTicks = 0;
			lastSensorTime = 0;
			rolloverOverflow = true;
		}

		boolean sensorTimeHasChanged = (sensorTimeInClockTicks != lastSensorTime);

		lastSensorTime = sensorTimeInClockTicks;

		return sensorTimeHasChanged;
	}
}
