/*
 * Shows one owner's horses in a list inside a retained fragment, which reads its data from the
 * shared owner-horse repository in HorsesSingletone. On resume the fragment starts a HorsesService
 * fetch only when that repository is still null, then registers as an observer. notifyChange
 * rebuilds the adapter from the repository, notifyError hides progress and shows a toast, and a
 * swipe fetches again. Tapping a horse opens its editor, or returns the horse to the caller when
 * the activity was started for a result. Finishing the activity clears the repository, so the next
 * opening loads fresh data.
 */
package com.belvavia.app.horse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.model.horse.Horse;
import com.belvavia.observer.IObserver;
import com.belvavia.utils.swiperefresh.ISwipeCallback;
import com.belvavia.utils.swiperefresh.SwipeHandler;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;

@EActivity()
public class OwnerHorseListActivity extends FragmentActivity {

	@Extra String ownerID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_holder);
		// Only on first creation; after recreation the fragment manager restores the retained
		// fragment itself, and adding here again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container,
							OwnerHorseListFragment.newInstance(ownerID))
					.commit();
		}
	}

	@Override
	public void finish() {
		// Nulling the repository is what makes the next onResume see getAll() == null and start a
		// new fetch.
		HorsesSingletone.getInstance().getOwnerHorsesRepository().set(null);
		super.finish();
	}

	@EFragment()
	public static class OwnerHorseListFragment extends Fragment implements
			IObserver, ISwipeCallback {

		private String ownerID;

		/**
		 * Instantiates the annotation-backed subclass so item clicks and UI-thread posting are
		 * wired; the owner id travels in the arguments under "ownerID" and so survives recreation.
		 */
		public static OwnerHorseListFragment newInstance(String oid) {
			OwnerHorseListActivity_.OwnerHorseListFragment_ f = new OwnerHorseListActivity_.OwnerHorseListFragment_();
			Bundle b = new Bundle();
			b.putString("ownerID", oid);
			f.setArguments(b);
			return f;
		}

		private SwipeHandler swipeHandler;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ownerID = getArguments().getString("ownerID");
			setRetainInstance(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			return inflater.inflate(
					R.layout.fragment_owner_horses_list, container,
					false);
		}

		@Override
		public void onResume() {
			super.onResume();
			// A new handler on each resume because onPause drops it; the observer callbacks rely
			// on it being set while registered.
			swipeHandler = new SwipeHandler(this, this);
			// Null means nothing has been loaded yet; an empty list counts as loaded and triggers
			// no fetch.
			if (HorsesSingletone.getInstance().getOwnerHorsesRepository()
					.getAll() == null) {
				swipeHandler.showProgress(true);
				HorsesService.getOwnerHorses(getActivity(), ownerID);
			}
			HorsesSingletone.getInstance().addObserver(this);
			// Built even while a fetch is running, so the adapter may get a null list until
			// notifyChange replaces it.
			OwnerHorseAdapter adapterHorses = new OwnerHorseAdapter(
					getActivity(), HorsesSingletone.getInstance()
							.getOwnerHorsesRepository().getAll());
			swipeHandler.getListContainer().setAdapter(adapterHorses);
		}

		@Override
		public void onPause() {
			super.onPause();
			swipeHandler = null;
			HorsesSingletone.getInstance().removeObserver(this);
		}

		@ItemClick(R.id.listContainer)
		void listHorsesClick(Horse horse) {
			// getCallingActivity is null unless the activity was started with
			// startActivityForResult, so a plain launch opens the editor and a result launch hands
			// back the tapped horse.
			if (getActivity() == null || getActivity().getCallingActivity() == null) {
				EditHorseActivity_.intent(getActivity())
						.horseID(horse.getExternalId())
						.isConnectionHorse(true).start();
			} else {
				Intent i = new Intent();
				i.putExtra("horse", horse);
				getActivity().setResult(RESULT_OK, i);
				getActivity().finish();
			}
		}

		@UiThread
		void showError(String error) {
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
		}

		@Override
		public void notifyChange() {
			setAdapter();
		}

		@UiThread
		void setAdapter() {
			// onPause clears swipeHandler; onResume then rebuilds the adapter from the repository.
			if (swipeHandler == null)
				return;
			OwnerHorseAdapter adapterHorses = new OwnerHorseAdapter(
					getActivity(), HorsesSingletone.getInstance()
							.getOwnerHorsesRepository().getAll());
			swipeHandler.getListContainer().setAdapter(adapterHorses);
			swipeHandler.showProgress(false);
		}

		@Override
		public void notifyError(com.belvavia.observer.Error error) {
			// Only called while registered, between onResume and onPause, so swipeHandler is set
			// here.
			swipeHandler.showProgress(false);
			showError(error.getMessage());
		}

		@Override
		public void swipePerformed() {
			// Fetches again even when a list is cached; the result arrives through notifyChange.
			HorsesService.getOwnerHorses(getActivity(), ownerID);
		}
	}
}
