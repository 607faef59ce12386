/*
 * Subclasses OwnerHorseListActivity and its fragment to carry out what their AndroidAnnotations
 * annotations declare. It reads the "ownerID" extra into the activity field, offers an intent
 * builder that sets that extra, binds item clicks on R.id.listContainer to listHorsesClick, and
 * posts showError and setAdapter to the UI thread. Around onCreate, each class swaps in its own
 * OnViewChangedNotifier, so listeners registered during setup attach to it. The notifier then
 * fires once views exist: after setContentView for the activity, after onViewCreated for the
 * fragment.
 */
package com.belvavia.app.horse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belvavia.R;
import com.belvavia.model.horse.Horse;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OwnerHorseListActivity_ extends
		OwnerHorseListActivity implements HasViews {

	/**
	 * Extra key read by injectExtras_ and written by IntentBuilder_.ownerID.
	 */
	public static final String OWNER_ID_EXTRA = "ownerID";
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The swap scopes registrations: anything registering during init_ and super.onCreate goes
		// to this instance's notifier, and the previous notifier is put back afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		// Extras are injected before super.onCreate so ownerID is already set when the parent
		// passes it to newInstance.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		injectExtras_();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each setContentView variant notifies after the views exist, so listeners look them up
		// only once they are in place.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static OwnerHorseListActivity_.IntentBuilder_ intent(
			Context context) {
		return new OwnerHorseListActivity_.IntentBuilder_(context);
	}

	public static OwnerHorseListActivity_.IntentBuilder_ intent(
			Fragment fragment) {
		return new OwnerHorseListActivity_.IntentBuilder_(fragment);
	}

	public static OwnerHorseListActivity_.IntentBuilder_ intent(
			android.support.v4.app.Fragment supportFragment) {
		return new OwnerHorseListActivity_.IntentBuilder_(supportFragment);
	}

	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		// Leaves ownerID untouched when there are no extras or the key is absent, so a bare launch
		// keeps it null.
		if (extras_ != null) {
			if (extras_.containsKey(OWNER_ID_EXTRA)) {
				ownerID = (java.lang.String) extras_
						.getString(OWNER_ID_EXTRA);
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		// A replacing intent is read again, so ownerID follows the latest intent.
		injectExtras_();
	}

	public static class IntentBuilder_ extends
			ActivityIntentBuilder<OwnerHorseListActivity_.IntentBuilder_> {

		private Fragment fragment_;

		private android.support.v4.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, OwnerHorseListActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(),
					OwnerHorseListActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(android.support.v4.app.Fragment fragment) {
			super(fragment.getActivity(),
					OwnerHorseListActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Chooses the launcher in order: support fragment, then platform fragment, then
			// context. Launching through a fragment routes the result to that fragment's
			// onActivityResult. A context that is not an Activity cannot receive results, so it
			// falls back to startActivity and the request code is dropped.
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else if (fragment_ != null) {
				fragment_.startActivityForResult(intent, requestCode,
						lastOptions);
			} else {
				if (context instanceof Activity) {
					ActivityCompat.startActivityForResult(
							(Activity) context, intent, requestCode,
							lastOptions);
				} else {
					context.startActivity(intent, lastOptions);
				}
			}
			return new PostActivityStarter(context);
		}

		public OwnerHorseListActivity_.IntentBuilder_ ownerID(
				String ownerID) {
			// Stores the id under the same key injectExtras_ reads.
			return super.extra(OWNER_ID_EXTRA, ownerID);
		}

	}

	public static final class OwnerHorseListFragment_ extends
			OwnerHorseListFragment implements HasViews,
			OnViewChangedListener {

		private View contentView_;

		private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

		public OwnerHorseListFragment_() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
					.replaceNotifier(onViewChangedNotifier_);
			// init_ registers this fragment on the swapped-in notifier, so onViewChanged runs when
			// onViewCreated notifies.
			init_(savedInstanceState);
			super.onCreate(savedInstanceState);
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}

		@Override
		public <T extends View> T internalFindViewById(int id) {
			// Null before onCreateView and after onDestroyView, so onViewChanged then finds no
			// list and skips the click binding.
			if (contentView_ == null) {
				return null;
			}
			return (T) contentView_.findViewById(id);
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			this.contentView_ = super.onCreateView(inflater, container,
					savedInstanceState);
			return contentView_;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Dropped so lookups after the view is gone return null instead of stale views.
			contentView_ = null;
		}

		private void init_(Bundle savedInstanceState) {
			OnViewChangedNotifier.registerOnViewChangedListener(this);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			onViewChangedNotifier_.notifyViewChanged(this);
		}

		public static OwnerHorseListActivity_.OwnerHorseListFragment_.FragmentBuilder_ builder() {
			return new OwnerHorseListActivity_.OwnerHorseListFragment_.FragmentBuilder_();
		}

		@Override
		public void onViewChanged(HasViews hasViews) {
			// Rebound each time a view is created, since the retained fragment outlives its views.
			AdapterView view = ((AdapterView) hasViews
					.internalFindViewById(R.id.listContainer));
			if (view != null) {
				view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tapped row's adapter item is cast to Horse, so the list adapter must
						// return Horse items.
						listHorsesClick((com.belvavia.model.horse.Horse) parent
								.getAdapter().getItem(position));
					}
				});
			}
		}

		@Override
		void showError(final String error) {
			// Queues the base method to the main thread with no delay, so callers on any thread
			// can show the toast.
			UiThreadExecutor.runTask("",
					new Runnable() {
						@Override
						public void run() {
							OwnerHorseListFragment_.super
									.showError(error);
						}
					}, 0L);
		}

		@Override
		void setAdapter() {
			// Posted the same way, so notifyChange from a worker thread touches views only on the
			// UI thread; by the time it runs the fragment may be paused, which the base method's
			// null check covers.
			UiThreadExecutor.runTask("",
					new Runnable() {
						@Override
						public void run() {
							OwnerHorseListFragment_.super.setAdapter();
						}
					}, 0L);
		}

		public static class FragmentBuilder_
				extends
				FragmentBuilder<OwnerHorseListActivity_.OwnerHorseListFragment_.FragmentBuilder_, OwnerHorseListActivity.OwnerHorseListFragment> {

			@Override
			public OwnerHorseListFragment build() {
				// Hands the builder's args to the subclass; onCreate reads "ownerID" from them, so
				// callers need to set that key.
				OwnerHorseListFragment_ fragment_ = new OwnerHorseListFragment_();
				fragment_.setArguments(args);
				return fragment_;
			}
		}
	}
}
