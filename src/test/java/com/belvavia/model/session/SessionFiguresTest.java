package com.belvavia.model.session;

import static org.junit.Assert.assertEquals;

import com.belvavia.app.sessionhistory.ObfuscatedRecordDeserializer;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the session figures: a record's short-key JSON, and the zone and gait arithmetic. */
@RunWith(RobolectricTestRunner.class)
public class SessionFiguresTest {

    /** What Record writes in short keys, the history's reader gives back, every field in its place. */
    @Test
    public void recordShortKeysAreReadBackIntoTheSameFields() throws Exception {
        Record sent = new Record(101.5, 90, 130, 5, 45.1, 16.2, 12.5, 0.5, 1700000001L, 250, 13, 140, 2, 100.5);
        sent.setHeartRrateMovingAverage(128);
        sent.setSpeedMovingAverage(11.5);

        Record read = new GsonBuilder().registerTypeAdapter(Record.class, new ObfuscatedRecordDeserializer()).create()
                .fromJson(sent.toJSONObject().toString(), Record.class);
        assertEquals(sent.toPipedObject(), read.toPipedObject());
    }

    /** Heart rates are averaged over up to 11 records around each, from the recorded values, which stay as they were. */
    @Test
    public void heartRateMovingAveragesTakeTheRecordedRates() {
        Session session = new Session();
        for (int i = 0; i < 13; i++) {
            Record record = new Record();
            record.setHeartRate(i == 3 ? 166 : 100);
            session.addRecord(record);
        }
        session.updateMovingAverages();
        assertEquals(106, session.getRecords().get(7).getHeartRrateMovingAverage(), 1e-9); // records 2..12
        assertEquals(100, session.getRecords().get(9).getHeartRrateMovingAverage(), 1e-9); // records 6..12
        assertEquals(166, session.getRecords().get(3).getHeartRate(), 0);
    }

    /** Zones by fractions of the maximum heart rate (220 when none is known), gaits by km/h; times shown as mm:ss. */
    @Test
    public void zonesAndGaitsTakeTheirLowerBoundsAndTimesShowWholeSeconds() {
        TrainingZoneInfo info = new TrainingZoneInfo();
        assertEquals(TrainingZoneInfo.TrainingZone.ZONE0, info.determineTrainingZone(null));
        assertEquals(TrainingZoneInfo.TrainingZone.ZONE0, info.determineTrainingZone(109.9));
        assertEquals(TrainingZoneInfo.TrainingZone.ZONE50, info.determineTrainingZone(110d));
        assertEquals(TrainingZoneInfo.TrainingZone.ZONE80, info.determineTrainingZone(197.9));
        assertEquals(TrainingZoneInfo.TrainingZone.ZONE90_PLUS, info.determineTrainingZone(198d));
        assertEquals(220d, info.getMaxHeartrate(), 0);
        info.maxHeartrate = 180d;
        assertEquals(TrainingZoneInfo.TrainingZone.ZONE90_PLUS, info.determineTrainingZone(162d));

        assertEquals(TrainingZoneInfo.Gait.SLOW, info.determineGait(3.5));
        assertEquals(TrainingZoneInfo.Gait.TROT, info.determineGait(7.2));
        assertEquals(TrainingZoneInfo.Gait.GALLOP, info.determineGait(43.1));
        assertEquals(TrainingZoneInfo.Gait.FAST, info.determineGait(43.2));

        info.zone90Plus = 1999L;
        info.walkTime = 3725000L;
        assertEquals("00:01", info.getZone90PlusMin());
        assertEquals("62:05", info.getWalkMin());
    }
}
