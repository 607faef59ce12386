package com.belvavia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvavia.app.SportHorseApp;
import com.belvavia.model.horse.Discipline;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.horse.HorseGender;
import com.belvavia.model.session.ActiveSession;
import com.belvavia.model.session.Location;
import com.belvavia.model.trainingprotocol.TrainingProtocol;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON joins between the app's org.json writers, Gson readers and the shared model classes. */
@RunWith(RobolectricTestRunner.class)
public class SharedModelsTest {

    /** The publisher sends the rider as its id and the start in seconds; the watchers read both. */
    @Test
    public void activeSessionSentIsReadBackWithRiderAndStart() throws Exception {
        User rider = new User(new JSONObject("{\"userId\":\"r1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}"));
        Location arena = new Location();
        arena.setGuid("l1");
        arena.setName("Arena");
        ActiveSession sent = new ActiveSession(new Horse("Bella", HorseGender.MARE, "", rider), rider,
                arena, new BigDecimal(1700000000123L));

        JSONObject json = sent.toJSONObject();
        assertEquals("{\"userId\":\"r1\"}", json.getJSONObject("rider").toString());

        ActiveSession read = new Gson().fromJson(json.toString(), ActiveSession.class);
        assertEquals("r1", read.getRider().getId());
        assertEquals("r1", read.getHorse().getOwner().getId());
        assertEquals(new BigDecimal("1700000000.123"), read.getSessionStart());
        assertEquals(1700000000000L, read.getStartDate().getTime());
    }

    /** disciplines.json, saved as the server sent it, gives the horse screens their lists. */
    @Test
    public void disciplinesFileGivesDisciplinesAndLevels() throws Exception {
        SportHorseApp.getInstance().getDisciplinesRepository().save(("[{\"name\":\"Dressage\",\"code\":\"DR\","
                + "\"levels\":[{\"name\":\"Novice\",\"code\":\"N\"},{\"name\":\"Grand Prix\",\"code\":\"GP\"}]},"
                + "{\"name\":\"Eventing\",\"code\":\"EV\",\"levels\":[]}]").getBytes(StandardCharsets.UTF_8));

        List<Discipline> all = SportHorseApp.getInstance().getDisciplinesRepository().getAll();
        assertEquals(2, all.size());
        assertEquals("DR", all.get(0).getCode());
        assertEquals("Grand Prix", all.get(0).getLevels().get(1).getName());
        assertEquals("GP", all.get(0).getLevels().get(1).getCode());
        assertEquals("Eventing", all.get(1).getName());
    }

    /**
     * A time-based protocol as the server sends it: the engine passes elapsed seconds minus a 60 s
     * lead-in, and each gait is announced at 60, 30 and 10 s, counted down from 5, then "NOW".
     */
    @Test
    public void timeBasedProtocolAnnouncesEachGait() {
        TrainingProtocol p = new Gson().fromJson("{\"name\":\"Warm-up\",\"isDistanceBased\":false,\"items\":["
                + "{\"timeLimit\":120,\"gait\":{\"name\":\"walk\"}},{\"timeLimit\":60,\"gait\":{\"name\":\"trot\"}}]}",
                TrainingProtocol.class);

        assertEquals("In one minute you will start to walk", p.getTimeBasedText(-60));
        assertEquals("prepare to walk in ten seconds", p.getTimeBasedText(-10));
        assertEquals("3", p.getTimeBasedText(-3));
        assertEquals("NOW", p.getTimeBasedText(0));
        assertNull(p.getTimeBasedText(1));
        assertEquals("In thirty seconds you will start to trot", p.getTimeBasedText(90));
        assertEquals("NOW", p.getTimeBasedText(120));
        assertEquals("In thirty seconds you will start to end the session", p.getTimeBasedText(150));
        assertEquals("NOW", p.getTimeBasedText(180));
        assertNull(p.getTimeBasedText(181));
    }
}
