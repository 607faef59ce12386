/*
 * Two accounts share one StubServer in these tests. In setUp the rider u2 publishes a session
 * through ActiveSessionManager, with a start time 125 s in the past. The test waits until the
 * server lists that session, then signs in as trainer u1, who is linked to u2 through
 * trainerConnections. The first test walks from the main screen through the active-session list
 * into the details screen, checks the stopwatch, the subscription and the values pushed by the
 * publisher, then leaves and expects the subscription removed. The second test stops the publisher
 * while its details screen is open and expects the screen to close.
 */
package com.belvavia.app.activesession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.app.main.MainActivity_;
import com.belvavia.app.session.sensor.manager.ActiveSessionManager;
import com.belvavia.app.session.sensor.manager.model.SessionDataModel;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.horse.HorseGender;
import com.belvavia.model.session.ActiveSessionUpdate;
import com.belvavia.model.session.Location;
import com.belvavia.model.session.Record;
import com.belvavia.test.Host;
import com.belvavia.utils.PrefUtils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Watching a connected rider's session live: the list, the details screen's pages, its end. */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private StubServer server;
    /**
     * The rider's session manager, kept so the tests can read its session id, push updates and
     * stop it.
     */
    private ActiveSessionManager publisher;
    /**
     * Session start in epoch milliseconds; the stopwatch check bounds the displayed time against
     * it.
     */
    private long start;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        server.account("u1", "t1", "Ann", "Lee");
        server.account("u2", "t2", "Bob", "Rider");
        server.link("trainerConnections", "trainer", "u1", "trainee", "u2");
        // Emptied before anything starts, so a session held from an earlier test in the same run
        // cannot show up in the list.
        ActiveSessionSingletone.clear();

        // Bob starts recording a session that began 125 s ago.
        host.signIn(server, "u2");
        // The model takes u2's active user, so u2 must be signed in before it is built.
        SessionDataModel model = new SessionDataModel(PrefUtils.getActiveUser(ctx));
        model.setHorse(new Horse("Star", HorseGender.MARE, null, model.getUser()));
        Location arena = new Location();
        arena.setName("Arena");
        model.setLocation(arena);
        // Set 125000 ms back, so the details stopwatch must already read at least 2:05 when first
        // checked.
        start = System.currentTimeMillis() - 125000;
        model.setStartTime(start);
        publisher = new ActiveSessionManager(ctx, model);
        publisher.start();
        // u1 signs in only after the server holds exactly one active session, so the list opened
        // later has a row to show.
        host.await(() -> server.list("activeSessions", null).size() == 1);
        host.signIn(server, "u1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void connectedRidersSessionIsWatchedLiveUntilTheWatcherLeaves() throws Exception {
        host.start(new Intent(ctx, MainActivity_.class)).findViewById(R.id.buttonActiveSessions).performClick();
        host.settle();
        Activity list = host.top();
        ListView rows = (ListView) list.findViewById(R.id.listContainer);
        // Row 0's view is built straight from the adapter, with no layout pass, and then clicked
        // at position 0.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Star", text(row, R.id.txtHorse));
        assertEquals("Bob Rider", text(row, R.id.textRider));
        rows.performItemClick(row, 0, 0);
        host.settle();

        final Activity details = host.top();
        String id = publisher.getActiveSession().getActiveSessionId();
        assertEquals("Arena", text(details, R.id.textLocation));
        String[] time = text(details, R.id.txtTime).split(":"); // elapsed since the start, as the stopwatch ticks
        // Minutes times 60 plus seconds, so "2:07" gives 127.
        long shown = Long.parseLong(time[0]) * 60 + Long.parseLong(time[1]);
        // The lower bound is the 125 s offset. The upper bound is the real time elapsed since
        // start plus one second, because the clock keeps running between setUp and this read.
        assertTrue(shown + " s", shown >= 125 && shown <= (System.currentTimeMillis() - start) / 1000 + 1);
        // Opening the details screen must register exactly one subscription under the session id.
        assertEquals(1, server.list("subscriptions", id).size());

        // Five updates in which each field grows with i. Only the last one (i = 4) is expected on
        // screen: heart rate 120+4 = 124, speed 20+4 = 24, distance 400+4 = 404, altitude 210+4 =
        // 214 and longitude 16.2+0.04 = 16.24.
        for (int i = 0; i < 5; i++) {
            publisher.addUpdate(new ActiveSessionUpdate(new Record(210 + i, 0, 120 + i, 5, 45.1, 16.2 + i / 100.0,
                    20 + i, 0, 1700000001L + i, 400 + i, 0, 0, 0, 0)));
        }
        host.await(() -> "124.0".equals(text(details, R.id.txtHeartRate))); // the next poll, 3 s on
        assertEquals("24.0", text(details, R.id.txtSpeed));
        assertEquals("24.0", text(details, R.id.txtMaxSpeed));
        assertEquals("404.0", text(details, R.id.txtDistance));
        assertEquals("214.0", text(details, R.id.txtAltitude));
        // Page 1 of the pager is found by the tag that FragmentPagerAdapter gives its fragments,
        // android:switcher:<pager id>:<position>.
        LatLng marker = ((ActiveLocationFragment) details.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1")).mMap.getMarkers().get(0).getPosition();
        assertEquals(16.24, marker.longitude, 1e-9);

        details.finish(); // back, as Android's onBackPressed ends it (Robolectric's shadow skips the override)
        host.settle();
        // Leaving must delete the server subscription and reveal the list screen that opened the
        // details.
        assertTrue(server.list("subscriptions", id).isEmpty());
        assertEquals(list, host.top());
        // The test polls the broadcasts the application has sent until one carries
        // ACTION_UPDATE_ENDED, rather than checking once.
        host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> SessionUpdatesService.ACTION_UPDATE_ENDED.equals(i.getAction())));
    }

    @Test
    public void endOfTheSessionEndsTheWatch() throws Exception {
        ActiveSessionService.get(ctx); // as the list does
        host.settle();
        // Opens the details screen straight from the publisher's session id, skipping the list.
        host.start(ActiveSessionDetailsActivity_.intent(ctx).activeSessionID(publisher.getActiveSession().getActiveSessionId()).get());
        publisher.stopSession();
        // Stopping the publisher must finish the details screen, which leaves no activity on top,
        // and show the ended toast.
        host.await(() -> host.top() == null);
        assertEquals("Session activity has Ended", ShadowToast.getTextOfLatestToast());
    }

    /**
     * There are two overloads because Activity and View each declare their own findViewById. Both
     * return the TextView's text as a String.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
