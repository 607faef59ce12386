/*
 * These tests drive the horse screens under Robolectric with u1 signed in and one Dressage
 * discipline saved in the disciplines repository. They check both what the lists show and what
 * StubServer stores. Horses are seeded directly into the server's horses list in the app's JSON
 * shape, then loaded through HorsesService or by opening a screen. Picker launches the horse list
 * for a result, so tests can read the Horse handed back. Covered: adding, the missing-name and
 * offline refusals, editing, picking an own horse, picking an owner's horse through a rider
 * connection, and an owner list notified just before a pause.
 */
package com.belvavia.app.horse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvavia.R;
import com.belvavia.app.SportHorseApp;
import com.belvavia.app.connections.ConnectionsSingletone;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.horse.HorseGender;
import com.belvavia.test.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The horse list, adding, editing, picking a horse for a session, an owner's horses. */
@RunWith(RobolectricTestRunner.class)
public class HorseScreensTest {

    /**
     * One discipline with two levels. The seeded horses embed it, and an added horse is expected
     * to be stored with its code DR and level N.
     */
    private static final String DRESSAGE = "{\"name\":\"Dressage\",\"code\":\"DR\",\"levels\":"
            + "[{\"name\":\"Novice\",\"code\":\"N\"},{\"name\":\"Elementary\",\"code\":\"E\"}]}";

    /** Stands in for NewSessionStep1Activity: picks a horse with request code 200. */
    public static class Picker extends Activity {
        /**
         * Set only for request code 200; until the horse list returns they stay 0 and null.
         */
        int resultCode;
        Intent result;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            HorseListActivity_.intent(this).startForResult(200);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 200) {
                this.resultCode = resultCode;
                this.result = data;
            }
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Host host;

