/*
 * Models one recorded riding session. It holds the rider, horse, optional location and work tag,
 * start and end times, and an ordered list of records. Records are appended with addRecord, then
 * updateMovingAverages writes smoothed speed and heart rate back onto each one, while the summary
 * methods read the same list. The time-zone offset is captured once at construction.
 */
package com.belvavia.model.session;

import android.util.Log;

import com.belvavia.model.User;
import com.belvavia.model.horse.Horse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private BigDecimal startTime;
	private BigDecimal gmtStartTime;
	private BigDecimal endTime;
	private BigDecimal gmtEndTime;
	private User rider;
	private Horse horse;
	private String externalId;
	private boolean purchased;
	private boolean isLocal;
	private WorkTypeTag tag;
	private List<Record> records = new ArrayList<Record>();
	/**
	 * Offset of the default time zone from UTC in milliseconds, daylight saving included, sampled
	 * when the object is built.
	 */
	private int tzOffset;	
	
    public TrainingZoneInfo tzInfo;
    public String guid;
    public Location location;
    
	public Session() {
		this.tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	/**
	 * Runs the no-argument constructor first so tzOffset is set, then assigns a fresh random UUID
	 * as externalId; endTime stays unset until setEndTime is called.
	 */
	public Session(long startTime, User rider, Horse horse, Location location, WorkTypeTag tag) {
		this();
		this.tag = tag;
		this.startTime = new BigDecimal(startTime);
		this.rider = rider;
		this.horse = horse;
		this.purchased = false;
		this.location = location;
		this.externalId = UUID.randomUUID().toString();
	}

	/**
	 * startTime, endTime, rider and horse are dereferenced without checks, so all four must be set
	 * first. Times are divided by 1000 via movePointLeft(3), so 1234567 becomes 1234.567, and runs
	 * is always an empty array. On JSONException the keys added so far are returned.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("startTime", startTime.movePointLeft(3));
			json.put("endTime", endTime.movePointLeft(3));
			json.put("runs", new JSONArray());
            json.put("rider", rider.toJSONObject());
			json.put("horse", horse.toJSONObject());
            if (this.location != null)
                json.put("location", this.location.toJSONObject());
            if (tag != null)
                json.put("tag", tag.toJSONObject());
			json.put("externalId", externalId);
			json.put("purchased", purchased);
			json.put("tzOffset", tzOffset);
		} catch (JSONException e) {
			Log.d("Session", "JSONException");
		}
		return json;
	}

	// Smooths speed and heart rate over a window centred on each record,
	// keeping running sums and shrinking the window symmetrically at the ends.
	public void updateMovingAverages() {
		int size = this.records.size();
		int i = 0;
		double cv1 = 0;
		double cv2 = 0;
		int n1 = 0;
		int n2 = 0;
		for (Record current : this.records) {
			int startIndex = i - 5;
			int endIndex = i + 5;

			// Windows stay centred, with five records on each side, mirrored smaller near the
			// ends. With 20 records, i = 2 covers indices 0 to 4, and i = 18 gives end 19 and
			// start 36 - 19 = 17.
			if (startIndex < 0) {
				startIndex = 0;
				endIndex = i * 2;
			}
			if (endIndex >= size) {
				endIndex = size - 1;
				startIndex = i * 2 - endIndex;
			}

			// n1 and n2 are the inclusive bounds already summed in cv1 and cv2. Each step
			// subtracts records below the new start and adds those past the old end, so the sums
			// are updated incrementally rather than recomputed. An empty list skips the loop.
			if (i == 0) {
				n1 = 0;
				n2 = 0;
				cv1 = this.records.get(0).getSpeed();
				cv2 = this.records.get(0).getHeartRate();
			} else {
				for (int j = n1; j < startIndex; j++) {
					cv1 -= this.records.get(j).getSpeed();
					cv2 -= this.records.get(j).getHeartRate();
				}
				n1 = startIndex;
				for (int j = n2 + 1; j <= endIndex; j++) {
					cv1 += this.records.get(j).getSpeed();
					cv2 += this.records.get(j).getHeartRate();
				}
				n2 = endIndex;
			}

			double numPoints = n2 - n1 + 1;
			double weightedAverage = (cv1 / numPoints);
			double actualHr = (cv2 / numPoints);
			current.setSpeedMovingAverage(weightedAverage);
			// Kept beside the record's own heart rate, which later windows still subtract.
			current.setHeartRrateMovingAverage(actualHr);

			i++;
		}
	}
	
	public void addRecord(Record record)
	{
		this.records.add(record);
	}
	
	/**
	 * Starts from 0, so an empty list, or one with only negative readings, yields 0.
	 */
	public double getHeartRateMax()
	{
		double max = 0.0;
		if (this.records != null)
		{
			for (Record r : this.records)
			{
				max = Math.max(max, r.getHeartRate());
			}
		}
		return max;
	}
	
	/**
	 * Negative readings are left out of the sum but still counted in the divisor, so 100, -1 and
	 * 110 give 210 / 3 = 70. An empty list returns 0.
	 */
	public double getHeartRateAvg()
	{
		if (this.records != null && this.records.size() > 0)
		{
			double avg = 0;
			for (Record r : this.records)
			{
				if (r.getHeartRate() >= 0)
					avg = avg + r.getHeartRate();
			}
			return (avg / this.records.size());
		}
		return 0;
	}

    public String getFormattedStartDate(SimpleDateFormat sdf) {
		long startTimeTs = (long) (startTime.doubleValue() * 1000l);
		return sdf.format(new Date(startTimeTs));
	}
	
	public String getFormattedEndDate(SimpleDateFormat sdf) {
		long endTimeTs = (long) (endTime.doubleValue() * 1000l);
		return sdf.format(new Date(endTimeTs));
	}

	public void setEndTime(long value) {
		this.endTime = new BigDecimal(value);
	}

	

	public BigDecimal getStartTime() {
		return startTime;
	}

	public void setStartTime(BigDecimal startTime) {
		this.startTime = startTime;
	}

	public BigDecimal getEndTime() {
		return endTime;
	}

	public void setEndTime(BigDecimal endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it are seen by the averaging and
	 * summary methods.
	 */
	public List<Record> getRecords() {
		return records;
	}

	public void setRecords(List<Record> records) {
		this.records = records;
	}

	public User getRider() {
		return rider;
	}

	public void setRider(User rider) {
		this.rider = rider;
	}

	public Horse getHorse() {
		return horse;
	}

	public void setHorse(Horse horse) {
		this.horse = horse;
	}
	
	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	public int getTzOffset() {
		return tzOffset;
	}

	public void setTzOffset(int tzOffset) {
		this.tzOffset = tzOffset;
	}
	
	/**
	 * Scales the whole-number part of gmtStartTime by 1000 and adds tzOffset; the field must be
	 * non-null.
	 */
	public Date getGmtStartTime() {
		return new Date(gmtStartTime.longValue() * 1000 + tzOffset);
	}
	
	public Date getGmtEndTime() {
		return new Date(gmtEndTime.longValue() * 1000 + tzOffset);
	}

	public Date getStartDate() {
		return new Date(startTime.longValue() * 1000);
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
	
	public TrainingZoneInfo getTzInfo() {
		return tzInfo;
	}

	public void setTzInfo(TrainingZoneInfo tzInfo) {
		this.tzInfo = tzInfo;
	}

	public Date getEndDate() {
		return new Date(endTime.longValue() * 1000);
	}
	
	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean local) {
		isLocal = local;
	}
	
	/**
	 * Takes the difference of the whole-number parts of endTime and startTime as seconds and
	 * formats it as hh:mm:ss, so 3725 gives 01:02:05. Each part is only padded to two digits, so
	 * 360000 gives 100:00:00.
	 */
	public String printSessionDuration() {
		long dt = endTime.longValue() - startTime.longValue();
		long hours = dt / 3600;
		dt = dt % 3600;
		long minutes = dt / 60;
		long seconds = dt % 60;

		StringBuilder sb = new StringBuilder();
		if (hours < 10) {
			sb.append("0").append(hours).append(":");	
		}else {
			sb.append(hours).append(":");
		}
		if (minutes < 10) {
			sb.append("0").append(minutes).append(":");	
		}else {
			sb.append(minutes).append(":");
		}
		if (seconds < 10) {
			sb.append("0").append(seconds);	
		} else {
			sb.append(seconds);
		}
		return sb.toString();
	}
	
}
