/*
 * Two accounts take turns on one StubServer and call ConnectionsService. ConnectionsSingletone is
 * reread after every account switch. Owner u1 offers rider u2 a connection and u2 approves it.
 * Both sides' lists must then reflect the connection, and u1's delete must empty the server's
 * riderConnections store as well as u1's own list.
 */
package com.belvavia.app.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvavia.model.User;
import com.belvavia.model.connections.RiderConnection;
import com.belvavia.test.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * Rider connections through ConnectionsService (no screen uses it): offered by the horse owner,
 * accepted by the rider, listed on both sides, deleted. The coach side is in ServerJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        server.account("u1", "t1", "Ann", "Lee");
        server.account("u2", "t2", "Bob", "Rider");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs in as the given account and asks ConnectionsService to load that user's connections.
     * It returns the singleton after host.settle(), so every check made after an account switch
     * reads the current user's data and not the previous one's.
     */
    private ConnectionsSingletone signInAndGet(String id) {
        host.signIn(server, id);
        ConnectionsService.get(app);
        host.settle();
        return ConnectionsSingletone.getInstance();
    }

    @Test
    public void ownerOffersRiderWhoAcceptsThenOwnerDeletes() throws Exception {
        signInAndGet("u1");
        // The rider User is built from u2's server record, turned into a string and reparsed as an
        // org.json JSONObject for the User constructor.
        ConnectionsService.connectRider(app, new User(new JSONObject(server.users.get("u2").toString())));
        host.settle();

        RiderConnection offer = signInAndGet("u2").getOwnerOffers().get(0);
        assertEquals("Ann", offer.getHorseOwner().getFirstName());
        ConnectionsService.riderRespond(app, offer.getExternalId(), "APPROVE");
        host.settle();
        // Reloaded as u2: the approved offer must leave the offers list and reappear as a
        // connection that has an establish date.
        ConnectionsSingletone seen = signInAndGet("u2");
        assertTrue(seen.getOwnerOffers().isEmpty());
        assertNotNull(seen.getOwnerConnections().get(0).getEstablishDate());

        RiderConnection rider = signInAndGet("u1").getRiderConnections().get(0);
        assertEquals("Bob", rider.getRider().getFirstName());
        ConnectionsService.deleteRiderConnection(app, rider.getExternalId());
        host.settle();
        assertTrue(signInAndGet("u1").getRiderConnections().isEmpty());
        // The server store is checked too, so a delete that only changed the local list would
        // fail.
        assertTrue(server.list("riderConnections", null).isEmpty());
    }
}
