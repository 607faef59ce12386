/*
 * Shows one horse and lets the user edit it. setup loads the horse by horseID from one of two
 * HorsesSingletone repositories, picked by isConnectionHorse, and fills both the read-only text
 * views and the hidden editors. The options menu item editHorseClicked swaps the text views for
 * the editors. buttonEditHorse validates the input, writes it into the shared horse field, and
 * modify sends it through HorsesService. The activity watches HorsesSingletone only between
 * onStart and onStop: notifyChange closes the screen, and notifyError brings the form back and
 * shows a toast.
 */
package com.belvavia.app.horse;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.app.SportHorseApp;
import com.belvavia.model.horse.Discipline;
import com.belvavia.model.horse.DisciplineLevel;
import com.belvavia.model.horse.Horse;
import com.belvavia.model.horse.HorseGender;
import com.belvavia.observer.Error;
import com.belvavia.observer.IObserver;
import com.belvavia.utils.InternetUtils;

import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class EditHorseActivity extends Activity implements IObserver {
	private static final String TAG = "EditHorseActivity";
	/**
	 * These fields stay null until setContentView runs, which is when
	 * EditHorseActivity_.onViewChanged looks them up by ID.
	 */
	@ViewById
	EditText editHorseName, editHorseAge, editHorseBreed;
	@ViewById
	TextView textViewHorseName, textViewHorseAge, textViewHorseBreed,
	textViewGender, textViewDiscipline, textViewLevel;
	@ViewById
	Spinner spinnerGender, spinnerDiscipline, spinnerLevel;
	@ViewById
	Button buttonEditHorse;
	@ViewById
	View scrollc, progressBar1;
	/**
	 * When true, the horse comes from the owner-horses repository and no options menu is shown. It
	 * is false when the extra is absent.
	 */
	@Extra
	boolean isConnectionHorse;

	/**
	 * The key passed to getByID in setup. It is null when the extra is absent.
	 */
	@Extra
	String horseID;

	/**
	 * Spinner positions here go to HorseGender.getByPosition on save, and setGender maps labels
	 * back with HorseGender.getByValue, so reordering or renaming entries changes which gender is
	 * shown or saved.
	 */
	private String[] spinnerItems = new String[]{"Colt", "Filly", "Gelding", "Mare", "Stallion"};
	/**
	 * setup replaces this with the repository entry. It is the instance that buttonEditHorse fills
	 * and modify sends.
	 */
	private Horse horse = new Horse();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In EditHorseActivity_ this call also binds the view fields, so no view is touched before
		// it.
		setContentView(R.layout.activity_view_horse);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, spinnerItems);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGender.setAdapter(spinnerArrayAdapter);
		// Both spinners need their adapters before setup runs, because setup selects entries by
		// looping over those adapters.
		setDisciplines();
		setup();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Horses reached through a connection get no menu, so the edit item can't be picked and
		// the fields stay read-only.
		if(isConnectionHorse) {
			return false;
		}
		getMenuInflater().inflate(R.menu.horses_detail, menu);
		return true;
	}

	@OptionsItem(R.id.action_edit_horse)
	void editHorseClicked(){
		// Each read-only text view is hidden and its editor shown, and the save button is revealed
		// last.
		editHorseName.setVisibility(View.VISIBLE);
		textViewHorseName.setVisibility(View.GONE);
		spinnerGender.setVisibility(View.VISIBLE);
		textViewGender.setVisibility(View.GONE);
		editHorseAge.setVisibility(View.VISIBLE);
		textViewHorseAge.setVisibility(View.GONE);
		editHorseBreed.setVisibility(View.VISIBLE);
		textViewHorseBreed.setVisibility(View.GONE);
		spinnerDiscipline.setVisibility(View.VISIBLE);
		textViewDiscipline.setVisibility(View.GONE);
		spinnerLevel.setVisibility(View.VISIBLE);
		textViewLevel.setVisibility(View.GONE);
		buttonEditHorse.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is paired with removal in onStop, so HorsesSingletone reports to this
		// activity only while it is started.
		HorsesSingletone.getInstance().addObserver(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		HorsesSingletone.getInstance().removeObserver(this);
	}

	private void setDisciplines() {
		List<Discipline> disciplines = SportHorseApp.getInstance().getDisciplinesRepository().getAll();
		DisciplineAdapter adapter = new DisciplineAdapter(this, disciplines);
		spinnerDiscipline.setAdapter(adapter);
		// The level spinner depends on the chosen discipline, so each selection builds a new level
		// adapter from that discipline's levels.
		spinnerDiscipline.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Discipline discipline = (Discipline) parent.getItemAtPosition(position);
				DisciplineLevelAdapter adapter = new DisciplineLevelAdapter(EditHorseActivity.this, discipline.getLevels());
				spinnerLevel.setAdapter(adapter);
				// This reselects the horse's stored level if its code is in the new list.
				// Otherwise the first level stays selected: for example, a stored level with a
				// code not found under the new discipline leaves position 0.
				if(horse.getLevel() != null) {
					setLevel(horse.getLevel());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	
	/**
	 * Matches by getCode() rather than object identity, so a level from the horse and one from the
	 * discipline list count as the same when their codes are equal.
	 */
	protected void setLevel(DisciplineLevel level) {
		for (int i = 0; i < spinnerLevel.getAdapter().getCount(); i++) {			
			if(((DisciplineLevel) spinnerLevel.getItemAtPosition(i)).getCode().equals(level.getCode())) {
				spinnerLevel.setSelection(i);
			}
		}
		
	}

	void setup() {
		buttonEditHorse.setText("Save");
		setTitle("Edit Horse");

		// The repository is chosen by the extra. getByID's result is used with no null check.
		if(isConnectionHorse) {
			horse = HorsesSingletone.getInstance().getOwnerHorsesRepository().getByID(horseID);
		}
		else {
			horse = HorsesSingletone.getInstance().getHorsesRepository().getByID(horseID);
		}

		// Discipline and level are optional and are only shown when set. Gender is dereferenced
		// directly, so a gender is required.
		if(horse.getDiscipline() != null) {
			setDiscipline(horse.getDiscipline());
			textViewDiscipline.setText(horse.getDiscipline().getName());
		}
		if(horse.getLevel() != null) {
			textViewLevel.setText(horse.getLevel().getName());
		}
		setGender(horse.getGender());
		textViewGender.setText(horse.getGender().getValue());
		editHorseAge.setText(horse.getAge());
		textViewHorseAge.setText(horse.getAge());
		editHorseBreed.setText(horse.getBreed());
		textViewHorseBreed.setText(horse.getBreed());
		editHorseName.setText(horse.getName());
		textViewHorseName.setText(horse.getName());
	}

	private void setGender(HorseGender gender) {
		for (int i = 0; i < spinnerGender.getAdapter().getCount(); i++) {			
			// Each spinner label is turned back into a HorseGender and compared with the stored
			// one.
			if(HorseGender.getByValue((String) spinnerGender.getItemAtPosition(i)).equals(gender)) {
				spinnerGender.setSelection(i);
			}
		}
	}

	private void setDiscipline(Discipline discipline) {
		for (int i = 0; i < spinnerDiscipline.getAdapter().getCount(); i++) {		
			// Stops at the first discipline whose code matches. Selecting it later fires the
			// discipline listener, which fills the level spinner.
			if(((Discipline) spinnerDiscipline.getItemAtPosition(i)).getCode().equals(discipline.getCode())) {
				spinnerDiscipline.setSelection(i);
				break;
			}
		}
	}

	@Click(R.id.buttonEditHorse)
	void buttonEditHorse() {
		// Fields are checked in the order name, breed, age. The first empty one gets a "Required"
		// error and focus, and nothing is saved.
		String horseName = editHorseName.getText().toString().trim();
		if(horseName == null || horseName.equals("")) {
			editHorseName.setError("Required");
			editHorseName.requestFocus();
			return;
		}
		HorseGender gender = HorseGender.getByPosition(spinnerGender.getSelectedItemPosition());
		if(editHorseBreed.getText() == null || editHorseBreed.getText().toString().trim().equals("")) {
			editHorseBreed.setError("Required");
			editHorseBreed.requestFocus();
			return;
		}
		// Breed and age are checked after trimming but saved as typed, while the name is saved
		// trimmed: a breed of " Bay " is stored with its spaces.
		String breed = editHorseBreed.getText().toString();
		if(editHorseAge.getText() == null || editHorseAge.getText().toString().trim().equals("")) {
			editHorseAge.setError("Required");
			editHorseAge.requestFocus();
			return;
		}
		String age = editHorseAge.getText().toString();
		// Either value is null when its spinner has nothing selected, and that null is written
		// into horse.
		Discipline discipline = (Discipline) spinnerDiscipline.getSelectedItem();
		DisciplineLevel disciplineLevel = (DisciplineLevel) spinnerLevel.getSelectedItem();
		horse.setName(horseName);
		horse.setGender(gender);
		horse.setBreed(breed);
		horse.setAge(age);
		horse.setDiscipline(discipline);
		horse.setLevel(disciplineLevel);

		modify();
	}

	private void modify() {
		// With no connection only a toast is shown, but the values set in buttonEditHorse stay on
		// horse. When online, the form is hidden until notifyChange or notifyError arrives.
		if(InternetUtils.hasInternetConnection(this)) {
			showProgress(true);
			HorsesService.editHorse(this, horse);     
		}
		else {
			Toast.makeText(this, "No internet connection.", Toast.LENGTH_LONG).show();
		}
	}

	@UiThread
	void showProgress(boolean show) {
		if(show) {
			buttonEditHorse.setVisibility(View.INVISIBLE);
			scrollc.setVisibility(View.INVISIBLE);
			progressBar1.setVisibility(View.VISIBLE);
		}
		else {
			buttonEditHorse.setVisibility(View.VISIBLE);
			scrollc.setVisibility(View.VISIBLE);
			progressBar1.setVisibility(View.INVISIBLE);			
		}
	}

	@Override
	public void notifyError(Error error) {
		// The form is restored before the error is shown, so the user can retry.
		showProgress(false);
		showError(error);
	}

	@UiThread
	void showError(Error error) {
		Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void notifyChange() {
		// Closes the screen after a successful save. The progress view is reset first.
		showProgress(false);
		finish();		
	}	

	/**
	 * Shows each discipline by getName() instead of toString(), and uses the same row in the
	 * drop-down.
	 */
	class DisciplineAdapter extends ArrayAdapter<Discipline> {
		private List<Discipline> disciplines;

		public DisciplineAdapter(Context context, List<Discipline> disciplines) {
			super(context, android.R.layout.simple_list_item_1, disciplines);
			this.disciplines = disciplines;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when there is one and only inflates a new row otherwise.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			TextView itemTextView = (TextView) convertView.findViewById(android.R.id.text1);

			itemTextView.setText(disciplines.get(position).getName());

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getView(position, convertView, parent);
		}
	}

	/**
	 * Shows each level by getName(), in the same way as DisciplineAdapter.
	 */
	class DisciplineLevelAdapter extends ArrayAdapter<DisciplineLevel> {
		private List<DisciplineLevel> levels;

		public DisciplineLevelAdapter(Context context, List<DisciplineLevel> levels) {
			super(context, android.R.layout.simple_list_item_1, levels);
			this.levels = levels;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			TextView itemTextView = (TextView) convertView.findViewById(android.R.id.text1);

			itemTextView.setText(levels.get(position).getName());

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getView(position, convertView, parent);
		}
	}
}