    @Before
    public void signIn() throws Exception {
        // Both singletons are cleared before the server starts, so horses or connections left by
        // an earlier test in the run cannot appear in the lists.
        HorsesSingletone.clear();
        ConnectionsSingletone.clear();
        server = new StubServer().start();
        server.account("u1", "t1", "Ann", "Lee");
        host = new Host();
        host.signIn(server, "u1");
        // What the preload saves from GET /Disciplines.
        SportHorseApp.getInstance().getDisciplinesRepository()
                .save(("[" + DRESSAGE + "]").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A horse on the server in the form the app writes it. */
    private JsonObject horse(String owner, String id, String name) {
        // The name and id are spliced into the JSON text as they are, so callers pass plain words
        // without quotes or backslashes.
        JsonObject horse = JsonParser.parseString("{\"name\":\"" + name + "\",\"externalId\":\"" + id
                + "\",\"gender\":\"MARE\",\"breed\":\"Arab\",\"age\":\"7\",\"discipline\":" + DRESSAGE
                + ",\"level\":{\"name\":\"Novice\",\"code\":\"N\"}}").getAsJsonObject();
        // The horse lands only in the owner's list on the server; the app sees it only after a
        // load through HorsesService or a screen.
        server.list("horses", owner).add(horse);
        return horse;
    }

    private Activity openList() {
        // The intent comes from the application context, and Android needs FLAG_ACTIVITY_NEW_TASK
        // to start an activity from a non-activity context.
        return host.start(HorseListActivity_.intent(app).get().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The horse list as the new session's first step opens it. */
    private Activity pick() {
        return host.start(new Intent(app, Picker.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listContainer);
    }

    private static void tap(Activity activity, int position) {
        // Clicks by position with a null view, so the list's item listener must work from the
        // position alone.
        list(activity).performItemClick(null, position, position);
    }

    private Activity openAddHorse() {
        Activity list = openList();
        // The add screen is reached through the list's options menu, the same way a user gets
        // there.
        shadowOf(list).clickMenuItem(R.id.action_add_horse);
        host.settle();
        assertTrue(host.top() instanceof AddHorseActivity_);
        return host.top();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addedHorseIsListedAsWritten() {
        Activity add = openAddHorse();
        type(add, R.id.editHorseName, "Bella");
        type(add, R.id.editHorseAge, "7");
        type(add, R.id.editHorseBreed, "Arab");
        ((Spinner) add.findViewById(R.id.spinnerGender)).setSelection(3);
        add.findViewById(R.id.buttonAddHorse).performClick();
        host.settle();

        List<JsonObject> stored = server.list("horses", "u1");
        assertEquals(1, stored.size());
        // The server copy must hold the gender as the enum name and the discipline as its code
        // from the repository.
        assertEquals("MARE", StubServer.str(stored.get(0), "gender"));
        assertEquals("DR", StubServer.str(stored.get(0), "discipline", "code"));
        Activity list = host.top();
        assertTrue(list instanceof HorseListActivity_);
        assertEquals(2, list(list).getAdapter().getCount()); // MY HORSES, Bella
        Horse listed = (Horse) list(list).getAdapter().getItem(1);
        assertEquals("Bella", listed.getName());
        assertEquals(HorseGender.MARE, listed.getGender());
        assertEquals("Dressage", listed.getDiscipline().getName());
        assertEquals("N", listed.getLevel().getCode());
    }

    @Test
    public void editedHorseIsSavedAndListed() {
        horse("u1", "h1", "Bella");
        HorsesService.getHorses(app); // as after sign-in
        host.settle();
        Activity list = openList();
        // Position 1, because position 0 of the list is the section header.
        tap(list, 1);
        host.settle();
        Activity edit = host.top();
        assertTrue(edit instanceof EditHorseActivity_);
        // The edit screen shows the gender in display form, "Mare", while the server holds MARE.
        assertEquals("Mare", ((android.widget.TextView) edit.findViewById(R.id.textViewGender)).getText().toString());
        // The edit menu item is clicked before the name is typed.
        shadowOf(edit).clickMenuItem(R.id.action_edit_horse);
        type(edit, R.id.editHorseName, "Bella Rose");
        edit.findViewById(R.id.buttonEditHorse).performClick();
        host.settle();

        JsonObject stored = server.list("horses", "u1").get(0);
        assertEquals("Bella Rose", StubServer.str(stored, "name"));
        // The externalId and level are checked to survive the edit, so the stored horse is still
        // h1 and is not a new entry.
        assertEquals("h1", StubServer.str(stored, "externalId"));
        assertEquals("N", StubServer.str(stored, "level", "code"));
        assertTrue(host.top() instanceof HorseListActivity_);
        assertEquals("Bella Rose", ((Horse) list(host.top()).getAdapter().getItem(1)).getName());
    }

    @Test
    public void pickedHorseGoesBackForTheSession() {
        horse("u1", "h1", "Bella");
        HorsesService.getHorses(app);
        host.settle();
        // Opens the list through Picker and taps the first horse, below the header.
        tap(pick(), 1);
        host.settle();

        Picker picker = (Picker) host.top();
        // The list must hand back RESULT_OK with the chosen Horse as a serializable extra under
        // the key "horse".
        assertEquals(Activity.RESULT_OK, picker.resultCode);
        assertEquals("h1", ((Horse) picker.result.getSerializableExtra("horse")).getExternalId());
    }

    @Test
    public void ownerHorsePickedThroughConnection() {
        server.account("o1", "t2", "Olga", "Orr");
        horse("o1", "h9", "Storm");
        // This makes u1 a rider for o1. u1 has no horses of its own here, so the picker lists the
        // connection instead.
        server.link("riderConnections", "horseOwner", "o1", "rider", "u1");

        Activity list = pick();
        assertEquals(2, list(list).getAdapter().getCount()); // CONNECTIONS, Olga Orr
        tap(list, 1);
        host.settle();
        Activity owner = host.top();
        assertTrue(owner instanceof OwnerHorseListActivity_);
        // The owner list has no header row, so Storm is at position 0.
        assertEquals("Storm", ((Horse) list(owner).getAdapter().getItem(0)).getName());
        tap(owner, 0);
        host.settle();

        Picker picker = (Picker) host.top();
        assertEquals(Activity.RESULT_OK, picker.resultCode);
        assertEquals("h9", ((Horse) picker.result.getSerializableExtra("horse")).getExternalId());
        // After the pick the owner-horse repository must return null from getAll, so o1's horses
        // are not still held when the list is next opened.
        assertNull(HorsesSingletone.getInstance().getOwnerHorsesRepository().getAll());
    }

    @Test
    public void ownerHorsesLoadedAsTheUserLeavesShowOnReturn() {
        server.account("o1", "t2", "Olga", "Orr");
        horse("o1", "h9", "Storm");
        // Built with ActivityController rather than Host, so the test can pause and resume the
        // same instance.
        ActivityController<OwnerHorseListActivity_> owner = Robolectric.buildActivity(
                OwnerHorseListActivity_.class, OwnerHorseListActivity_.intent(app).ownerID("o1").get()).setup();
        host.settle();
        HorsesSingletone.getInstance().notifyObservers(); // a reload finishes as the user leaves
        // The notice comes in before the pause. Storm must still be listed after resume, so a
        // change arriving while the screen is leaving is not lost.
        owner.pause();
        host.settle();
        owner.resume();
        host.settle();

        assertEquals("Storm", ((Horse) list(owner.get()).getAdapter().getItem(0)).getName());
    }

    @Test
    public void addWithoutNameOrNetworkSendsNothing() {
        Activity add = openAddHorse();
        type(add, R.id.editHorseAge, "7");
        type(add, R.id.editHorseBreed, "Arab");
        add.findViewById(R.id.buttonAddHorse).performClick();
        host.settle();
        // The empty name is flagged on its own field as "Required", and the later checks show
        // nothing was sent.
        assertEquals("Required", ((EditText) add.findViewById(R.id.editHorseName)).getError().toString());

        type(add, R.id.editHorseName, "Bella");
        // With no active network the second attempt, now with a name, must be refused by the
        // connectivity check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        add.findViewById(R.id.buttonAddHorse).performClick();
        host.settle();
        assertEquals("No internet connection available.", ShadowToast.getTextOfLatestToast());

        // Both refusals keep the add screen on top and leave the server's horses list empty.
        assertTrue(host.top() == add);
        assertTrue(server.list("horses", "u1").isEmpty());
    }
}
