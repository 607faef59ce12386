/*
 * Searches users for queryString, lists them, and after a confirm dialog sends an ICE offer to the
 * chosen user. The activity observes IceContactsSingletone only between onResume and onPause. A
 * search starts on resume only when no results are cached, and the progress bar shows until a
 * notification arrives. A plain change notification rebuilds the list from the singleton, while an
 * action notification ends the screen. finish clears the cached results, so the next visit
 * searches again. View work goes through @UiThread methods because notifications may arrive off
 * the main thread.
 */
package com.belvavia.app.ice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.model.User;
import com.belvavia.observer.IActionObserver;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_connect_user)
public class RequestICEConnectionActivity extends Activity implements
		IActionObserver {

	private String TAG = RequestICEConnectionActivity.class.getSimpleName();
	@Extra
	String queryString;
	@ViewById
	ListView listViewConnect;
	@ViewById
	View progressBar;

	public RequestICEConnectionActivity(){
	}

	@Override
	protected void onPause() {
		super.onPause();
		IceContactsSingletone.getInstance().removeObserver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// No cached results means a search is pending, so the list is hidden behind the progress
		// bar.
		showProgress(IceContactsSingletone.getInstance().getQueryUsers() == null);
		if (IceContactsSingletone.getInstance().getQueryUsers() == null)
			IceContactsService.search(this, queryString);
		// The adapter is set on every resume, using whatever results are cached, even null.
		listViewConnect.setAdapter(new ICEQueryListAdapter(this,
				IceContactsSingletone.getInstance().getQueryUsers()));
		IceContactsSingletone.getInstance().addObserver(this);
	}

	@Override
	public void finish() {
		// Clearing the cached results before finishing makes the next opening of this screen start
		// a new search.
		IceContactsSingletone.getInstance().setQueryUsers(null);
		super.finish();
	}

	@UiThread
	void showProgress(boolean show) {
		if (show) {
			listViewConnect.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			listViewConnect.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	@ItemClick(R.id.listViewConnect)
	public void connectionPicked(User user) {
		showConnectDialog(user);
	}

	private void showConnectDialog(final User userToConnect) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				RequestICEConnectionActivity.this);
		dialogBuilder
				.setMessage(
						"Send ICE request to "
								+ userToConnect.getFirstName() + " " + userToConnect.getLastName())
				.setCancelable(true).setNegativeButton("No", null);
		dialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Progress stays visible until the service's offer outcome arrives through
						// notifyChange(action) or notifyError.
						showProgress(true);
						IceContactsService.offer(RequestICEConnectionActivity.this, userToConnect);
					}
				});

		dialogBuilder.create().show();
	}

	@Override
	public void notifyError(com.belvavia.observer.Error error) {
		showProgress(false);
		showErrorMessage(error.getMessage());
	}

	@UiThread
	void showErrorMessage(String msg) {
		Toast.makeText(RequestICEConnectionActivity.this, msg, Toast.LENGTH_LONG)
					.show();
	}

	@Override
	public void notifyChange() {
		showProgress(false);
		setAdapter();
	}

	@UiThread
	void setAdapter(){
		listViewConnect.setAdapter(new ICEQueryListAdapter(this,
				IceContactsSingletone.getInstance().getQueryUsers()));
	}

	@Override
	public void notifyChange(String action) {
		showProgress(false);
		handleAction(action);
		finish();
	}

	@UiThread
	void handleAction(String action){
		// Only a successful offer shows a toast; other actions finish silently.
		if (action.equals(IceContactsService.ACTION_OFFER_CONNECTION))
			Toast.makeText(this, "ICE request sent", Toast.LENGTH_LONG).show();
	}
}
