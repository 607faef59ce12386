package com.ralrevio.common.display;

/**
 * The groups that DisplayDataType sorts its data types into.
 */
public enum DisplayDataGroup {
	BIKE_CAD,
	BIKE_POWER,
	DIST,
	HR,
	LAP,
	SPEED,
	TIME,
	OTHER
}
