/*
 * Drives the location screens end to end against a StubServer and checks both what the screens
 * show and what the server stored. Each test starts from a signed-in user u1 with emptied location
 * and connection singletons. Locations are seeded straight into the server's per-owner list, and
 * LocationsService loads them where a screen needs them preloaded. Helpers find rows by the name a
 * list item carries, whether a location or a horse owner, and check the result a picking screen
 * hands back when it finishes.
 */
package com.belvavia.app.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.model.connections.RiderConnection;
import com.belvavia.model.session.Location;
import com.belvavia.test.Host;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;


import server.StubServer;

/** The location screens as the app joins them: list, add, delete, pick (also through an owner). */
@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = new StubServer().start();
        server.account("u1", "t1", "Ann", "Lee");
        host.signIn(server, "u1");
        // Both singletons are cleared after sign-in so that locations or connections kept from an
        // earlier test cannot answer this test's lookups.
        LocationsSingletone.clear();
        ConnectionsSingletone.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void addedLocationIsListed() {
        Activity list = host.start(new Intent(app, LocationListActivity_.class));
        // The list's new-location menu item should open the detail screen on top of it; host.top()
        // then picks that screen up.
        shadowOf(list).clickMenuItem(R.id.action_location_new);
        host.settle();
        Activity detail = host.top();
        ((TextView) detail.findViewById(R.id.editTextName)).setText("Paddock");
        detail.findViewById(R.id.buttonSave).performClick();
        host.settle();

        // Saving must close the detail screen and land back on the same list instance, not a
        // freshly started one.
        assertSame(list, host.top());
        assertEquals("Paddock", server.list("locations", "u1").get(0).get("name").getAsString());
        // Requiring a position above zero, rather than any match, also fails the test if the new
        // row were the first one.
        assertTrue(find(list, "Paddock") > 0);
    }

    @Test
    public void emptyNameIsRefused() {
        Activity detail = host.start(new Intent(app, LocationsDetailActivity_.class));
        TextView name = detail.findViewById(R.id.editTextName);
        // Whitespace only: the test expects this to be refused like an empty name.
        name.setText("  ");
        detail.findViewById(R.id.buttonSave).performClick();
        host.settle();

        // Refusal means three things here: the detail screen stays on top, the field carries an
        // error and nothing reaches the server.
        assertSame(detail, host.top());
        assertNotNull(name.getError());
        assertTrue(server.list("locations", "u1").isEmpty());
    }

    @Test
    public void locationIsDeletedFromItsRowPopup() {
        seed("u1", "L1", "Arena");
        LocationsService.get(app); // as the main screen's preload does
        host.settle();
        Activity list = host.start(new Intent(app, LocationListActivity_.class));
        ListView listView = list.findViewById(R.id.listContainer);
        // The row's view is built through the adapter so that its own popup button can be clicked,
        // as a tap on that row would.
        listView.getAdapter().getView(find(list, "Arena"), null, listView)
                .findViewById(R.id.menuPopupButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item; the confirmation dialog's
        // positive button then commits the delete.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete_location));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertTrue(server.list("locations", "u1").isEmpty());
        assertEquals(-1, find(list, "Arena"));
    }

    @Test
    public void locationIsFoundByIdOnlyOnceLoaded() {
        // The repository reference is taken before anything is loaded, so the later lookup through
        // this same reference passes only if loading fills this object.
        LocationsRepository locations = LocationsSingletone.getInstance().getLocationsRepository();
        assertNull(locations.getByID("L1"));
        seed("u1", "L1", "Arena");
        LocationsService.get(app);
        host.settle();

        assertEquals("Arena", locations.getByID("L1").getName());
    }

    @Test
    public void pickedLocationGoesBackForTheSession() {
        seed("u1", "L1", "Arena");
        LocationsService.get(app);
        host.settle();
        // A plain Activity serves as the caller; only the result the list sets and its finishing
        // are checked.
        Activity list = pickFrom(host.start(new Intent(app, Activity.class)));
        click(list, find(list, "Arena"));

        // The location was seeded with externalId L1, and that value is expected back as the
        // picked Location's guid.
        assertResult(list, "L1");
    }

    @Test
    public void ownersLocationIsPickedThroughTheOwner() {
        server.account("o1", "t2", "Olga", "Berg");
        // Links o1 to u1 as horse owner and rider; the test then expects Olga Berg as a row in
        // u1's location list.
        server.link("riderConnections", "horseOwner", "o1", "rider", "u1");
        seed("o1", "L9", "Olga's yard");

        Activity caller = host.start(new Intent(app, Activity.class));
        Activity list = pickFrom(caller);
        click(list, find(list, "Olga Berg"));
        Activity ownerList = host.top();
        // Clicking an owner row opens that owner's locations instead of returning a result at
        // once.
        assertTrue(ownerList instanceof OwnerLocationListActivity_);
        click(ownerList, find(ownerList, "Olga's yard"));

        // Both pickers finish with the same location, so the caller is on top again and L9 passes
        // back through the owner list and then the first list.
        assertSame(caller, host.top());
        assertResult(ownerList, "L9");
        assertResult(list, "L9");
    }

    private void seed(String owner, String id, String name) {
        JsonObject location = new JsonObject();
        location.addProperty("externalId", id);
        location.addProperty("name", name);
        server.list("locations", owner).add(location);
    }

    /** Opens the list for a result, as NewSessionStep1Activity does. */
    private Activity pickFrom(Activity caller) {
        LocationListActivity_.intent(caller).startForResult(201);
        host.settle();
        return host.top();
    }

    private void click(Activity screen, int position) {
        ListView listView = screen.findViewById(R.id.listContainer);
        // A null view and id 0 are passed, so the list's click handling gets only the position.
        listView.performItemClick(null, position, 0);
        host.settle();
    }

    /** The position of the row named so (a location's or an owner's name), or -1. */
    private static int find(Activity screen, String name) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listContainer)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // && binds tighter than ||, so each instanceof guards its own cast, and items of any
            // other type never match.
            if (item instanceof Location && name.equals(((Location) item).getName())
                    || item instanceof RiderConnection && name.equals(((RiderConnection) item).getHorseOwner().getFullName())) {
                return i;
            }
        }
        return -1;
    }

    private static void assertResult(Activity screen, String locationId) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The extra "location" must hold a serialized Location whose guid equals the expected id.
        assertEquals(locationId, ((Location) shadowOf(screen).getResultIntent().getSerializableExtra("location")).getGuid());
    }
}
