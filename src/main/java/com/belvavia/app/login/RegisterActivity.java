/*
 * Creates a new account from a form, using either a password or, when the starting intent sets
 * isFacebookLogin, the Facebook accessToken in its place. registerUserClick validates the form and
 * then takes one of two paths. The password path runs UserRegisterTask, which calls register in
 * the background and closes the screen on success. The Facebook path runs faceboookRegister in the
 * background; on success it asks FacebookService to sign in and waits for the
 * ACTION_FACEBOOK_LOGIN broadcast in loginReciver. Both paths share register for the request and
 * errorMessage for server errors, and showProgress switches between the form and the status view.
 */
package com.belvavia.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.constants.Constants;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Registers a new account. After a Facebook sign-in that found no account (isFacebookLogin), the
 * account is registered with the Facebook token instead of a password, then signed in through
 * FacebookService.
 */
@EActivity
public class RegisterActivity extends Activity {
    private static final String TAG = RegisterActivity.class.getSimpleName();

    @ViewById(R.id.firstName)
    EditText firstNameView;
    @ViewById(R.id.lastName)
    EditText lastNameView;
    @ViewById(R.id.country)
    EditText countryView;
    @ViewById(R.id.state)
    EditText stateView;
    @ViewById(R.id.txtEmail)
    EditText emailView;
    @ViewById(R.id.confirm_email)
    EditText emailRepeatView;
    @ViewById(R.id.password)
    EditText passwordView;
    @ViewById(R.id.confirm_password)
    EditText passwordRepeatView;
    @ViewById(R.id.register_form)
    View registerFormView;
    @ViewById(R.id.register_status)
    View registerStatusView;
    @ViewById(R.id.register_user_button)
    Button btRegisterUser;
    @ViewById(R.id.cancel_button)
    Button btCancel;

    /**
     * Extras from the starting intent. accessToken, firstName and lastName are read only when
     * isFacebookLogin is true.
     */
    @Extra
    boolean isFacebookLogin;
    @Extra
    String accessToken;
    @Extra
    String firstName;
    @Extra
    String lastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set here because @EActivity names none. init runs once the views are
        // bound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
    }

    @AfterViews
    void init() {
        // The names from the extras are prefilled but stay editable. The hidden password fields
        // are skipped by validation in this mode.
        if (isFacebookLogin) {
            firstNameView.setText(firstName);
            lastNameView.setText(lastName);
            // The Facebook token stands in for the password.
            passwordView.setVisibility(View.GONE);
            passwordRepeatView.setVisibility(View.GONE);
        }
    }

    @Click(R.id.register_user_button)
    void registerUserClick(View view) {
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();

        if (TextUtils.isEmpty(firstNameView.getText()) || TextUtils.isEmpty(lastNameView.getText())
                || TextUtils.isEmpty(email) || (!isFacebookLogin && TextUtils.isEmpty(password))) {
            showError("Please fill in your name, email and password.");
        } else if (!email.equals(emailRepeatView.getText().toString())) {
            showError("The emails don't match.");
        } else if (!isFacebookLogin && !password.equals(passwordRepeatView.getText().toString())) {
            showError("The passwords don't match.");
        } else {
            // The form is hidden before either path starts. Each failure path goes through
            // showError, which shows the form again.
            showProgress(true);
            if (isFacebookLogin) {
                faceboookRegister();
            } else {
                new UserRegisterTask().execute();
            }
        }
    }

    @Click(R.id.cancel_button)
    void cancelClick(View view) {
        finish();
    }

    /**
     * Fires when FacebookService reports the sign-in that follows a Facebook registration.
     */
    @Receiver(actions = "ACTION_FACEBOOK_LOGIN", registerAt = Receiver.RegisterAt.OnResumeOnPause)
    void loginReciver(Intent intent) {
        // The broadcast carries an int code and a message. Any code other than 200, including a
        // missing code (read as 0), is shown as an error and restores the form.
        if (intent.getIntExtra("code", 0) == HttpURLConnection.HTTP_OK) {
            finishFacebookLogin();
        } else {
            showError(intent.getStringExtra("message"));
        }
    }

    @UiThread
    void showFacebookRegisterSucess() {
        // Posted to the UI thread because faceboookRegister calls it from the background.
        Toast.makeText(this, "Registered. Signing in...", Toast.LENGTH_SHORT).show();
    }

    @UiThread
    void showError(String errorMessage) {
        // Runs on the UI thread, so both the background path and UserRegisterTask can call it.
        showProgress(false);
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Signed in: the welcome screen finds the sign-in, preloads the data and opens the main screen.
     */
    @UiThread
    void finishFacebookLogin() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // If a WelcomeActivity is already in the task, the screens above it are closed instead of
        // a second copy being stacked on them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Background
    void faceboookRegister() {
        try {
            Response response = register();
            if (response.isSuccessful()) {
                showFacebookRegisterSucess();
                FacebookService.login(this, accessToken);
            } else {
                showError(errorMessage(response));
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            showError("Couldn't contact server.");
        }
    }

    /**
     * POSTs the form as {"firstName","lastName","country","state","email"} plus "password" or,
     * after a Facebook sign-in, "accessToken".
     */
    private Response register() throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("firstName", firstNameView.getText().toString());
        body.addProperty("lastName", lastNameView.getText().toString());
        body.addProperty("country", countryView.getText().toString());
        body.addProperty("state", stateView.getText().toString());
        body.addProperty("email", emailView.getText().toString());
        // Exactly one credential field is sent, matching the mode.
        if (isFacebookLogin) {
            body.addProperty("accessToken", accessToken);
        } else {
            body.addProperty("password", passwordView.getText().toString());
        }

        Request.Builder builder = new Request.Builder();
        ClockitPreferences.addOkHeaders(this, builder);
        builder.url(Constants.API_V1_ROUTE + "/users")
                .post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), body.toString()));
        // Blocks until the reply arrives, so callers run it off the UI thread. An unsuccessful
        // status is returned, not thrown; only network failures raise IOException.
        return new OkHttpClient().newCall(builder.build()).execute();
    }

    /**
     * Shared with LoginActivity. The server's X-ClockitMessage header wins; without it, the HTTP
     * reason phrase from the status line is used.
     */
    static String errorMessage(Response response) {
        String message = response.header("X-ClockitMessage");
        return message != null ? message : response.message();
    }

    private void showProgress(boolean show) {
        // Toggles the form and the status view as opposites; both callers run on the UI thread.
        registerFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        registerStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Registration with a password; on success the user signs in from the welcome screen.
     */
    private class UserRegisterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                Response response = register();
                // Returns null for success and the message otherwise, so onPostExecute needs only
                // a null check.
                return response.isSuccessful() ? null : errorMessage(response);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                return "Couldn't contact server.";
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // Registration alone stores no sign-in, so the screen just closes after the toast.
            if (error == null) {
                Toast.makeText(RegisterActivity.this, "Registered. You can sign in now.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                showError(error);
            }
        }
    }
}
