/*
 * Signs a user in with email and password. signInClick checks the two fields, swaps the form for
 * the progress bar and hands off to signIn, which sends the request away from the UI thread. On
 * success, storeSignIn writes the reply to shared preferences and signedIn opens WelcomeActivity.
 * A failed status or an IOException goes to showError instead, which brings the form back.
 * storeSignIn is static and needs only a Context, so it can store a reply without this activity's
 * state.
 */
package com.belvavia.app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.belvavia.R;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.constants.Constants;
import com.belvavia.utils.constants.PreferencesConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.io.IOException;

/**
 * Sign-in with email and password. The server answers {"user":{...},"sessionToken":"..."}; the
 * sign-in is stored and the welcome screen, which finds it, preloads the data and opens the main
 * screen.
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends Activity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    @ViewById(R.id.email)
    EditText emailView;
    @ViewById(R.id.password)
    EditText passwordView;
    @ViewById(R.id.login_form)
    View loginFormView;
    @ViewById(R.id.progressBar)
    View progressBar;

    @Click(R.id.buttonSignIn)
    void signInClick() {
        // Errors from an earlier attempt are cleared first. Validation stops at the first empty
        // field, email before password, so at most one error shows.
        emailView.setError(null);
        passwordView.setError(null);
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailView.setError("This field is required");
            emailView.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordView.setError("This field is required");
            passwordView.requestFocus();
        } else {
            showProgress(true);
            signIn(email, password);
        }
    }

    /**
     * Runs in the background because execute() blocks on the network. Only a 2xx reply is stored.
     * Any other status takes its text from RegisterActivity.errorMessage, which prefers the
     * server's X-ClockitMessage header. storeSignIn must finish before signedIn so that
     * WelcomeActivity finds the stored sign-in.
     */
    @Background
    void signIn(String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);

        Request.Builder builder = new Request.Builder();
        ClockitPreferences.addOkHeaders(this, builder);
        builder.url(Constants.URL_SIGN_IN)
                .post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), body.toString()));
        try {
            Response response = new OkHttpClient().newCall(builder.build()).execute();
            if (response.isSuccessful()) {
                storeSignIn(this, response.body().string());
                signedIn();
            } else {
                showError(RegisterActivity.errorMessage(response));
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            showError("Couldn't contact server.");
        }
    }

    /**
     * Stores a sign-in reply ({"user":{...},"sessionToken":"..."}) where the rest of the app reads
     * it.
     */
    static void storeSignIn(Context context, String reply) {
        // A reply that is not an object, or lacks user, userId or sessionToken, throws before
        // commit(), so no partial sign-in is written.
        JsonObject signIn = new JsonParser().parse(reply).getAsJsonObject();
        JsonObject user = signIn.getAsJsonObject("user");
        // commit() writes synchronously, so all four keys are in place when signedIn runs.
        context.getSharedPreferences(PreferencesConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(PreferencesConstants.ACTIVE_USER, user.toString())
                .putString(PreferencesConstants.USER_ID, user.get("userId").getAsString())
                .putString(PreferencesConstants.SESSION_TOKEN, signIn.get("sessionToken").getAsString())
                .putBoolean(PreferencesConstants.LOGGED_IN, true)
                .commit();
    }

    @UiThread
    void signedIn() {
        startActivity(new Intent(this, WelcomeActivity.class));
        // Finishing removes the login screen, so Back from the welcome screen does not return to
        // it.
        finish();
    }

    @UiThread
    void showError(String message) {
        // Every failure ends here: the form returns and the message shows as the password field's
        // error, whatever field caused it.
        showProgress(false);
        passwordView.setError(message);
        passwordView.requestFocus();
    }

    /**
     * The form and the progress bar are opposites: true hides the form (GONE) and shows the bar,
     * false does the reverse. It touches views, so it must run on the UI thread, as both of its
     * callers do.
     */
    void showProgress(boolean show) {
        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
