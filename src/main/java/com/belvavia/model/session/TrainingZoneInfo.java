/*
 * Holds one session's breakdown of time, distance and average heart rate by heart-rate zone and by
 * gait, plus altitude, speed and heart-rate summaries, all as nullable public fields. The Min
 * getters treat the time fields as milliseconds, divide by 1000 and format the result through
 * secondsToString as mm:ss. determineTrainingZone and determineGait classify a single reading into
 * the matching enum bucket.
 */
package com.belvavia.model.session;

import java.io.Serializable;

public class TrainingZoneInfo implements Serializable{

    public Session session;

    /**
     * Durations read as milliseconds by the Min getters below.
     */
    public Long zone0;
    public Long zone50;
    public Long zone60;
    public Long zone70;
    public Long zone80;
    public Long zone90Plus;
    public Long slowTime;
    public Long walkTime;
    public Long trotTime;
    public Long canterTime;
    public Long gallopTime;
    public Long fastTime;
    public Long slowDist;
    public Long walkDist;
    public Long trotDist;
    public Long canterDist;
    public Long gallopDist;
    public Long fastDist;
    public Long slowAvgHr;
    public Long walkAvgHr;
    public Long trotAvgHr;
    public Long canterAvgHr;
    public Long fastAvgHr;
    public Long gallopAvgHr;
    
    public Double totalAscent;
    public Double totalDescent;
    public Double maxAltitude;
    public Double minAltitude;
    
    public Double maxHeartrate;
    
    public Double speedAvg;
    public Double speedMax;
    public Double hrMax;
    public Double hrAvg;

    
    
	public Long getGallopTime() {
		return gallopTime;
	}
	public Long getFastAvgHr() {
		return fastAvgHr;
	}
	public Long getGallopAvgHr() {
		return gallopAvgHr;
	}

    public Long getSlowTime() {
		return slowTime;
	}
	public Long getWalkTime() {
		return walkTime;
	}
	public Long getTrotTime() {
		return trotTime;
	}
	public Long getCanterTime() {
		return canterTime;
	}
	public Long getFastTime() {
		return fastTime;
	}
	public Long getSlowDist() {
		return slowDist;
	}
	public Long getWalkDist() {
		return walkDist;
	}
	public Long getTrotDist() {
		return trotDist;
	}
	public Long getCanterDist() {
		return canterDist;
	}
	public Long getGallopDist() {
		return gallopDist;
	}
	public Long getFastDist() {
		return fastDist;
	}
	public Long getSlowAvgHr() {
		return slowAvgHr;
	}
	public Long getWalkAvgHr() {
		return walkAvgHr;
	}
	public Long getTrotAvgHr() {
		return trotAvgHr;
	}
	public Long getCanterAvgHr() {
		return canterAvgHr;
	}
	public Double getTotalAscent() {
		return totalAscent;
	}
	public Double getTotalDescent() {
		return totalDescent;
	}
	public Double getMaxAltitude() {
		return maxAltitude;
	}
	public Double getMinAltitude() {
		return minAltitude;
	}
	public Double getMaxHeartrate() {
		return maxHeartrate;
	}
    /**
     * Each Min getter unboxes its field, so a null field throws NullPointerException. Integer
     * division drops leftover milliseconds, so 61999 becomes 61 seconds, shown as 01:01.
     */
    public String getZone0Min() {
        return secondsToString(zone0 / 1000l);
    }
    public String getZone50Min() {
        return secondsToString(zone50 / 1000l);
    }
    public String getZone60Min() {
        return secondsToString(zone60 / 1000l);
    }
    public String getZone70Min() {
        return secondsToString(zone70 / 1000l);
    }
    public String getZone80Min() {
        return secondsToString(zone80 / 1000l);
    }
    /**
     * Each field is truncated to whole seconds before summing, so 1500 ms plus 1500 ms gives 1 + 1
     * = 2 seconds, not 3.
     */
    public String getZone80PlusMin() {
    	return secondsToString((zone80 / 1000l) + (zone90Plus / 1000l));
    }
    public String getZone90PlusMin() {
        return secondsToString(zone90Plus / 1000l);
    }
    public String getSlowMin() {
        return secondsToString(slowTime / 1000l);
    }
    public String getWalkMin() {
        return secondsToString(walkTime / 1000l);
    }
    public String getTrotMin() {
        return secondsToString(trotTime / 1000l);
    }
    public String getCanterMin() {
        return secondsToString(canterTime / 1000l);
    }
    public String getGallopMin() {
        return secondsToString(gallopTime / 1000l);
    }
    public String getFastMin() {
        return secondsToString(fastTime / 1000l);
    }
    public enum TrainingZone {
        ZONE0,
        ZONE50,
        ZONE60,
        ZONE70,
        ZONE80,
        ZONE90_PLUS;
    }
    public enum Gait {
        SLOW,
        WALK,
        TROT,
        CANTER,
        GALLOP,
        FAST;
    }
    /**
     * Compares against fractions of maxHeartrate with strict less-than, so a value exactly on a
     * boundary moves up a zone. A null reading counts as 0 and lands in ZONE0. With maximum 200, a
     * reading of 150 is not below 140 but is below 160, giving ZONE70.
     */
    public TrainingZone determineTrainingZone(Double heartrate){
        if (heartrate == null) {
            heartrate = 0d;;
        }

        // A missing or zero maximum is replaced with 220 and written back to the field, so later
        // calls and getMaxHeartrate see 220.
        if (maxHeartrate == null || maxHeartrate == 0) {
            maxHeartrate = 220d;
        }

        if (heartrate < (0.5d * maxHeartrate)) {
            return TrainingZone.ZONE0;
        }
        else if (heartrate < (0.6d * maxHeartrate)) {
            return TrainingZone.ZONE50;
        }
        else if (heartrate < (0.7d *  maxHeartrate)) {
            return TrainingZone.ZONE60;
        }
        else if (heartrate < (0.8d *  maxHeartrate)) {
            return TrainingZone.ZONE70;
        }
        else if (heartrate < (0.9d *  maxHeartrate)) {
            return TrainingZone.ZONE80;
        }
        else
            return TrainingZone.ZONE90_PLUS;
    }
    /**
     * Thresholds are checked in ascending order with strict less-than, and null is treated as 0
     * and returns SLOW. A value of 20 is not below 18 but is below 28.8, so it is CANTER, and
     * exactly 43.2 is FAST.
     */
    public Gait determineGait(Double speedInMeters){
    	if(speedInMeters == null)
    		speedInMeters = 0d;
    	
    	if(speedInMeters < 3.6){
    		return Gait.SLOW;
    	}
    	else if(speedInMeters < 7.2){
    		return Gait.WALK;
    	}
    	else if(speedInMeters < 18){
    		return Gait.TROT;
    	}
    	else if(speedInMeters < 28.8){
    		return Gait.CANTER;
    	}
    	else if(speedInMeters < 43.2){
    		return Gait.GALLOP;
    	}
    	else{
    		return Gait.FAST;
    	}
    }
	/**
	 * Minutes are not capped at 60, so 3725 seconds formats as 62:05; %02d pads to at least two
	 * digits but allows more.
	 */
	private String secondsToString(long seconds) {
		long mins = seconds / 60;
		seconds = seconds % 60;
		return String.format("%02d:%02d", mins, seconds);
	}
	public Double getSpeedMax() {
		return speedMax;
	}
	public Double getSpeedAvg() {
		return speedAvg;
	}

	public Double getHrMax() {
		return hrMax;
	}
	public Double getHrAvg() {
		return hrAvg;
	}
	
	
}
