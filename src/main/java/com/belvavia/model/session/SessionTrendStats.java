/*
 * Plain holder pairing a session with nullable trend figures such as maximum speed, maximum heart
 * rate and recovery time.
 */
package com.belvavia.model.session;

public class SessionTrendStats {

	public Session session;
	
	public Double speedAtHeartRate200;
	public Double heartRateAtTrot;
	public Double heartRateAtCanter;
	public Double heartRateAt45kph;
	
	public Double maxSpeed;
	public Double maxHeartRate;
	public Double recoveryTime;
}
