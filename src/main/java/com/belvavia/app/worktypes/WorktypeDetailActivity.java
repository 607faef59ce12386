/*
 * Collects a name for a new worktype and submits it. Saving checks that the text is not blank,
 * builds a WorkTypeTag with a white color, passes it to WorktypeService.add and swaps the form for
 * a progress bar. The fragment listens to WorktypeSingletone from attach to detach: a change
 * closes the activity, an error shows a toast and brings the form back.
 */
package com.belvavia.app.worktypes;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.model.session.WorkTypeTag;
import com.belvavia.observer.IObserver;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class WorktypeDetailActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_holder);

		// Adds the fragment only on first creation; after recreation the fragment manager restores
		// it.
		if (savedInstanceState == null) {
			WorktypeDetailFragment fragment = WorktypeDetailFragment.newInstance();
			getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}
	
	@EFragment(R.layout.fragment_worktype_detail)
	public static class WorktypeDetailFragment extends Fragment implements IObserver {
		protected static final String TAG = "WorktypeDetailActivity$WorktypeDetailFragment";
		
		@ViewById View progressBar;
		@ViewById View buttonSave;
		@ViewById TextView editTextWorktype;
		
		public static WorktypeDetailFragment newInstance() {
			WorktypeDetailActivity_.WorktypeDetailFragment_ fragment = new WorktypeDetailActivity_.WorktypeDetailFragment_();
	        Bundle args = new Bundle();
	        fragment.setArguments(args);
	        
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			
			// Paired with the removal in onDetach, so notifications reach the fragment only while
			// it is attached.
			WorktypeSingletone.getInstance().addObserver(this);
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			
			WorktypeSingletone.getInstance().removeObserver(this);
		}
		
		@Click(R.id.buttonSave)
		void saveClicked() {
			// Blank or whitespace-only input gets an inline error and no request is sent.
			if(editTextWorktype.getText().toString().trim().equals("")) {
				editTextWorktype.setError("Worktype name cannot be empty");
				editTextWorktype.requestFocus();
				
				return;
			}
			
			create();
		}
		
		private void create() {
			WorkTypeTag tag = new WorkTypeTag();
			
			// The name is stored as typed; surrounding spaces were trimmed only for the emptiness
			// check.
			tag.setTagName(editTextWorktype.getText().toString());
			tag.setColor("#FFFFFF");
			
			WorktypeService.add(getActivity(), tag);
			
			// Hiding the Save button also stops a second tap while the request is pending.
			showProgress(true);
		}
		
		@UiThread
		void showProgress(boolean show) {
			if(show) {
				progressBar.setVisibility(View.VISIBLE);
				editTextWorktype.setVisibility(View.GONE);
				buttonSave.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.GONE);
				editTextWorktype.setVisibility(View.VISIBLE);
				buttonSave.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void notifyError(com.belvavia.observer.Error error) {
			showError(error);
			showProgress(false);
		}

		@Override
		public void notifyChange() {
			// Any change notification closes the screen, without checking which change occurred.
			getActivity().finish();
		}
		
		@UiThread
		void showError(com.belvavia.observer.Error error) {
			Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
