/*
 * Drives sign-in, registration and sign-out from the welcome screen against a StubServer. It then
 * checks what the app kept: the active user, the session token and login flag in shared
 * preferences, the Facebook access token and the cached horses file. Accounts are created on the
 * server through AccountRoutes, either with email and password or linked to a Facebook id. The
 * Facebook SDK's current token and profile are set directly to stand for its login. Sign-in and
 * registration finish off the main thread, so the tests poll with awaitTop until the expected
 * screen is on top instead of relying on host.settle alone.
 */
package com.belvavia.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.belvavia.R;
import com.belvavia.app.horse.HorsesSingletone;
import com.belvavia.app.main.MainActivity_;
import com.belvavia.test.Host;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.PreferencesConstants;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.AccountRoutes;
import server.StubServer;

/** The start as the app joins it: welcome, sign-in by email and Facebook, registration, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        // Cleared so that horses kept from an earlier test cannot answer the getByID lookup at the
        // end of the first test.
        HorsesSingletone.clear();
    }

    @After
    public void stop() {
        server.stop();
        // The Facebook token and profile are process-wide static state; resetting them keeps one
        // test's login from carrying into the next.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    @Test
    public void emailSignInReachesMainScreenWithTheUsersHorses() {
        String id = account("ann@example.org", "secret", "Ann");
        JsonObject horse = new JsonObject();
        horse.addProperty("externalId", "h1");
        horse.addProperty("name", "Bella");
        horse.addProperty("gender", "MARE");
        // The horse sits in the server's horse list under this account's id; the last assertion
        // expects it in the repository once the main screen is up.
        server.list("horses", id).add(horse);

        signIn("ann@example.org", "secret");
        awaitTop(MainActivity_.class);

        assertEquals("Ann", PrefUtils.getActiveUser(app).getFirstName());
        // The stored session token must equal the one the server issued for this account id.
        assertEquals(server.tokens.get(id), prefs().getString(PreferencesConstants.SESSION_TOKEN, null));
        assertEquals("Bella", HorsesSingletone.getInstance().getHorsesRepository().getByID("h1").getName());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsErrorAndStays() {
        account("ann@example.org", "secret", "Ann");
        Activity login = signIn("ann@example.org", "wrong");
        EditText password = login.findViewById(R.id.password);
        // The error appears only after the server answers off the main thread, hence the poll
        // rather than settle.
        host.await(() -> password.getError() != null);
        assertEquals("Wrong email or password", password.getError().toString());

        EditText email = login.findViewById(R.id.email);
        // An emptied email is refused on the screen itself: the field shows an error, login stays
        // on top and LOGGED_IN remains false.
        email.setText("");
        login.findViewById(R.id.buttonSignIn).performClick();
        host.settle();
        assertNotNull(email.getError());
        assertSame(login, host.top());
        assertFalse(prefs().getBoolean(PreferencesConstants.LOGGED_IN, false));
    }

    @Test
    public void registeredAccountSignsIn() {
        Activity welcome = host.start(new Intent(app, WelcomeActivity.class));
        ArrayList<View> found = new ArrayList<>();
        // The Register control is found by its text inside the login container rather than by an
        // id.
        welcome.findViewById(R.id.layoutLoginContainer).findViewsWithText(found, "Register", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Activity register = awaitTop(RegisterActivity_.class);
        // Values follow fill's id order: first and last name, country, state, email twice,
        // password twice; pw1 and pw2 differ to trigger the mismatch toast.
        String[] form = {"Dee", "Fox", "Ireland", "Cork", "dee@example.org", "dee@example.org", "pw1", "pw2"};
        fill(register, form);
        register.findViewById(R.id.register_user_button).performClick();
        host.settle();
        assertEquals("The passwords don't match.", ShadowToast.getTextOfLatestToast());

        // With the confirmation now matching, the same form is submitted again; success must
        // return to the original welcome instance.
        form[7] = "pw1";
        fill(register, form);
        register.findViewById(R.id.register_user_button).performClick();
        assertSame(welcome, awaitTop(WelcomeActivity.class));

        signIn("dee@example.org", "pw1");
        awaitTop(MainActivity_.class);
        // Cork went into the state field, so the stored user is expected to carry what was
        // registered.
        assertEquals("Cork", PrefUtils.getActiveUser(app).getState());
    }

    @Test
    public void facebookSignInOfKnownAccount() {
        // No password; the account is tied to Facebook id fb-1 on the next line.
        String id = account("bo@example.org", null, "Bo");
        AccountRoutes.addFacebook(server, "fb-1", id, true);
        // Setting the current token stands in for the SDK's login, so the login button finds a
        // token for fb-1.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-1", "f1"));

        host.start(new Intent(app, WelcomeActivity.class)).findViewById(R.id.login_button).performClick();
        awaitTop(MainActivity_.class);
        assertEquals(id, PrefUtils.getUserID(app));
    }

    @Test
    public void facebookSignInWithoutAccountRegistersThenSignsIn() {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-2", "f2"));
        // No account is linked to fb-2, so the profile's names are expected to prefill
        // registration, with the password field hidden.
        Profile.setCurrentProfile(new Profile("Cy", "Dahl"));

        host.start(new Intent(app, WelcomeActivity.class)).findViewById(R.id.login_button).performClick();
        Activity register = awaitTop(RegisterActivity_.class);
        assertEquals("Cy", ((EditText) register.findViewById(R.id.firstName)).getText().toString());
        assertEquals(View.GONE, register.findViewById(R.id.password).getVisibility());
        // Six values fill fields up to the confirmation email, leaving the hidden password fields
        // untouched; the state is left empty.
        fill(register, new String[]{"Cy", "Dahl", "Norway", "", "cy@example.org", "cy@example.org"});
        register.findViewById(R.id.register_user_button).performClick();

        awaitTop(MainActivity_.class);
        assertEquals("Dahl", PrefUtils.getActiveUser(app).getLastName());
    }

    @Test
    public void signOutForgetsTheSignInAndReturnsToWelcome() {
        account("ann@example.org", "secret", "Ann");
        // A Facebook token is set as well, so sign-out can be seen to clear it along with the
        // email session.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-3", "f3"));
        signIn("ann@example.org", "secret");
        Activity main = awaitTop(MainActivity_.class);
        // horses.json exists after sign-in; its absence at the end shows that sign-out removes the
        // cached data.
        assertTrue(app.getFileStreamPath("horses.json").exists());

        main.findViewById(R.id.buttonSignOut).performClick();
        host.settle();

        assertTrue(host.top() instanceof WelcomeActivity);
        assertFalse(prefs().getBoolean(PreferencesConstants.LOGGED_IN, false));
        assertNull(PrefUtils.getUserID(app));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(app.getFileStreamPath("horses.json").exists());
    }

    private String account(String email, String password, String firstName) {
        JsonObject user = new JsonObject();
        // The user id is built from the first name, so Ann gets id-Ann; two accounts with the same
        // first name would share an id.
        user.addProperty("userId", "id-" + firstName);
        user.addProperty("firstName", firstName);
        user.addProperty("lastName", "Lee");
        // The id is read back from the object addLogin returns rather than taken from the local
        // copy.
        return AccountRoutes.addLogin(server, email, password, user).get("userId").getAsString();
    }

    /** From the welcome screen through the login screen; returns the login screen. */
    private Activity signIn(String email, String password) {
        // Reuses the welcome screen when one is already on top, as after registration, rather than
        // starting another.
        Activity welcome = host.top() instanceof WelcomeActivity ? host.top() : host.start(new Intent(app, WelcomeActivity.class));
        welcome.findViewById(R.id.buttonSignInEmail).performClick();
        Activity login = awaitTop(LoginActivity_.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.buttonSignIn).performClick();
        // Returns without waiting for the outcome; callers poll for the screen they expect.
        return login;
    }

    private static void fill(Activity register, String[] values) {
        int[] ids = {R.id.firstName, R.id.lastName, R.id.country, R.id.state, R.id.txtEmail, R.id.confirm_email,
                R.id.password, R.id.confirm_password};
        // Fills as many fields as values are given, in the order of ids; more than eight values
        // would overrun the id array.
        for (int i = 0; i < values.length; i++) {
            ((EditText) register.findViewById(ids[i])).setText(values[i]);
        }
    }

    private SharedPreferences prefs() {
        // The same preferences file the app writes, read directly to check its flags and token.
        return app.getSharedPreferences(PreferencesConstants.PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Sign-in and registration run on background threads the Host doesn't wait for. */
    private Activity awaitTop(Class<? extends Activity> screen) {
        return host.await(() -> screen.isInstance(host.top()));
    }
}
