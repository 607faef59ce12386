package com.belvavia.utils.swiperefresh;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.belvavia.R;

/**
 * Receives error from swipe refresh handler and shows an error to
 * the user with an alert box that will lead them to the settings page.
 * Captures clicks on the view and changes the visibility
 */
public class NoConnectionHandler {

    private View layoutInternetConnection;
    private Context context;

    /**
     * root must contain layoutInternetConnection, buttonCloseNotif and buttonSettings; a missing
     * button makes setOnClickListener throw a NullPointerException.
     */
    public NoConnectionHandler(View root, Context context) {
        this.context = context;
        layoutInternetConnection = root.findViewById(R.id.layoutInternetConnection);

        Button closeButton = (Button) root.findViewById(R.id.buttonCloseNotif);
        Button settingsButton = (Button) root.findViewById(R.id.buttonSettings);


        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the device's general settings screen, not a network-specific page.
                NoConnectionHandler.this.context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing only hides the banner; the next connectionError(true) shows it again.
                layoutInternetConnection.setVisibility(View.GONE);
            }
        });
    }

    /**
     * true shows the no-connection banner, false hides it.
     */
    public void connectionError(boolean b) {
        if(b)
            layoutInternetConnection.setVisibility(View.VISIBLE);
        else
            layoutInternetConnection.setVisibility(View.GONE);
    }
}
