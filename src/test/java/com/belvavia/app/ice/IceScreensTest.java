package com.belvavia.app.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.app.gcm.GcmIntentService;
import com.belvavia.app.main.MainActivity_;
import com.belvavia.test.Host;
import com.belvavia.utils.constants.PreferencesConstants;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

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

/** Emergency contacts and ICE requests through their screens, between two accounts. */
@RunWith(RobolectricTestRunner.class)
public class IceScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        server.account("u1", "t1", "Ann", "Lee");
        server.account("u2", "t2", "Bob", "Coach");
        signIn("u1", "t1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void signIn(String id, String token) {
        app.getSharedPreferences(PreferencesConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PreferencesConstants.LOGGED_IN, true)
                .putString(PreferencesConstants.USER_ID, id)
                .putString(PreferencesConstants.SESSION_TOKEN, token)
                .putString(PreferencesConstants.ACTIVE_USER, server.users.get(id).toString())
                .commit();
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
        assertSame(contacts, host.top());
        assertEquals("ICE request sent", ShadowToast.getTextOfLatestToast());

        signIn("u2", "t2");
        contacts = fromMain(R.id.buttonIceContacts);
        assertEquals(List.of("RECIVED ICE CONNECTION OFFERS", "Ann Lee"), rows(contacts));
        menu(contacts, 1, R.id.accept_ice_connection);
        assertEquals(List.of("MY EMERGENCY CONTACTS", "Ann Lee"), rows(contacts));

        signIn("u1", "t1");
        contacts = fromMain(R.id.buttonIceContacts);
        assertEquals(List.of("MY EMERGENCY CONTACTS", "Bob Coach"), rows(contacts));
        menu(contacts, 1, R.id.delete_connection);
        assertEquals(List.of(), rows(contacts));
        assertTrue(server.list("emergencyContacts", null).isEmpty());
    }

    @Test
    public void pushedRequestOpensOnTheMapWithNothingCached() {
        JsonObject link = new JsonObject();
        link.addProperty("externalId", "c1");
        link.add("user", server.users.get("u1"));
        link.add("emergencyContact", server.users.get("u2"));
        link.addProperty("approved", true);
        server.list("emergencyContacts", null).add(link);
        JsonObject request = JsonParser.parseString("{\"externalId\":\"r1\",\"deviceTimestamp\":1700000000,"
                + "\"latitude\":52.1,\"longitude\":4.3,\"userMessage\":\"Fell at the water jump\"}").getAsJsonObject();
        request.add("author", server.users.get("u1"));
        server.list("iceRequests", null).add(request);
        signIn("u2", "t2");

        host.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "ICE").putExtra("extra", "r1").putExtra("message", "Ann Lee needs help"));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntentService.NOTIFICATION_ID_ICE_REQUEST);
        assertEquals("Ann Lee needs help", shadowOf(shown).getContentText());
        Activity view = host.start(shadowOf(shown.contentIntent).getSavedIntent());
        host.settle();

        Marker marker = markers(view).get(0);
        assertEquals("ICE Request from: Ann Lee", marker.getTitle());
        assertEquals("Fell at the water jump", marker.getSnippet());
        assertEquals(52.1, marker.getPosition().latitude, 0);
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
            TextView text = row.findViewById(R.id.headerText) != null ? row.findViewById(R.id.headerText) : row.findViewById(R.id.connection_name);
            texts.add(text.getText().toString());
        }
        return texts;
    }
}
