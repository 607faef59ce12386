/*
 * Shows a single fragment that validates a typed name, asks LocationsService to add a Location
 * with that name, and swaps the form for a progress bar. While attached, the fragment observes
 * LocationsSingletone. An error restores the form and shows a toast, and a change notification
 * finishes the activity.
 */
package com.belvavia.app.locations;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.model.session.Location;
import com.belvavia.observer.IObserver;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Hosts a form for adding a location; the activity closes once the location is posted.
 */
@EActivity
public class LocationsDetailActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_holder);

		// Only on first creation; after recreation the FragmentManager restores the earlier
		// fragment, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			LocationDetailFragment fragment = LocationDetailFragment.newInstance();
			getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@EFragment(R.layout.fragment_location_detail)
	@OptionsMenu(R.menu.locations_detail)
	public static class LocationDetailFragment extends Fragment implements IObserver {
		@ViewById TextView editTextName;
		@ViewById View progressBar;
		@ViewById Button buttonSave;

		public static LocationDetailFragment newInstance() {
			// Creates the LocationDetailFragment_ subclass from LocationsDetailActivity_ and gives
			// it an empty arguments bundle.
			LocationsDetailActivity_.LocationDetailFragment_ fragment = new LocationsDetailActivity_.LocationDetailFragment_();
			fragment.setArguments(new Bundle());
			return fragment;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Registration here and removal in onDetach limit the callbacks to the time the
			// fragment has an activity.
			LocationsSingletone.getInstance().addObserver(this);
		}

		@Override
		public void onDetach() {
			super.onDetach();
			LocationsSingletone.getInstance().removeObserver(this);
		}

		@Click(R.id.buttonSave)
		void saveClicked() {
			// Whitespace-only names are rejected, but an accepted name is saved untrimmed, so "
			// Barn " keeps its spaces.
			if (editTextName.getText().toString().trim().equals("")) {
				editTextName.setError("Location name cannot be empty");
				editTextName.requestFocus();
				return;
			}

			Location location = new Location();
			location.setName(editTextName.getText().toString());
			LocationsService.add(getActivity(), location);
			// The form stays hidden until notifyError brings it back or notifyChange closes the
			// activity.
			showProgress(true);
		}

		@UiThread
		void showProgress(boolean show) {
			// The bar and the form are shown oppositely: true shows only the progress bar, and
			// false shows only the name field and the Save button.
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
			editTextName.setVisibility(show ? View.GONE : View.VISIBLE);
			buttonSave.setVisibility(show ? View.GONE : View.VISIBLE);
		}

		@Override
		public void notifyError(com.belvavia.observer.Error error) {
			showError(error);
			showProgress(false);
		}

		@Override
		public void notifyChange() {
			// LocationsService notifies once the posted location is back in the refetched list.
			onLocationPosted();
		}

		@UiThread
		void showError(com.belvavia.observer.Error error) {
			Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
		}

		@UiThread
		void onLocationPosted() {
			getActivity().finish();
		}
	}
}
