/*
 * Drives the work type and protocol screens under Robolectric against a stub server, checking both
 * what the screens show and what the server stores. Each test seeds accounts and rows on the
 * server, signs in, starts a screen through the host, clicks rows or buttons, and calls settle so
 * network work and screen changes finish before asserting. The pick flows start the list screens
 * for a result from Caller, then check the request code and the extra it receives.
 */
package com.belvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.app.trainingprotocols.ProtocolListActivity_;
import com.belvavia.app.trainingprotocols.ProtocolsSingletone;
import com.belvavia.app.trainingprotocols.share.ShareProtocolsActivity_;
import com.belvavia.app.worktypes.OwnerWorktypesListActivity_;
import com.belvavia.app.worktypes.WorktypeDetailActivity_;
import com.belvavia.app.worktypes.WorktypeService;
import com.belvavia.app.worktypes.WorktypeSingletone;
import com.belvavia.app.worktypes.WorktypesListActivity_;
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.model.trainingprotocol.TrainingProtocol;
import com.belvavia.test.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import server.StubServer;

/** Work types: add, list, delete, pick (also an owner's); protocols: list, share, pick a trainer's. */
@RunWith(RobolectricTestRunner.class)
public class WorktypesAndProtocolsTest {

    /** Stands in for the screen that asks for a pick (the new-session screen). */
    public static class Caller extends Activity {
        int requestCode;
        Intent data;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any result other than OK records -1, so a test that asserts the request code also
            // proves the pick returned RESULT_OK.
            this.requestCode = resultCode == RESULT_OK ? requestCode : -1;
            this.data = data;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        host = new Host();
        // The singletons outlive a test, so they are cleared to keep cached work types, protocols
        // and connections from leaking between tests.
        WorktypeSingletone.clear();
        ProtocolsSingletone.clear();
        ConnectionsSingletone.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addedWorktypeIsListedAndDeletedAfterConfirmation() {
        server.account("u1", "k1", "Ann", "Lee");
        host.signIn(server, "u1");
        Activity list = host.start(new Intent(app, WorktypesListActivity_.class));
        // The menu item opens the detail screen, and settle lets it become the top activity.
        shadowOf(list).clickMenuItem(R.id.action_worktype_new);
        host.settle();
        Activity detail = host.top();
        assertTrue(detail instanceof WorktypeDetailActivity_);
        ((EditText) detail.findViewById(R.id.editTextWorktype)).setText("Canter");
        detail.findViewById(R.id.buttonSave).performClick();
        host.settle();

        // Saving closes the detail screen and returns to the same list instance.
        assertSame(list, host.top());
        assertEquals("Canter", StubServer.str(server.list("tags", "u1").get(0), "tagName"));
        ListView rows = rows(list);
        // The new work type shows in row 1 of the list.
        assertEquals("Canter", ((TextView) rows.getChildAt(1).findViewById(R.id.txtWorktype)).getText().toString());

        rows.getChildAt(1).findViewById(R.id.menuPopupButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Deleting through the row's popup menu asks for confirmation first, with the work type's
        // name in the message.
        popup.getMenu().performIdentifierAction(R.id.delete_worktype, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete the work type \"Canter\"?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertTrue(server.list("tags", "u1").isEmpty());
        // After the confirmed delete, the server holds no tags for the user and the list adapter
        // is empty.
        assertEquals(0, rows(list).getAdapter().getCount());
    }

    @Test
    public void worktypeIsPickedDirectlyAndThroughAnOwner() {
        server.account("u1", "k1", "Ann", "Lee");
        host.signIn(server, "u1");
        server.account("o1", "k2", "Olga", "Stone");
        // Each account owns one work type, and the link makes o1 the owner connected to rider u1,
        // so u1 can pick from o1's list.
        server.list("tags", "u1").add(json("{externalId:'w1',tagName:'Walk'}"));
        server.list("tags", "o1").add(json("{externalId:'w2',tagName:'Jump'}"));
        server.link("riderConnections", "horseOwner", "o1", "rider", "u1");
        WorktypeService.get(app); // as sign-in preloads them
        Caller caller = (Caller) host.start(new Intent(app, Caller.class));

        WorktypesListActivity_.intent(caller).startForResult(202);
        host.settle();
        // Row 1 is the user's own Walk; clicking it finishes the list and returns the tag to the
        // caller.
        click(host.top(), 1);
        assertEquals(202, caller.requestCode);
        assertEquals("Walk", ((WorkTypeTag) caller.data.getSerializableExtra("tag")).getTagName());

        WorktypesListActivity_.intent(caller).startForResult(202);
        host.settle();
        click(host.top(), 3); // under CONNECTIONS: the owner
        assertTrue(host.top() instanceof OwnerWorktypesListActivity_);
        // In the owner's list, row 0 is the owner's Jump; picking it closes both screens back to
        // the caller.
        click(host.top(), 0);
        assertSame(caller, host.top());
        assertEquals("Jump", ((WorkTypeTag) caller.data.getSerializableExtra("tag")).getTagName());
    }

    @Test
    public void worktypeIsFoundByIdOnlyOnceLoaded() {
        server.account("u1", "k1", "Ann", "Lee");
        host.signIn(server, "u1");
        server.list("tags", "u1").add(json("{externalId:'w1',tagName:'Walk'}"));
        // Before WorktypeService.get runs, neither the user's nor the owner's repository finds w1,
        // even though the server holds it.
        assertNull(WorktypeSingletone.getInstance().getWorktypeRepository().getByID("w1"));
        assertNull(WorktypeSingletone.getInstance().getOwnerWorktypeRepository().getByID("w1"));
        WorktypeService.get(app);
        host.settle();

        // After the load and settle, the user's repository finds w1 by id.
        assertEquals("Walk", WorktypeSingletone.getInstance().getWorktypeRepository().getByID("w1").getTagName());
    }

    @Test
    public void sharedProtocolIsPickedByTheTraineeThroughTheTrainer() {
        server.account("t1", "k1", "Tom", "Hart");
        host.signIn(server, "t1");
        server.account("u1", "k2", "Ann", "Lee");
        // The share entry carries the trainer-to-trainee link as its connection.
        JsonObject link = server.link("trainerConnections", "trainer", "t1", "trainee", "u1");
        JsonObject protocol = json("{externalId:'p1',name:'Intervals',isDistanceBased:false,shares:[{}]}");
        protocol.getAsJsonArray("shares").get(0).getAsJsonObject().add("connection", link);
        server.list("protocols", "t1").add(protocol);

        Activity list = host.start(new Intent(app, ProtocolListActivity_.class));
        // Item 1 of the list's adapter is the trainer's protocol.
        assertEquals("Intervals", ((TrainingProtocol) rows(list).getAdapter().getItem(1)).getName());
        click(list, 1);
        Activity share = host.top();
        assertTrue(share instanceof ShareProtocolsActivity_);
        // Row 0 of the share screen is the trainee; clicking it asks for confirmation of the
        // share.
        click(share, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Do you wish to share Intervals with Ann Lee", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertSame(list, host.top());
        // Confirming stores a share for the trainee on the server, keyed by the protocol's id.
        assertEquals("p1", StubServer.str(server.list("protocolShares", "u1").get(0), "protocolGuid"));

        host.signIn(server, "u1");
        // Clearing the protocol cache after switching to u1 makes the list load the trainee's view
        // from the server instead of keeping the trainer's.
        ProtocolsSingletone.clear();
        Caller caller = (Caller) host.start(new Intent(app, Caller.class));
        ProtocolListActivity_.intent(caller).startForResult(203);
        host.settle();
        click(host.top(), 1); // under CONNECTIONS: the trainer
        click(host.top(), 1); // the trainer's protocol shared with the trainee
        assertSame(caller, host.top());
        assertEquals(203, caller.requestCode);

        // The pick crosses to the caller as a parcel, shares and all.
        Parcel parcel = Parcel.obtain();
        caller.data.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets createFromParcel read the intent from the start.
        parcel.setDataPosition(0);
        TrainingProtocol picked = (TrainingProtocol) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("protocol");
        assertEquals("Intervals", picked.getName());
        // The trainer's full name is reached through share, connection and trainer, so all three
        // survive the parcel.
        assertEquals("Tom Hart", picked.getShares().get(0).getConnection().getTrainer().getFullName());
    }

    private static JsonObject json(String text) {
        // parseString reads leniently, which accepts the single quotes and unquoted keys the tests
        // use.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static ListView rows(Activity screen) {
        return (ListView) screen.findViewById(R.id.listContainer);
    }

    private void click(Activity screen, int position) {
        ListView rows = rows(screen);
        // performItemClick needs the row's view, so the adapter builds it fresh; settle then lets
        // the screen change from the click finish.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        host.settle();
    }
}
