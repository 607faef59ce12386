/*
 * Drives the session history screens under Robolectric against a StubServer on which account u1 is
 * signed in. Sessions are planted either in the server's "sessions" list for u1 or in the device's
 * SessionColumns store. The list activity is then opened through Host, and rows, dialogs and the
 * popup are clicked as a user would. Each action is followed by host.settle(), so started
 * activities and background work finish before the asserts read the screen, the local store, the
 * files or the server list. The tests cover the sectioned list, a confirmed upload and its details
 * screen, an upload with the server stopped, and archiving a server session.
 */
package com.belvavia.app.sessionhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.horse.HorseGender;
import com.belvavia.model.session.Location;
import com.belvavia.model.session.Session;
import com.belvavia.provider.LocalSession;
import com.belvavia.provider.SessionColumns;
import com.belvavia.test.Host;
import com.belvavia.utils.PrefUtils;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The session history screens: the kept and the server's sessions, upload, details and archive. */
@RunWith(RobolectricTestRunner.class)
public class SessionHistoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        // A fresh server for each test, stopped in tearDown, so sessions planted by one test never
        // reach another.
        server = new StubServer().start();
        server.account("u1", "t1", "Ann", "Lee");
        host.signIn(server, "u1");
        // SessionHistorySingletone is static and outlives the test instance, so it is cleared here
        // before any list is opened.
        SessionHistorySingletone.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A session the server holds, as the upload leaves it (start and end in epoch seconds). */
    private void held(String id) {
        // Goes straight into the server's session list with no upload; endTime is 900 s after
        // startTime, and tzOffset is in milliseconds, which is one hour.
        server.list("sessions", "u1").add(JsonParser.parseString("{\"externalId\":\"" + id + "\",\"startTime\":1700000000,"
                + "\"endTime\":1700000900,\"tzOffset\":3600000,\"location\":{\"externalId\":\"l1\",\"name\":\"Arena\"},"
                + "\"horse\":{\"name\":\"Star\"},\"records\":[]}").getAsJsonObject());
    }

    /** A session kept on the device, as SessionService keeps one that could not be sent. */
    private Session kept(String file, long start, long end) {
        Location field = new Location();
        field.setName("Field");
        // Rider and horse owner are both the user made active by host.signIn.
        Session session = new Session(start, PrefUtils.getActiveUser(ctx),
                new Horse("Bella", HorseGender.MARE, null, PrefUtils.getActiveUser(ctx)), field, null);
        session.setEndTime(end);
        // The file name stored with the row is the same name the upload test gives its gzip files,
        // and that test checks the -records file is gone once the upload succeeds.
        SessionColumns.insert(ctx, file, session.getStartTime() + "", "Field", session.toJSONObject().toString(), "Bella");
        return session;
    }

    private ListView openList() {
        return (ListView) host.start(new Intent(ctx, SessionHistoryListActivity_.class)).findViewById(R.id.listContainer);
    }

    /** Each row's text: a header's, or a session's date and "location (horse)". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView builds a fresh row for each position, so no row is
            // recycled; a row that has a headerText view is a section header.
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.headerText);
            rows.add(header != null ? header.getText().toString()
                    : ((TextView) row.findViewById(R.id.textDate)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textHorseAndLocation)).getText());
        }
        return rows;
    }

    private void tap(ListView list, int position) {
        // The position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheKeptAndTheServersSessionsInTheirSections() {
        held("s1");
        // Both rows show the same time: the server's 1700000000 s plus its 3600000 ms offset gives
        // 1700003600 s, which is the kept start in milliseconds.
        kept("1700003600000", 1700003600000L, 1700004500000L);

        // the kept start is shown in UTC, the server's with its tzOffset added
        assertEquals(Arrays.asList("LOCALLY STORED SESSIONS", "11/14/23 11:13 PM Field (Bella)",
                "SESSION HISTORY", "11/14/23 11:13 PM Arena (Star)"), rows(openList()));
    }

    @Test
    public void keptSessionIsUploadedOnConfirmThenShownWithTheFiguresTheServerComputed() throws IOException {
        // al|ala|be|hr|hra|dh|ha|va|lat|lon|sp|spa|ds|o|tg|ts: walk, trot, gallop, canter, then a stop
        gzip("1700000000000-records", "100|0|0|100|0|0|5|0|45.1|16.2|5|0|0|0|0|1700000000\n"
                + "104|0|0|120|0|0|5|0|45.1|16.2|12|0|0|10|0|1700000060\n"
                + "102|0|0|185|0|0|5|0|45.1|16.2|30|0|0|210|0|1700000120\n"
                + "101|0|0|200|0|0|5|0|45.1|16.2|20|0|0|1210|0|1700000150\n"
                + "103|0|0|0|0|0|5|0|45.1|16.2|2|0|0|1600|0|1700000210\n");
        // Both gzip files use the name that kept stores with the row just below.
        gzip("1700000000000", "1700000000100000000|0.1|9.8|0.2\n");
        Session session = kept("1700000000000", 1700000000000L, 1700000210000L);

        ListView list = openList();
        // Position 0 is the local section's header, so 1 is the kept session.
        tap(list, 1);
        confirm();
        // After the upload the local row is gone, its records file is deleted, and the server
        // holds the session under the kept session's own externalId.
        assertTrue(LocalSession.finAll(ctx).isEmpty());
        assertFalse(ctx.getFileStreamPath("1700000000000-records").exists());
        assertEquals(session.getExternalId(), StubServer.str(server.list("sessions", "u1").get(0), "externalId"));

        list = openList();
        // With nothing kept, the list starts at the server section's header.
        assertEquals("SESSION HISTORY", rows(list).get(0));
        tap(list, 1);
        Activity details = host.top();
        assertEquals(SessionHistoryDetailsActivity_.class, details.getClass());
        assertEquals("Bella", text(details, R.id.textDetailsHorse));
        // 00:03:30 is end minus start: 1700000210000 - 1700000000000 = 210000 ms.
        assertEquals("00:03:30", text(details, R.id.textStatSessionTime));
        assertEquals("1600.00M", text(details, R.id.textStatDistance));
        // 151.0 matches (100 + 120 + 185 + 200) / 4 = 151.25, the mean of the four records with a
        // non-zero rate.
        assertEquals("200.0bpm", text(details, R.id.textStatHrMax));
        assertEquals("151.0bpm", text(details, R.id.textStatHrAvg));
        int[] zones = {R.id.textHrZone0, R.id.textHrZone1, R.id.textHrZone2, R.id.textHrZone3, R.id.textHrZone4, R.id.textHrZone5};
        int[] times = {R.id.textGaitTimeWalk, R.id.textGaitTimeTrot, R.id.textGaitTimeCanter, R.id.textGaitTimeGallop, R.id.textGaitTimeFastGallop};
        int[] distances = {R.id.textGaitWalk, R.id.textGaitTrot, R.id.textGaitCanter, R.id.textGaitGallopDistance, R.id.textGaitFastGallop};
        int[] hearts = {R.id.textGaitHRWalkAverages, R.id.textGaitHRTrotAverage, R.id.textGaitHRCanterAverage,
                R.id.textGaitHRGallopAverage, R.id.textGaitHRFastGallopAverage};
        int[] altitudes = {R.id.textAltitudeMaximum, R.id.textAltitudeMinimum, R.id.textAltitudeTotalAscent, R.id.textAltitudeTotalDescent};
        // Each interval between records counts for the record it starts from, with the maximum
        // rate at 220: 100 bpm for 60 s in zone 0, 120 bpm for 60 s in the next zone, 185 bpm for
        // 30 s and 200 bpm for 60 s in the top two; the stop has no interval after it.
        assertEquals(Arrays.asList("01:00", "01:00", "00:00", "00:00", "00:30", "01:00"), texts(details, zones));
        assertEquals(Arrays.asList("01:00", "01:00", "01:00", "00:30", "00:00"), texts(details, times));
        // Distances follow the same rule from the column reading 0, 10, 210, 1210, 1600: walk is
        // 10 - 0, trot is 210 - 10, gallop is 1210 - 210 and canter is 1600 - 1210, and the total
        // 1600 is the last reading.
        assertEquals(Arrays.asList("10.00M", "200.00M", "390.00M", "1000.00M", "0.00M"), texts(details, distances));
        assertEquals(Arrays.asList("100bpm", "120bpm", "200bpm", "185bpm", "0bpm"), texts(details, hearts));
        // The first column, 100, 104, 102, 101, 103, gives maximum 104, minimum 100, ascent 4 + 2
        // = 6 and descent 2 + 1 = 3.
        assertEquals(Arrays.asList("104.00M", "100.00M", "6.00M", "3.00M"), texts(details, altitudes));
    }

    @Test
    public void keptSessionUploadThatCannotReachTheServerEndsInAnError() throws IOException {
        gzip("1700000000000-records", "100|0|0|100|0|0|5|0|45.1|16.2|5|0|0|0|0|1700000000\n");
        gzip("1700000000000", "1700000000100000000|0.1|9.8|0.2\n");
        kept("1700000000000", 1700000000000L, 1700000210000L);

        ListView list = openList();
        // Stopped after the list is loaded but before the tap, so only the upload finds the server
        // unreachable.
        server.stop();
        tap(list, 1);
        confirm();
        assertEquals("Couldn't Contact Server", ShadowToast.getTextOfLatestToast());
        // The progress bar is hidden again, and the session stays in the local store.
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.progressBar).getVisibility());
        assertEquals(1, LocalSession.finAll(ctx).size());
    }

    private static List<String> texts(Activity a, int[] ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(a, id));
        }
        return texts;
    }

    @Test
    public void serverSessionIsArchivedFromItsPopupOnConfirm() {
        held("s1");
        held("s2");
        ListView list = openList();
        // Row 1 is s1, the first session after the history header; its popup button opens the menu
        // whose delete item archives it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.menuPopupButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete_session));
        confirm();

        assertEquals("s2", StubServer.str(server.list("sessions", "u1").get(0), "externalId"));
        assertEquals(1, server.list("sessions", "u1").size());
        // The adapter is left with the header and the one remaining session.
        assertEquals(2, list.getAdapter().getCount());
    }

    private void gzip(String name, String text) throws IOException {
        // Writes to the app's private files directory; closing the stream through
        // try-with-resources writes the gzip trailer, without which the file could not be read
        // back whole.
        try (OutputStream out = new GZIPOutputStream(ctx.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
