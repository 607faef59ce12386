package com.belvavia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.EditText;

import com.belvavia.app.ice.request.IceRequestsService;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.session.ActiveSession;

public class ICEUtils {

	/**
	 * Asks the rider to confirm an ICE request, with an optional message, then sends it with the
	 * horse, the position and the active session. The result comes back as FILTER_ICE_NOTIFICATION.
	 */
	public static void showICEConfirmationDialog(final Activity activity, final Horse horse, final Location location, final ActiveSession activeSession) {
		final EditText message = new EditText(activity);
		message.setHint("Message");
		new AlertDialog.Builder(activity)
				.setTitle("Send an ICE request?")
				.setView(message)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IceRequestsService.send(activity, message.getText().toString(), horse, location, activeSession);
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
