package com.belvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvavia.app.connections.ConnectionsService;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.app.session.service.UploadSessionDataService;
import com.belvavia.app.sessionhistory.SessionHistoryService;
import com.belvavia.app.sessionhistory.SessionHistorySingletone;
import com.belvavia.app.trainingprotocols.ProtocolService;
import com.belvavia.app.trainingprotocols.ProtocolsSingletone;
import com.belvavia.app.worktypes.WorktypeService;
import com.belvavia.app.worktypes.WorktypeSingletone;
import com.belvavia.model.connections.TrainerConnection;
import com.belvavia.model.User;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.horse.HorseGender;
import com.belvavia.model.session.Record;
import com.belvavia.model.session.Session;
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.model.trainingprotocol.TrainingProtocol;
import com.belvavia.observer.Error;
import com.belvavia.observer.IObserver;
import com.belvavia.test.Host;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.PreferencesConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** The app's services against the replacement server, as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = new StubServer().start();
        server.account("u1", "t1", "Ann", "Lee");
        server.account("u2", "t2", "Bob", "Coach");
        signIn("u1", "t1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void signIn(String id, String token) {
        ctx.getSharedPreferences(PreferencesConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(PreferencesConstants.USER_ID, id)
                .putString(PreferencesConstants.SESSION_TOKEN, token)
                .putString(PreferencesConstants.ACTIVE_USER, server.users.get(id).toString())
                .commit();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private Horse horse() {
        return new Horse("Star", HorseGender.MARE, null, PrefUtils.getActiveUser(ctx));
    }

    @Test
    public void uploadedSessionJoinsTheRidersHistory() throws Exception {
        String file = "1700000000123";
        gzip(file, "1700000000200000000|0.1|9.8|0.2\n");
        gzip(file + "-records", "100.0|0.0|90.0|130.0|0.0|0.0|5.0|0.0|45.1|16.2|12.5|0.0|0.0|250.0|0.0|1700000001\n");
        ctx.getSharedPreferences(PreferencesConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("accelerometer file", file).commit();
        Session session = new Session(1700000000123L, PrefUtils.getActiveUser(ctx), horse(), null, null);
        session.setEndTime(1700000900123L);
        UploadSessionDataService.startUploading(ctx, session);
        host.settle();
        JsonObject upload = server.list("uploads", "u1").get(0);
        assertEquals(session.getExternalId(), StubServer.str(upload, "session", "externalId"));
        assertEquals("1700000000200000000|0.1|9.8|0.2\n", upload.get("accelero").getAsString());
        assertFalse(ctx.getFileStreamPath(file).exists());

        SessionHistoryService.get(ctx);
        host.settle();
        Session listed = SessionHistorySingletone.getInstance().getSessionHistoryRepository().getAll().get(0);
        assertEquals(session.getExternalId(), listed.getExternalId());
        SessionHistoryService.view(ctx, listed.getExternalId());
        host.settle();
        Record record = SessionHistorySingletone.getInstance().getSessionHistoryRepository()
                .getByID(listed.getExternalId()).getRecords().get(0);
        assertEquals(130, record.getHeartRate(), 0);
        assertEquals(1700000001L, record.getTimestamp());
        SessionHistoryService.archive(ctx, listed);
        host.settle();
        assertTrue(server.list("sessions", "u1").isEmpty());
        assertTrue(SessionHistorySingletone.getInstance().getSessionHistoryRepository().getAll().isEmpty());
    }

    private void gzip(String name, String text) throws IOException {
        try (OutputStream out = new GZIPOutputStream(ctx.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void coachApprovesTheRequestOfATraineeFoundBySearch() {
        ConnectionsService.search(ctx, "bob");
        host.settle();
        User bob = ConnectionsSingletone.getInstance().getQueryUsers().get(0);
        assertEquals("u2", bob.getId());
        ConnectionsService.connectCoach(ctx, bob);
        host.settle();

        signIn("u2", "t2");
        ConnectionsService.get(ctx);
        host.settle();
        TrainerConnection request = ConnectionsSingletone.getInstance().getTraineeRequests().get(0);
        assertEquals("Ann", request.trainee.getFirstName());
        ConnectionsService.trainerRespond(ctx, request.getExternalId(), "APPROVE");
        ConnectionsService.get(ctx);
        host.settle();
        assertTrue(ConnectionsSingletone.getInstance().getTraineeRequests().isEmpty());
        assertEquals("Ann", ConnectionsSingletone.getInstance().getTraineeConnections().get(0).trainee.getFirstName());
        assertNotNull(ConnectionsSingletone.getInstance().getTraineeConnections().get(0).getEstablishDate());
    }

    @Test
    public void coachSharesOneProtocolWithTheTrainee() {
        server.list("protocols", "u2").add(json("{\"externalId\":\"p1\",\"name\":\"Intervals\",\"isDistanceBased\":false}"));
        server.list("protocols", "u2").add(json("{\"externalId\":\"p2\",\"name\":\"Private\",\"isDistanceBased\":false}"));
        signIn("u2", "t2");
        ProtocolService.shareProtocols(ctx, "p1", "u1");
        host.settle();

        signIn("u1", "t1");
        ProtocolService.loadTrainerProtocols(ctx, "u2");
        host.settle();
        List<TrainingProtocol> shared = ProtocolsSingletone.getInstance().getTrainerProtocolsRepository().getAll();
        assertEquals(1, shared.size());
        assertEquals("Intervals", shared.get(0).getName());
    }

    @Test
    public void deletedWorkTypeLeavesServerAndCache() throws IOException {
        server.list("tags", "u1").add(json("{\"externalId\":\"w1\",\"tagName\":\"Jumping\",\"color\":\"#ff0000\"}"));
        try (OutputStream out = ctx.openFileOutput("worktypes.json", Context.MODE_PRIVATE)) {
            out.write(("{\"tags\":[" + server.list("tags", "u1").get(0) + "]}").getBytes("UTF-8"));
        }
        WorktypeSingletone.clear();
        WorkTypeTag tag = WorktypeSingletone.getInstance().getWorktypeRepository().getAll().get(0);
        WorktypeService.delete(ctx, tag);
        host.settle();
        assertTrue(server.list("tags", "u1").isEmpty());
        assertTrue(WorktypeSingletone.getInstance().getWorktypeRepository().getAll().isEmpty());
    }

    @Test
    public void refusedTokenAndServerDownReachObserversAsErrors() {
        final List<String> errors = new ArrayList<>();
        IObserver observer = new IObserver() {
            @Override
            public void notifyChange() {
            }

            @Override
            public void notifyError(Error error) {
                errors.add(error.getMessage());
            }
        };
        ConnectionsSingletone.getInstance().addObserver(observer);
        signIn("u1", "stolen");
        ConnectionsService.get(ctx);
        host.settle();
        server.stop();
        signIn("u1", "t1");
        ConnectionsService.get(ctx);
        host.settle();
        ConnectionsSingletone.getInstance().removeObserver(observer);
        assertEquals(Arrays.asList("Unauthorized", "Couldn't contact server."), errors);
    }
}
