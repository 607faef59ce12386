/*
 * Emergency contacts and ICE requests are exercised here with u1 (Ann) and u2 (Bob) on one
 * StubServer, switching the signed-in account as each side acts. setUp grants fine location and
 * enables the GPS provider, so a recording session can take a simulated fix. Contacts are driven
 * through the search view, confirm dialogs and row popup menus. Requests are either sent from a
 * running session after a fix, or seeded on the server by storedRequest and opened from the
 * request list or a pushed notification. Other tests open a request without a position, without
 * permission or server, or keep the lists through rotation, a pause and another screen covering
 * them. markers and rows reduce screens to plain values for the assertions.
 */
package com.belvavia.app.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.app.gcm.GcmIntentService;
import com.belvavia.app.ice.request.IceRequestsActivity_;
import com.belvavia.app.ice.request.IceRequestsSingletone;
import com.belvavia.app.ice.request.ViewRequestActivity_;
import com.belvavia.app.main.MainActivity_;
import com.belvavia.app.session.NewSessionStep1Activity_;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.session.Location;
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.test.Host;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Emergency contacts and ICE requests through their screens, between two accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belvavia.app.session") // its clock and the GPS fixes' agree, as in RecordSessionTest
public class IceScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        server.account("u1", "t1", "Ann", "Lee");
        server.account("u2", "t2", "Bob", "Coach");
        host.signIn(server, "u1");
        // Both singletons are emptied, so contacts or requests from an earlier test in the run do
        // not leak into the lists.
        IceContactsSingletone.clear();
        IceRequestsSingletone.clear();
        // Permission and an enabled GPS provider let the running session take the simulated fix.
        // One test denies the permission again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void emergencyContactIsOfferedAcceptedListedAndDeleted() {
        Activity contacts = fromMain(R.id.buttonIceContacts);
        Menu menu = shadowOf(contacts).getOptionsMenu();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("bob", true);
        host.settle();
        Activity search = host.top();
        assertEquals(RequestICEConnectionActivity_.class, search.getClass());
        ((ListView) search.findViewById(R.id.listViewConnect)).performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // After sending, the search screen closes and the contacts screen is on top again.
        assertSame(contacts, host.top());
        assertEquals("ICE request sent", ShadowToast.getTextOfLatestToast());

        // Bob sees Ann under the offers header. Accepting through her row's popup must move her
        // under his contacts.
        host.signIn(server, "u2");
        contacts = fromMain(R.id.buttonIceContacts);
        assertEquals(List.of("RECIVED ICE CONNECTION OFFERS", "Ann Lee"), rows(contacts));
        menu(contacts, 1, R.id.accept_ice_connection);
        assertEquals(List.of("MY EMERGENCY CONTACTS", "Ann Lee"), rows(contacts));

        host.signIn(server, "u1");
        contacts = fromMain(R.id.buttonIceContacts);
        assertEquals(List.of("MY EMERGENCY CONTACTS", "Bob Coach"), rows(contacts));
        // Deleting Bob must remove both the header and his row, and empty the server's
        // emergencyContacts store.
        menu(contacts, 1, R.id.delete_connection);
        assertEquals(List.of(), rows(contacts));
        assertTrue(server.list("emergencyContacts", null).isEmpty());
    }

    @Test
    public void requestSentFromARunningSessionIsListedForTheContactAndShownOnTheMap() throws Exception {
        approvedContact();
        Activity step1 = host.start(NewSessionStep1Activity_.intent(app).get());
        // The three option rows are filled in turn: horse, location and work-type tag, each one
        // parsed by Gson from minimal JSON.
        pick(step1, 0, "horse", new Gson().fromJson("{\"name\":\"Bella\",\"externalId\":\"h1\",\"gender\":\"MARE\"}", Horse.class));
        pick(step1, 1, "location", new Gson().fromJson("{\"externalId\":\"l1\",\"name\":\"Arena\"}", Location.class));
        pick(step1, 2, "tag", new Gson().fromJson("{\"externalId\":\"t1\",\"tagName\":\"Flatwork\"}", WorkTypeTag.class));
        step1.findViewById(R.id.btnStartSession).performClick();
        host.settle();
        Activity running = host.top();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a fix a second into the session
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.1);
        fix.setLongitude(4.3);
        fix.setAccuracy(5);
        // The fix is stamped with the current wall time and elapsed realtime, one second after the
        // session started.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
        host.settle();

        // The ICE button opens a dialog whose view is an EditText for the message; its positive
        // button sends the request.
        running.findViewById(R.id.buttonIce).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(confirm).getView()).setText("Fell at the water jump");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.await(() -> "ICE request sent".equals(ShadowToast.getTextOfLatestToast())); // the request goes out asynchronously
        assertEquals("ICE request sent", ShadowToast.getTextOfLatestToast());
        // The stored request must carry the session's horse, h1.
        assertEquals("h1", StubServer.str(server.list("iceRequests", null).get(0), "horse", "externalId"));

        host.signIn(server, "u2");
        Activity requests = fromMain(R.id.buttonIceRequests);
        ListView list = requests.findViewById(R.id.listContainer);
        assertEquals(1, list.getAdapter().getCount());
        // Ann's name is expected in the row's connection_name view.
        assertEquals("Ann Lee", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.connection_name)).getText());
        list.performItemClick(null, 0, 0);
        host.settle();
        Marker marker = markers(host.top()).get(0);
        // The marker's title names the author, its snippet is the message, and its latitude
        // matches the fix.
        assertEquals("ICE Request from: Ann Lee", marker.getTitle());
        assertEquals("Fell at the water jump", marker.getSnippet());
        assertEquals(52.1, marker.getPosition().latitude, 0);
    }

    /** Ann (u1) has Bob (u2) as an emergency contact. */
    private void approvedContact() {
        // The link is stored already approved, which skips the offer and accept steps.
        JsonObject link = new JsonObject();
        link.addProperty("externalId", "c1");
        link.add("user", server.users.get("u1"));
        link.add("emergencyContact", server.users.get("u2"));
        link.addProperty("approved", true);
        server.list("emergencyContacts", null).add(link);
    }

    /** Hands a choice back from the list screen that the first step's row opens. */
    private void pick(Activity step1, int row, String key, Serializable choice) {
        ((ListView) step1.findViewById(R.id.listViewOptions)).performItemClick(null, row, row);
        host.settle();
        // Sets the chosen value as the list screen's result and finishes it, so the first step
        // receives the choice the way it would from a real pick.
        host.top().setResult(Activity.RESULT_OK, new Intent().putExtra(key, choice));
        host.top().finish();
        host.settle();
    }

    /** Ann's request, sent with the position given (JSON members, or none) to Bob, her contact. */
    private void storedRequest(String position) {
        approvedContact();
        // The position text goes just before userMessage, so it is either empty, as in the test
        // for a request sent before the first fix, or ends with a comma, as the other callers
        // pass.
        JsonObject request = JsonParser.parseString("{\"externalId\":\"r1\",\"deviceTimestamp\":1700000000,"
                + position + "\"userMessage\":\"Fell at the water jump\"}").getAsJsonObject();
        request.add("author", server.users.get("u1"));
        server.list("iceRequests", null).add(request);
        // Bob signs in last, so the test goes on as the contact who receives the request.
        host.signIn(server, "u2");
    }

    @Test
    public void requestSentBeforeTheFirstFixOpensWithoutAMarker() {
        storedRequest("");
        ((ListView) fromMain(R.id.buttonIceRequests).findViewById(R.id.listContainer)).performItemClick(null, 0, 0);
        host.settle();
        assertEquals(ViewRequestActivity_.class, host.top().getClass());
        // A request with no coordinates still opens the request screen, but with no marker.
        assertEquals(List.of(), markers(host.top()));
    }

    @Test
    public void pushedRequestOpensOnTheMapWithNothingCached() {
        storedRequest("\"latitude\":52.1,\"longitude\":4.3,");

        for (String id : new String[] {"r0", "r1"}) { // r1's notification replaces an earlier request's
            // Each broadcast imitates a GCM message of type ICE, with the request id in "extra".
            host.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("type", "ICE").putExtra("extra", id).putExtra("message", "Ann Lee needs help"));
        }
        // Both pushes use one notification id, so only r1's notification remains, and its content
        // intent carries r1 as iceGuid.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntentService.NOTIFICATION_ID_ICE_REQUEST);
        assertEquals("Ann Lee needs help", shadowOf(shown).getContentText());
        assertEquals("r1", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("iceGuid"));
        // The saved intent is started without opening the request list first, and the screen must
        // still show r1's marker.
        Activity view = host.start(shadowOf(shown.contentIntent).getSavedIntent());

        Marker marker = markers(view).get(0);
        assertEquals("ICE Request from: Ann Lee", marker.getTitle());
        assertEquals("Fell at the water jump", marker.getSnippet());
        assertEquals(52.1, marker.getPosition().latitude, 0);
    }

    @Test
    public void cachedRequestIsMarkedWithoutLocationPermissionOrServer() {
        storedRequest("\"latitude\":52.1,\"longitude\":4.3,");
        // Permission is denied before the list loads and the server is stopped after it, so the
        // marker can only come from the request the app already holds.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ListView list = fromMain(R.id.buttonIceRequests).findViewById(R.id.listContainer);
        server.stop(); // the connection drops before the request is opened
        list.performItemClick(null, 0, 0);
        host.settle();
        assertEquals("ICE Request from: Ann Lee", markers(host.top()).get(0).getTitle());
    }

    /** Rotated, or covered for a moment without being stopped, the list screens keep one list that follows the server. */
    @Test
    public void listScreensKeepOneListThroughRotationAndPause() {
        approvedContact();
        // recreate() destroys and rebuilds the activity as a configuration change would. The
        // fragment count then shows that no second list fragment was added.
        ActivityController<IceContactsActivity_> contacts = Robolectric.buildActivity(IceContactsActivity_.class).setup().recreate();
        contacts.pause().resume();
        host.settle(); // the first fetch
        assertEquals(1, contacts.get().getSupportFragmentManager().getFragments().size());
        assertEquals(List.of("MY EMERGENCY CONTACTS", "Bob Coach"), rows(contacts.get()));
        ActivityController<IceRequestsActivity_> requests = Robolectric.buildActivity(IceRequestsActivity_.class).setup().recreate();
        assertEquals(1, requests.get().getSupportFragmentManager().getFragments().size());
    }

    /** A fetch ends just as another screen covers the list; back on it, the list shows. */
    @Test
    public void listsChangedAsAnotherScreenOpensShowOnReturn() {
        storedRequest("\"latitude\":52.1,\"longitude\":4.3,");
        Activity contacts = fromMain(R.id.buttonIceContacts);
        // The change notice fires right before another screen covers the list.
        IceContactsSingletone.getInstance().notifyObservers();
        coverAndReturn();
        assertEquals(List.of("MY EMERGENCY CONTACTS", "Ann Lee"), rows(contacts));
        Activity requests = fromMain(R.id.buttonIceRequests);
        IceRequestsSingletone.getInstance().notifyObservers();
        coverAndReturn();
        // One row, for Ann's stored request.
        assertEquals(1, ((ListView) requests.findViewById(R.id.listContainer)).getAdapter().getCount());
    }

    /** Opens the main screen over the top one and goes back. */
    private void coverAndReturn() {
        // Starting MainActivity and finishing it at once covers the screen below and then shows it
        // again.
        host.start(new Intent(app, MainActivity_.class)).finish();
        host.settle();
    }

    private static List<Marker> markers(Activity screen) {
        final List<Marker> markers = new ArrayList<>();
        ((MapView) screen.findViewById(R.id.location_map)).getMapAsync(map -> markers.addAll(map.getMarkers()));
        shadowOf(Looper.getMainLooper()).idle();
        return markers;
    }

    /** Opens a screen from the main screen. */
    private Activity fromMain(int button) {
        host.start(new Intent(app, MainActivity_.class)).findViewById(button).performClick();
        host.settle();
        return host.top();
    }

    /** Picks an item of the row's popup menu. */
    private void menu(Activity screen, int row, int item) {
        ListView list = screen.findViewById(R.id.listContainer);
        // Builds the row's view, clicks its popup button, then calls the menu's listener directly
        // with the wanted item.
        list.getAdapter().getView(row, null, list).findViewById(R.id.menuPopupButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        host.settle();
    }

    /** The list's texts: section headers and the names in the rows. */
    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.listContainer);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Header rows hold headerText and contact rows hold connection_name. A row with
            // neither would throw NullPointerException here.
            TextView text = row.findViewById(R.id.headerText) != null ? row.findViewById(R.id.headerText) : row.findViewById(R.id.connection_name);
            texts.add(text.getText().toString());
        }
        return texts;
    }
}
