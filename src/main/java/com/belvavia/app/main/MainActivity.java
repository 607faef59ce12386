/*
 * Hub screen reached after sign-in. Each button opens one feature screen through that screen's
 * intent builder, and sign-out reverses the stored sign-in. Sign-out clears the data
 * PreloadService holds and removes the four keys LoginActivity.storeSignIn writes. It then logs
 * the Facebook SDK out and returns to WelcomeActivity, closing this screen.
 */
package com.belvavia.app.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belvavia.R;
import com.belvavia.app.activesession.ActiveSessionListActivity_;
import com.belvavia.app.horse.HorseListActivity_;
import com.belvavia.app.ice.IceContactsActivity_;
import com.belvavia.app.ice.request.IceRequestsActivity_;
import com.belvavia.app.locations.LocationListActivity_;
import com.belvavia.app.login.WelcomeActivity;
import com.belvavia.app.session.NewSessionStep1Activity_;
import com.belvavia.app.session.service.PreloadService;
import com.belvavia.app.sessionhistory.SessionHistoryListActivity_;
import com.belvavia.app.trainingprotocols.ProtocolListActivity_;
import com.belvavia.app.worktypes.WorktypesListActivity_;
import com.belvavia.utils.constants.PreferencesConstants;
import com.facebook.login.LoginManager;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * The main screen, shown after sign-in: opens the app's screens and signs out.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends Activity {

    @Click(R.id.buttonNewSession)
    void newSessionClick() {
        // Each handler starts its screen on top of this one without finishing it, so Back returns
        // here.
        NewSessionStep1Activity_.intent(this).start();
    }

    @Click(R.id.buttonHorses)
    void horsesClick() {
        HorseListActivity_.intent(this).start();
    }

    @Click(R.id.buttonWorktypes)
    void worktypesClick() {
        WorktypesListActivity_.intent(this).start();
    }

    @Click(R.id.buttonProtocols)
    void protocolsClick() {
        ProtocolListActivity_.intent(this).start();
    }

    @Click(R.id.buttonLocations)
    void locationsClick() {
        LocationListActivity_.intent(this).start();
    }

    @Click(R.id.buttonSessionHistory)
    void sessionHistoryClick() {
        SessionHistoryListActivity_.intent(this).start();
    }

    @Click(R.id.buttonIceContacts)
    void iceContactsClick() {
        IceContactsActivity_.intent(this).start();
    }

    @Click(R.id.buttonIceRequests)
    void iceRequestsClick() {
        IceRequestsActivity_.intent(this).start();
    }

    @Click(R.id.buttonActiveSessions)
    void activeSessionsClick() {
        ActiveSessionListActivity_.intent(this).start();
    }

    @Click(R.id.buttonSignOut)
    void signOutClick() {
        // The order is preloaded data, then the stored sign-in keys, then the Facebook login, then
        // the screen change.
        PreloadService.clearData(this);

        SharedPreferences.Editor editor = getSharedPreferences(PreferencesConstants.PREF_NAME, MODE_PRIVATE).edit();
        editor.remove(PreferencesConstants.LOGGED_IN);
        editor.remove(PreferencesConstants.ACTIVE_USER);
        editor.remove(PreferencesConstants.USER_ID);
        editor.remove(PreferencesConstants.SESSION_TOKEN);
        // commit() writes synchronously, so WelcomeActivity, which looks for a stored sign-in,
        // finds none when it starts.
        editor.commit();

        // Clears the Facebook SDK login as well, whether or not the user signed in with Facebook.
        LoginManager.getInstance().logOut();

        startActivity(new Intent(this, WelcomeActivity.class));
        // Finishing removes the hub, so Back from the welcome screen cannot reopen it signed out.
        finish();
    }
}
