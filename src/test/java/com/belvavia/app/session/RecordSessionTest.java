/*
 * Records horse-riding sessions through the real screens under Robolectric. The first step's rows
 * receive a horse, location, work type and optional protocol as each list screen finishes with a
 * result, and Start then publishes a live session to the StubServer. Setup grants location
 * permission, enables GPS, adds an accelerometer and switches on Bluetooth LE so the
 * HeartRateStrap stub can be found. The tests feed GPS fixes one second apart, sensor events and
 * heartbeats themselves, then end through the dialog by uploading, keeping the session on the
 * device or discarding it. Assertions read the screens, the server's lists, the session provider,
 * files, notifications and spoken text; waitFor covers HTTP calls that finish off the main looper.
 */
package com.belvavia.app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.app.horse.HorseListActivity_;
import com.belvavia.app.locations.LocationListActivity_;
import com.belvavia.app.main.MainActivity_;
import com.belvavia.app.session.service.SessionService_;
import com.belvavia.app.trainingprotocols.ProtocolListActivity_;
import com.belvavia.app.worktypes.WorktypesListActivity_;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.model.trainingprotocol.TrainingProtocol;
import com.belvavia.provider.SessionColumns;
import com.belvavia.test.Host;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrevio.stub.HeartRateStrap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Recording a session: set up, run on GPS, accelerometer, heart rate and the stopwatch, then its three ends. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belvavia.app.session")
public class RecordSessionTest {
    /**
     * The distance unit's factor of 0.001 turns metres into the kilometres shown on screen; the
     * velocity unit is KMH with factor 1.
     */
    private static final String USER = "{\"userId\":\"u1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"settings\":{"
            + "\"distanceUnit\":{\"code\":\"KM\",\"factor\":0.001,\"unitType\":\"DISTANCE\"},"
            + "\"velocityUnit\":{\"code\":\"KMH\",\"factor\":1,\"unitType\":\"VELOCITY\"}}}";
    private static final Gson GSON = new Gson();
    private static final Horse HORSE = GSON.fromJson("{\"name\":\"Bella\",\"externalId\":\"h1\",\"gender\":\"MARE\"}", Horse.class);
    private static final com.belvavia.model.session.Location ARENA =
            GSON.fromJson("{\"externalId\":\"l1\",\"name\":\"Arena\"}", com.belvavia.model.session.Location.class);
    private static final WorkTypeTag FLAT = GSON.fromJson("{\"externalId\":\"t1\",\"tagName\":\"Flatwork\"}", WorkTypeTag.class);
    /**
     * Time based, with one walk item; the prompt test expects its whole countdown to be spoken
     * within sixty seconds of looper time.
     */
    private static final TrainingProtocol WARM_UP = GSON.fromJson("{\"name\":\"Warm-up\",\"isDistanceBased\":false,"
            + "\"items\":[{\"timeLimit\":60,\"gait\":{\"name\":\"walk\"}}]}", TrainingProtocol.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Host host;
    private LocationManager gps;
    private Sensor accelerometer;
    private HeartRateStrap strap;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        server.addAccount(JsonParser.parseString(USER).getAsJsonObject(), "tok");
        // Fine location is granted and the GPS provider enabled before sign-in, so the session
        // screens can receive the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The strap's name TICKR 1234 is what the first step later shows in its heart-rate info.
        strap = new HeartRateStrap("00:11:22:33:44:55", "TICKR 1234", 60, "SN-0042", "3.1.4A");
        host = new Host();
        host.signIn(server, "u1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sessionRunAndUploadedReachesTheServerAndItsSummary() {
        Activity running = startSession(WARM_UP);
        assertEquals(NewSessionActivity_.class, running.getClass());
        assertEquals("Warm-up", text(running, R.id.textTrainingProtocol));
        // published live; a watcher's subscription gets the updates
        JsonObject live = server.list("activeSessions", null).get(0);
        assertEquals("h1", StubServer.str(live, "horse", "externalId"));
        final JsonObject watcher = new JsonObject();
        watcher.add("updates", new JsonArray());
        // The watcher is filed under the live session's id, and the test later waits for ten
        // entries in its updates array.
        server.list("subscriptions", StubServer.str(live, "activeSessionId")).add(watcher);

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the strap is found and connected
        // FragmentPagerAdapter tags each page as "android:switcher:" plus the pager id and
        // position, so this is page 0, the map.
        LocationFragment map = (LocationFragment) running.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // Eleven rounds, i from 0 to 10: a beat of 100 + i, then one second and a fix 0.0001
        // degrees further north, then one accelerometer event.
        for (int i = 0; i <= 10; i++) {
            strap.beat(100 + i);
            if (i == 0) { // a beat before the first fix puts no marker on the map
                host.settle();
                assertEquals(List.of(), map.mMap.getMarkers());
            }
            fix(52.0 + i * 0.0001, 4.0);
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(i)
                            .setValues(new float[] {0.5f, -9.5f, 1f}).build());
        }
        waitFor(() -> watcher.getAsJsonArray("updates").size() == 10);
        // Ten steps of 0.0001 degrees of latitude come to about 111 m, which the 0.001 factor
        // shows as 0.11.
        assertEquals("0.11", text(running, R.id.txtDistance));
        // Every fix reports 5 m/s, and 5 × 3.6 = 18 km/h.
        assertEquals("18.0", text(running, R.id.txtSpeed));
        // The last beat was 100 + 10.
        assertEquals("110", text(running, R.id.txtHeartRate));
        // the map page, first, shows the last fix
        ViewPager pager = (ViewPager) running.findViewById(R.id.pager);
        assertEquals("LOCATION", pager.getAdapter().getPageTitle(0));
        // 52.0 + 10 × 0.0001 = 52.001: the marker sits at the latest fix.
        assertEquals(52.001, map.mMap.getMarkers().get(0).getPosition().latitude, 1e-9);

        // Item 0 of the end dialog uploads the session.
        end(running, 0);
        Activity summary = host.top();
        assertEquals(SessionSummaryActivity_.class, summary.getClass());
        assertEquals("Bella", text(summary, R.id.textDetailsHorse));
        assertEquals("Ann Lee", text(summary, R.id.textDetailsRider));
        // The maximum is the last beat, 110; the average of 100 through 110 is 1155 / 11 = 105.
        assertEquals("110bpm", text(summary, R.id.textStatHrMax));
        assertEquals("105bpm", text(summary, R.id.textStatHrAvg));
        // turned: the retained summary fills its new view again
        Fragment shown = ((FragmentActivity) summary).getSupportFragmentManager().findFragmentById(R.id.container);
        // shown was taken before recreate, so the check below passes only if that same fragment
        // instance gets a new view.
        summary.recreate();
        host.settle();
        assertEquals("105bpm", ((TextView) shown.getView().findViewById(R.id.textStatHrAvg)).getText().toString());

        JsonObject upload = server.list("uploads", "u1").get(0);
        assertEquals("u1", StubServer.str(upload, "userId"));
        assertEquals("h1", StubServer.str(upload, "horseId"));
        assertEquals("Arena", StubServer.str(upload, "session", "location", "name"));
        assertEquals("Flatwork", StubServer.str(upload, "session", "tag", "tagName"));
        // al|ala|...: the middle of the first 11 records got the altitude's moving average
        String[] records = StubServer.str(upload, "records").trim().split("\n");
        // One record per fix: eleven fixes.
        assertEquals(11, records.length);
        // Every fix had altitude 120, so its moving average is 120 as well; 105.0 matches the
        // sixth beat, 100 + 5.
        assertTrue(records[5], records[5].startsWith("120.0|120.0|0.0|105.0|"));
        // One line per accelerometer event, eleven events.
        assertEquals(11, StubServer.str(upload, "accelero").trim().split("\n").length);
        waitFor(() -> server.list("activeSessions", null).isEmpty()); // ended
    }

