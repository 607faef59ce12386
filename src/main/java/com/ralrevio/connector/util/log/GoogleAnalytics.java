/*
 * Reports connector events to Google Analytics through EasyTracker. Each static method writes a
 * verbose log line, then sends one event with category "api", an action naming the event, a label
 * identifying the device, and an optional numeric value. The methods share only the logger, keep
 * no state, and can be called in any order.
 */
package com.ralrevio.connector.util.log;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Declared abstract with only static members, so it is never instantiated.
 */
public abstract class GoogleAnalytics
{
	private static Logger analyticsLogger = new Logger(GoogleAnalytics.class);
	
	public static void btConnected(Context context, String devName)
	{
		analyticsLogger.v("btConnected", devName);
		EasyTracker.getInstance(context).send(MapBuilder.createEvent("api", "btConnected", devName, null).build());
	}
	
public static void discoveredDevice(Context context, ConnectionParams connParams)
{
	analyticsLogger.v("discoveredDevice", connParams);
	// The label comes from connParams.getName(), so connParams must not be null.
	EasyTracker.getInstance(context).send(MapBuilder.createEvent("api", "discoveredDevice", connParams.getName(), null).build());
}
	
public static void firmwareUpgradeTime(Context context, String devName, long time)
{
	analyticsLogger.v("firmwareUpgradeTime", devName);
	// The elapsed time is boxed into the event's numeric value, while the device name goes in the
	// label.
	EasyTracker.getInstance(context).send(MapBuilder.createEvent("api", "firmwareUpgradeTime", devName, time).build());
}
	
public static void spindownComplete(Context context, String devName, long time)
{
	analyticsLogger.v("firmwareUpgradeComplete", devName);
	EasyTracker.getInstance(context).send(MapBuilder.createEvent("api", "spindownComplete", devName, time).build());
}
	
public static void firmwareUpgradeResult(Context context, String devName, FirmwareUpgrade.FirmwareUpgradeResult result)
{
	analyticsLogger.v("firmwareUpgradeComplete", devName);
	// The label joins result and device, so a result printing as X on device "A" gives "X (A)"; no
	// value is sent.
	EasyTracker.getInstance(context).send(MapBuilder.createEvent("api", "firmwareUpgradeResult", result + " (" + devName + ")", null).build());
}
	
public static void deviceError(Context context, SensorConnection sensor, HardwareConnectorEnums.SensorConnectionError error)
{
	analyticsLogger.v("deviceError", sensor, error);
	EasyTracker.getInstance(context).send(MapBuilder.createEvent("api", "deviceError", error + " (" + sensor.getDeviceName() + ")", null).build());
}
	
public static void btConnectionStateTimes(Context context, String devName, Long btStateTime)
{
	analyticsLogger.v("btConnectionStateTimes", devName, btStateTime);
	// btStateTime goes through unchanged as the event value and may be null, like the null values
	// passed by the label-only events.
	EasyTracker.getInstance(context).send(MapBuilder.createEvent("api", "btConnectionStateTimes", devName, btStateTime).build());
}

}
