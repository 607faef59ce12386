/*
 * Runs the app once as a console demo. It starts a StubServer with one login account and opens the
 * welcome screen. When both the email and password system properties are set, it can first
 * register through the registration form, then signs in through the login screen. After each
 * click, await settles the main looper until a new screen is on top, a toast appears or a field
 * shows an error. Each screen reached goes through show, which saves a numbered PNG and prints its
 * visible texts, and the finally block stops the server however the run ends.
 */
package com.belvavia.run;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.app.login.WelcomeActivity;
import com.belvavia.test.Host;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import server.AccountRoutes;
import server.StubServer;

/**
 * The start command (README, "Run the app"): the app under Robolectric against the replacement
 * server on loopback, which knows one account (demo@example.org / demo). Shows the welcome screen;
 * given -Demail and -Dpassword it signs in through the login screen and shows the main screen
 * (with -Dregister="First Last" it first registers that account through the registration screen).
 * Each screen shown is written to target/screens/ as a PNG and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Host host = new Host();
    /**
     * Counts saved screenshots so file names sort in the order the screens were shown, for example
     * 01-WelcomeActivity.png.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer().start();
        try {
            JsonObject demo = new JsonObject();
            demo.addProperty("userId", "demo");
            demo.addProperty("firstName", "Demo");
            demo.addProperty("lastName", "Rider");
            // The only account known before any registration; the demo object carries its user id
            // and name.
            AccountRoutes.addLogin(server, "demo@example.org", "demo", demo);
            System.out.println("Replacement server on " + server.host());

            String email = System.getProperty("email");
            String password = System.getProperty("password");
            String register = System.getProperty("register");

            Activity welcome = host.start(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
            show(welcome);
            // Without both credentials the run stops after the welcome screen, and register alone
            // does nothing.
            if (email == null || password == null) {
                return;
            }
            if (register != null) {
                ArrayList<View> found = new ArrayList<>();
                // The Register button is found by its text, and get(0) fails if no view has that
                // text.
                welcome.getWindow().getDecorView().findViewsWithText(found, "Register", View.FIND_VIEWS_WITH_TEXT);
                found.get(0).performClick();
                Activity form = await(welcome);
                // Splits at the first space only: "Ann Mary Lee" gives first name Ann and last
                // name "Mary Lee", and a single word leaves the last name empty.
                String[] name = register.split(" ", 2);
                type(form, R.id.firstName, name[0]);
                type(form, R.id.lastName, name.length > 1 ? name[1] : "");
                type(form, R.id.txtEmail, email);
                type(form, R.id.confirm_email, email);
                type(form, R.id.password, password);
                type(form, R.id.confirm_password, password);
                show(form);
                form.findViewById(R.id.register_user_button).performClick();
                // Whatever screen comes up after registering takes the welcome screen's place, and
                // the sign-in button is looked up on it next.
                welcome = await(form);
                if (welcome == null) {
                    // Refused (e.g. the email is taken): the form stays and says why.
                    show(form);
                    return;
                }
                show(welcome);
            }
            welcome.findViewById(R.id.buttonSignInEmail).performClick();
            Activity login = await(welcome);
            type(login, R.id.email, email);
            type(login, R.id.password, password);
            show(login);
            login.findViewById(R.id.buttonSignIn).performClick();
            // Null means no new screen came within the wait, which covers both a refused sign-in
            // and a server that took longer than the deadline.
            Activity next = await(login);
            if (next == null) {
                // Wrong email or password: the login screen stays and shows the error.
                next = login;
            }
            show(next);
        } finally {
            server.stop();
        }
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Settles until another screen is on top or the screen shows an error; null if none came. */
    private Activity await(Activity screen) throws InterruptedException {
        // A ten-second wall-clock deadline ends the loop even if the screen never changes.
        long end = System.currentTimeMillis() + 10000;
        // Only toasts shown after this point count, so one left from an earlier screen does not
        // end the wait.
        int toasts = ShadowToast.shownToastCount();
        do {
            host.settle();
            boolean toast = ShadowToast.shownToastCount() > toasts;
            if (toast) {
                System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
                toasts = ShadowToast.shownToastCount();
            }
            // The new-screen check comes before the toast check, so a toast shown while navigating
            // still returns the new screen; a top activity that is finishing does not count.
            if (host.top() != screen && host.top() != null && !host.top().isFinishing()) {
                return host.top();
            }
            if (toast) {
                return null;
            }
            if (hasError(screen.getWindow().getDecorView())) {
                return null;
            }
            // Sleeping between rounds gives other threads time to deliver replies before the next
            // settle.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static boolean hasError(View view) {
        // Searches the view tree depth first and stops at the first TextView with an error set.
        if (view instanceof TextView && ((TextView) view).getError() != null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasError(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Writes the screen to target/screens/ and prints its texts. */
    private void show(Activity screen) throws IOException {
        // Settling first lets pending layout finish, so the decor view has its size.
        host.settle();
        View root = screen.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, screen.getClass().getSimpleName()));
        // The bitmap takes the decor view's laid-out size, and drawing into it relies on the
        // NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not visible skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in parentheses, and a field with neither text nor hint
            // prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (text instanceof EditText && (text.getInputType() & 0x80) != 0 && text.getText().length() > 0) {
                shown = "********"; // a password field shows dots
            }
            if (shown.length() > 0) {
                // Editable fields are wrapped in brackets, and any error follows after an
                // exclamation mark.
                System.out.println("  " + (text instanceof EditText ? "[" + shown + "]" : shown)
                        + (text.getError() != null ? "  ! " + text.getError() : ""));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