    @Test
    public void sessionKeptOnTheDeviceIsInTheProvider() {
        // No protocol; two fixes give the stored session a start and a movement.
        Activity running = startSession(null);
        fix(52.0, 4.0);
        fix(52.0001, 4.0);
        end(running, 1);
        assertEquals(SessionSummaryActivity_.class, host.top().getClass());

        // Keeping on the device must leave exactly one row for this session in the provider.
        Cursor row = SessionColumns.findAll(app);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Bella", row.getString(row.getColumnIndex(SessionColumns.COLUMN_HORSE)));
        assertEquals("Arena", row.getString(row.getColumnIndex(SessionColumns.COLUMN_LOCATION)));
        String file = row.getString(row.getColumnIndex(SessionColumns.COLUMN_FILENAME));
        assertTrue(row.getString(row.getColumnIndex(SessionColumns.COLUMN_CONTENT)).contains("\"externalId\":\"h1\""));
        // The records file is named after the row's filename plus a -records suffix, in the app's
        // files directory.
        assertTrue(new File(app.getFilesDir(), file + "-records").exists());
        // Keeping on the device sends nothing to the server.
        assertTrue(server.list("uploads", "u1").isEmpty());
    }

    @Test
    public void discardedSessionIsNeitherSentNorKept() {
        Activity running = startSession(null);
        fix(52.0, 4.0);
        end(running, 2);
        // Discarding asks for confirmation; its positive button leads back to the main screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(MainActivity_.class, host.top().getClass());
        assertEquals(0, SessionColumns.findAll(app).getCount());
        assertTrue(server.list("uploads", "u1").isEmpty());
        waitFor(() -> server.list("activeSessions", null).isEmpty()); // ended
        String[] files = app.getFilesDir().list();
        // The files directory may not exist, so a null listing passes as well as one holding no
        // -records file.
        assertTrue(Arrays.toString(files), files == null || !Arrays.toString(files).contains("-records"));
    }

