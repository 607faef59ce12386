package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Heart rate readings of a sensor.
 */
public interface Heartrate extends Capability {

	void addListener(Listener listener);

	/**
	 * Null until the first valid reading.
	 */
	Data getHeartrateData();

	void removeListener(Listener listener);

	interface Listener {
		void onHeartrateData(Data data);
	}

	/**
	 * One reading: when it arrived, beats per minute, beats counted since the first reading, and
	 * the period given as the time of the last beat.
	 */
	class Data {

		private final TimeInstant time;
		private final int heartrate;
		private final float accumBeatCount;
		private final TimePeriod lastBeatTime;

		public Data(TimeInstant time, int heartrate, float accumBeatCount, TimePeriod lastBeatTime) {
			this.time = time;
			this.heartrate = heartrate;
			this.accumBeatCount = accumBeatCount;
			this.lastBeatTime = lastBeatTime;
		}

		public TimeInstant getTime() {
			return time;
		}

		public int getHeartrate() {
			return heartrate;
		}

		public float getAccumBeatCount() {
			return accumBeatCount;
		}

		@Override
		public String toString() {
			return "Heartrate.Data [time=" + time + ", heartrate=" + heartrate + ", accumBeatCount=" + accumBeatCount
					+ ", lastBeatTime=" + lastBeatTime + "]";
		}
	}
}
