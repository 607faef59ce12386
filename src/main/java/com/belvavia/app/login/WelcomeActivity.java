/*
 * Shows the entry screen and sends the user on to the main screen, an email login or a
 * registration form. If a logged-in flag is stored, it preloads data, opens the main screen and
 * finishes. A successful Facebook login keeps the token, shows progress and passes the token to
 * FacebookService.login. The outcome comes back as an ACTION_FACEBOOK_LOGIN broadcast whose code
 * picks the next step, and the receiver handling it is registered only between onResume and
 * onPause. onActivityResult forwards to the callback manager so the Facebook result reaches the
 * registered callback.
 */
package com.belvavia.app.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.horse.HorsesService;
import com.belvavia.app.locations.LocationsService;
import com.belvavia.app.main.MainActivity_;
import com.belvavia.app.session.service.PreloadService;
import com.belvavia.app.worktypes.WorktypeService;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.net.HttpURLConnection;

public class WelcomeActivity extends Activity {
    protected static final String TAG = "WelcomeActivity";
    /**
     * Token from the last successful Facebook login, kept for the registration form opened by the
     * receiver; null until then.
     */
    protected String accessToken;
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    private View progressBar;
    private View layoutLoginContainer;
    private Button buttonEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set. When the flag is true it starts the main screen and
        // finishes, but the rest of onCreate still runs on the finishing activity.
        checkLoggedIn();

        FacebookSdk.sdkInitialize(getApplicationContext());

        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        setContentView(R.layout.activity_welcome);

        // Must exist before registerCallback below and before any onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create();

        progressBar = findViewById(R.id.progressBar);
        layoutLoginContainer = findViewById(R.id.layoutLoginContainer);
        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions("public_profile", "email");
        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            private ProfileTracker profileTracker;

            @Override
            public void onSuccess(LoginResult loginResult) {

                AccessToken accessToken = loginResult.getAccessToken();
                WelcomeActivity.this.accessToken = accessToken.getToken();

                showProgress(true);

                // The result comes back later through the broadcast handled by receiver, and
                // progress stays visible until then.
                FacebookService.login(WelcomeActivity.this, accessToken.getToken());

                Log.d(TAG, accessToken.getUserId());

            }

            @Override
            public void onCancel() {
                Log.d(TAG, "cancelCalled");

            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, e.getMessage(), e.getCause());
            }
        });

        buttonEmail = (Button) findViewById(R.id.buttonSignInEmail);
        buttonEmail.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity_.intent(WelcomeActivity.this).start();
                // Removes this screen, so going back from the email login does not return here.
                finish();
            }
        });

    }

    private void registerFacebookReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FACEBOOK_LOGIN");

        // The permission is signature-level, so only this app, i.e. FacebookService, can deliver it.
        registerReceiver(receiver, filter, com.belvavia.Manifest.permission.C2D_MESSAGE, null);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_FACEBOOK_LOGIN".equals(intent.getAction())) {
                // A broadcast with no code defaults to HTTP_OK and is treated as a login.
                int code = intent.getIntExtra("code", HttpURLConnection.HTTP_OK);
                switch (code) {
                    case HttpURLConnection.HTTP_OK:
                        // Leaves this screen only if the stored flag is now true; otherwise
                        // nothing changes and the progress view stays visible.
                        checkLoggedIn();
                        break;

                    case HttpURLConnection.HTTP_NOT_FOUND:
                        // On 404 the registration form opens in Facebook mode, prefilled from the
                        // current Facebook profile and the token saved in onSuccess.
                        Profile profile = Profile.getCurrentProfile();

                        RegisterActivity_.intent(WelcomeActivity.this).isFacebookLogin(true).
                                firstName(profile.getFirstName()).
                                lastName(profile.getLastName()).
                                accessToken(WelcomeActivity.this.accessToken).
                                start();

                        showProgress(false);

                        break;

                    case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                        Toast.makeText(WelcomeActivity.this, "Account not activated. If activation email has been sent to you, please activate your account.", Toast.LENGTH_LONG).show();
                        showProgress(false);
                        // After a 406 the Facebook session is logged out as well as reported.
                        LoginManager.getInstance().logOut();
                        break;
                    default:
                        showProgress(false);
                        // Any other code shows the text the broadcast carries under "message".
                        Toast.makeText(WelcomeActivity.this, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
                        break;
                }


            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerFacebookReceiver();
    }

    @Override
    protected void onPause() {
        // Matches the registration made in each onResume.
        unregisterReceiver(receiver);
        super.onPause();
    }

    private void checkLoggedIn() {
        SharedPreferences sharedPrefs = getSharedPreferences("ClockitPreferences", MODE_PRIVATE);

        // A missing key reads as false, so a fresh install stays on this screen.
        if (sharedPrefs.getBoolean("com.clockit.eq.loggedIn", false) == true) {
            preloadData();
            MainActivity_.intent(this).start();
            finish();
        }
    }

    /**
     * Public with a single View parameter, the signature an XML onClick attribute requires.
     */
    public void btnRegisterClick(View view) {
        RegisterActivity_.intent(this).start();
    }

    private void preloadData() {
        // Starts the preload and three fetches before MainActivity_ is launched.
        PreloadService.startPreload(this);
        HorsesService.getHorses(this);
        LocationsService.get(this);
        WorktypeService.get(this);
    }

    private void showProgress(final boolean show) {
        if (show == true) {
            // INVISIBLE keeps the container's space so the layout does not shift, while the
            // progress bar is hidden with GONE.
            layoutLoginContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            layoutLoginContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding, the login button's callback never receives the result of the
        // Facebook login screen.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