    @Test
    public void secondStartCommandRunsOneSessionWhoseFailedUploadOffersARetry() {
        Activity step1 = openFirstStep();
        // Sent while step one is open; the single activeSessions entry after starting shows that
        // only one session runs.
        app.startService(SessionService_.intent(app).get()); // a second start command before the session begins
        host.settle();
        Activity running = startSession(step1, null);
        assertEquals(NewSessionActivity_.class, running.getClass());
        assertEquals(1, server.list("activeSessions", null).size());
        fix(52.0, 4.0);
        // The server is stopped before upload is chosen, so the upload cannot succeed.
        server.stop();
        end(running, 0);
        List<CharSequence> titles = new ArrayList<>();
        // Collects every notification's title; the failed upload must leave one offering a retry.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        assertTrue(titles.toString(), titles.contains("Upload failed. Tap to retry."));
    }

    @Test
    public void timeBasedProtocolPromptsAreSpokenAtTheirTimes() {
        startSession(WARM_UP);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The first prompt is spoken as soon as the session starts.
        assertEquals(Arrays.asList("In one minute you will start to walk"), speech.getSpokenTextList());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("In thirty seconds you will start to walk", speech.getLastSpokenText());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // After sixty seconds the list holds both earlier prompts, the ten-second warning, a count
        // from 5 down to 1 and NOW.
        assertEquals(Arrays.asList("In one minute you will start to walk", "In thirty seconds you will start to walk",
                "prepare to walk in ten seconds", "5", "4", "3", "2", "1", "NOW"), speech.getSpokenTextList());
    }

    @Test
    public void startingWithoutHorseOrLocationIsRefused() {
        Activity step1 = openFirstStep();
        // Row 1, the location, is skipped, so start has to be refused.
        pick(step1, 0, HorseListActivity_.class, "horse", HORSE);
        pick(step1, 2, WorktypesListActivity_.class, "tag", FLAT);
        step1.findViewById(R.id.btnStartSession).performClick();
        host.settle();
        // Lets the strap connect, so its info on the first step can be checked while starting
        // stays refused.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the strap is found and connected
        assertTrue(text(step1, R.id.textHrInfo), text(step1, R.id.textHrInfo).startsWith("Name: TICKR 1234\nBattery: GOOD"));
        assertEquals("Horse, Location and Worktype must be set to start a session.", ShadowToast.getTextOfLatestToast());
        assertSame(step1, host.top());
        // A refused start publishes no live session.
        assertTrue(server.list("activeSessions", null).isEmpty());
    }

    /** The main screen's New session button. */
    private Activity openFirstStep() {
        host.start(MainActivity_.intent(app).get()).findViewById(R.id.buttonNewSession).performClick();
        host.settle();
        assertEquals(NewSessionStep1Activity_.class, host.top().getClass());
        return host.top();
    }

    /** Picks on the first step, through each list screen, then starts; returns the running screen. */
    private Activity startSession(TrainingProtocol protocol) {
        return startSession(openFirstStep(), protocol);
    }

    private Activity startSession(Activity step1, TrainingProtocol protocol) {
        // Rows: 0 horse, 1 location, 2 work type, 3 protocol; each key is the extra the first step
        // reads back from the result.
        pick(step1, 0, HorseListActivity_.class, "horse", HORSE);
        pick(step1, 1, LocationListActivity_.class, "location", ARENA);
        pick(step1, 2, WorktypesListActivity_.class, "tag", FLAT);
        if (protocol != null) {
            pick(step1, 3, ProtocolListActivity_.class, "protocol", protocol);
        }
        step1.findViewById(R.id.btnStartSession).performClick();
        host.settle();
        // Start returns before the live session is published, so the helper polls for it.
        waitFor(() -> !server.list("activeSessions", null).isEmpty()); // published live
        return host.top();
    }

    /** Opens the list screen from the row, which hands its choice back. */
    private void pick(Activity step1, int row, Class<?> screen, String key, Serializable choice) {
        ListView options = (ListView) step1.findViewById(R.id.listViewOptions);
        options.performItemClick(null, row, row);
        host.settle();
        Activity list = host.top();
        assertEquals(screen, list.getClass());
        // The list screen is finished by hand with the choice as its result, so step one receives
        // it as if the user had picked a row.
        list.setResult(Activity.RESULT_OK, new Intent().putExtra(key, choice));
        list.finish();
        host.settle();
    }

    /** One second later, a GPS fix at 5 m/s. */
    private void fix(double latitude, double longitude) {
        // Advancing first keeps consecutive fixes one second apart, which at 5 m/s is the distance
        // the fixes' positions imply.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(120);
        fix.setSpeed(5);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered through the shadow LocationManager to whichever listeners the running screens
        // registered for GPS.
        shadowOf(gps).simulateLocation(fix);
        host.settle();
    }

    /** End session, then the dialog's item: 0 upload, 1 keep on the device, 2 discard. */
    private void end(Activity running, int choice) {
        // the screen's own button, beside ICE (the data page hides one of the same id)
        ((View) running.findViewById(R.id.buttonIce).getParent()).findViewById(R.id.btnEndSession).performClick();
        // Clicks the dialog's item by its index; the method comment gives the meaning of each
        // index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        host.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The HTTP calls of the live session are asynchronous. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 250 checks 20 ms apart, about five seconds, then one final check; an interrupt
        // fails the test.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
