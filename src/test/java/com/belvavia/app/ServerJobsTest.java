/*
 * Runs the connection service calls against a stub server. Each step signs in as one account,
 * makes a call, then settles the host so the queued work finishes before the singleton's state is
 * checked. One test follows a coach request from search to approval across two accounts. The other
 * checks that a refused token and an unreachable server reach observers as error messages, in that
 * order.
 */
package com.belvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvavia.app.connections.ConnectionsService;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.model.connections.TrainerConnection;
import com.belvavia.model.User;
import com.belvavia.observer.Error;
import com.belvavia.observer.IObserver;
import com.belvavia.test.Host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // Each test gets a fresh server with two accounts and starts signed in as u1; stopServer
        // shuts the server down after each test.
        server = new StubServer().start();
        server.account("u1", "t1", "Ann", "Lee");
        server.account("u2", "t2", "Bob", "Coach");
        host.signIn(server, "u1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void coachApprovesTheRequestOfATraineeFoundBySearch() {
        ConnectionsService.search(ctx, "bob");
        // settle lets the queued service work run before the results are read; without it the
        // lists could still be empty.
        host.settle();
        User bob = ConnectionsSingletone.getInstance().getQueryUsers().get(0);
        assertEquals("u2", bob.getId());
        ConnectionsService.connectCoach(ctx, bob);
        host.settle();

        // Signing in as u2 lets the test act as the other side of the request.
        host.signIn(server, "u2");
        ConnectionsService.get(ctx);
        host.settle();
        TrainerConnection request = ConnectionsSingletone.getInstance().getTraineeRequests().get(0);
        assertEquals("Ann", request.trainee.getFirstName());
        ConnectionsService.trainerRespond(ctx, request.getExternalId(), "APPROVE");
        ConnectionsService.get(ctx);
        host.settle();
        // Approval moves the entry out of the request list and into the connection list, where it
        // gets an establish date.
        assertTrue(ConnectionsSingletone.getInstance().getTraineeRequests().isEmpty());
        assertEquals("Ann", ConnectionsSingletone.getInstance().getTraineeConnections().get(0).trainee.getFirstName());
        assertNotNull(ConnectionsSingletone.getInstance().getTraineeConnections().get(0).getEstablishDate());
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
        server.tokens.put("u1", "renewed"); // the app's token is no longer the server's
        ConnectionsService.get(ctx);
        host.settle();
        // With the server stopped, the second fetch cannot connect, which gives the second error.
        server.stop();
        ConnectionsService.get(ctx);
        host.settle();
        // The observer is removed before the assert, so it does not stay registered on the shared
        // singleton for later tests.
        ConnectionsSingletone.getInstance().removeObserver(observer);
        assertEquals(Arrays.asList("Unauthorized", "Couldn't contact server."), errors);
    }
}
