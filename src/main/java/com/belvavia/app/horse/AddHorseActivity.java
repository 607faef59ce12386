/*
 * Form screen that collects a horse's name, gender, breed, age, discipline and level, fills one
 * Horse object and hands it to HorsesService when a connection exists. The discipline spinner
 * drives the level spinner: picking a discipline installs an adapter over that discipline's levels
 * and reselects the horse's current level. While the activity is started it observes
 * HorsesSingletone. After a submission the progress view covers the form until notifyChange closes
 * the screen or notifyError brings the form back. Views and the horseID extra are bound through
 * AndroidAnnotations, so the view fields can be used once setContentView has run.
 */
package com.belvavia.app.horse;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.belvavia.observer.IObserver;
import com.belvavia.utils.GuidHelper;
import com.belvavia.utils.InternetUtils;

import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class AddHorseActivity extends Activity implements IObserver {

	private static final String TAG = "AddHorseActivity";

	@ViewById
	EditText editHorseName;

	@ViewById
	EditText editHorseAge;

	@ViewById
	EditText editHorseBreed;

	@ViewById
	Spinner spinnerGender;

	@ViewById
	Spinner spinnerDiscipline;

	@ViewById
	Spinner spinnerLevel;

	@ViewById
	Button buttonAddHorse;

	@Extra
	String horseID;

	@ViewById
	View scrollc;

	@ViewById
	View progressBar1;

	/**
	 * Labels for the gender spinner. The selected index, not the label, goes to
	 * HorseGender.getByPosition, so reordering this array changes which gender a label yields;
	 * index 2, "Gelding", is one example.
	 */
	private String[] spinnerItems = { "Colt", "Filly", "Gelding", "Mare",
			"Stallion" };

	/**
	 * One Horse instance is reused across taps: each submission overwrites its fields and gives it
	 * a fresh external id. Its level is what setLevel reselects when the discipline changes.
	 */
	private Horse horse = new Horse();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any spinner is touched, because the view fields are filled
		// when the layout is set and would still be null before this call.
		setContentView(R.layout.activity_add_horse);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, spinnerItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGender.setAdapter(adapter);

		setDisciplines();
		setup();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// This registration pairs with removeObserver in onStop, so the singleton holds a
		// reference to this screen only while it is started.
		HorsesSingletone.getInstance().addObserver(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		HorsesSingletone.getInstance().removeObserver(this);
	}

	/**
	 * Populate discipline spinner
	 */
	private void setDisciplines() {
		// Disciplines are read from the app repository once, at creation, and are not reloaded
		// later.
		List<Discipline> disciplines = SportHorseApp.getInstance().getDisciplinesRepository().getAll();
		DisciplineAdapter adapter = new DisciplineAdapter(AddHorseActivity.this, disciplines);
		spinnerDiscipline.setAdapter(adapter);

		spinnerDiscipline
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Discipline discipline = (Discipline) parent
								.getItemAtPosition(position);
						DisciplineLevelAdapter adapter = new DisciplineLevelAdapter(
								AddHorseActivity.this,
								discipline.getLevels());
						spinnerLevel.setAdapter(adapter);

						// Installing a new level adapter moves the selection to its first entry.
						// This call then restores the horse's stored level if the newly chosen
						// discipline contains it.
						setLevel(horse.getLevel());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Shows each level by its name in both the closed spinner and the drop-down, and reuses
	 * convertView when one is given. It keeps its own reference to the list for lookups by
	 * position.
	 */
	class DisciplineLevelAdapter extends ArrayAdapter<DisciplineLevel> {
		private List<DisciplineLevel> levels;

		public DisciplineLevelAdapter(Context context,
				List<DisciplineLevel> levels) {
			super(context, android.R.layout.simple_list_item_1, levels);
			this.levels = levels;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						android.R.layout.simple_list_item_1, parent, false);
			}

			((TextView) convertView.findViewById(android.R.id.text1))
					.setText(this.levels.get(position).getName());

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return this.getView(position, convertView, parent);
		}

	}
	
	/**
	 * Same rendering as DisciplineLevelAdapter, but each row shows a discipline's name.
	 */
	class DisciplineAdapter extends ArrayAdapter<Discipline> {
		private List<Discipline> disciplines;

		public DisciplineAdapter(Context context,
				List<Discipline> disciplines) {
			super(context, android.R.layout.simple_list_item_1, disciplines);
			this.disciplines = disciplines;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						android.R.layout.simple_list_item_1, parent, false);
			}

			((TextView) convertView.findViewById(android.R.id.text1))
					.setText(this.disciplines.get(position).getName());

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return this.getView(position, convertView, parent);
		}

	}

	/**
	 * Select the level spinner entry matching the given level
	 */
	protected void setLevel(DisciplineLevel level) {
		// Checks every entry with equals and does not stop at a match. With several equal entries
		// the last one is selected; with none, the current selection stays.
		for (int i = 0; i < spinnerLevel.getAdapter().getCount(); i++) {
			if (spinnerLevel.getItemAtPosition(i).equals(level)) {
				spinnerLevel.setSelection(i);
			}
		}
	}

	void setup() {
		buttonAddHorse.setText("Add");
		setTitle("Add New Horse");
	}

	@Click
	void buttonAddHorse() {
		// Fields are checked in the order name, breed, age. The first empty or whitespace-only
		// field gets an error and focus, and nothing is saved. The name is stored trimmed, but
		// breed and age keep their spaces, so " Arab " is stored as typed.
		String name = editHorseName.getText().toString().trim();
		if (name == null || name.equals("")) {
			editHorseName.setError("Required");
			editHorseName.requestFocus();
			return;
		}
		HorseGender gender = HorseGender.getByPosition(spinnerGender
				.getSelectedItemPosition());
		if (editHorseBreed.getText() == null
				|| editHorseBreed.getText().toString().trim().equals("")) {
			editHorseBreed.setError("Required");
			editHorseBreed.requestFocus();
			return;
		}
		String breed = editHorseBreed.getText().toString();
		if (editHorseAge.getText() == null
				|| editHorseAge.getText().toString().trim().equals("")) {
			editHorseAge.setError("Required");
			editHorseAge.requestFocus();
			return;
		}
		String age = editHorseAge.getText().toString();
		// Discipline and level take whatever is currently selected; a spinner with no entries
		// gives null here.
		Discipline discipline = (Discipline) spinnerDiscipline
				.getSelectedItem();
		DisciplineLevel level = (DisciplineLevel) spinnerLevel
				.getSelectedItem();

		horse.setName(name);
		horse.setGender(gender);
		horse.setBreed(breed);
		horse.setAge(age);
		horse.setDiscipline(discipline);
		horse.setLevel(level);
		// A new GUID is made on every tap, so resubmitting after an error sends the same horse
		// under a different external id.
		horse.setExternalId(GuidHelper.newGuid());
		create();

	}

	private void create() {
			// Without a connection nothing is sent and the form stays visible, with the horse's
			// fields already filled.
			if (InternetUtils.hasInternetConnection(this)) {
				showProgress(true);
				// The result arrives later through notifyChange or notifyError below, and both of
				// those hide the progress view.
				HorsesService.addHorse(this, horse);
			} else {
				Toast.makeText(this, "No internet connection available.", Toast.LENGTH_LONG).show();
			}
	}

	@UiThread
	void showProgress(boolean show) {
		if (show) {
			buttonAddHorse.setVisibility(View.INVISIBLE);
			scrollc.setVisibility(View.INVISIBLE);
			progressBar1.setVisibility(View.VISIBLE);
		} else {
			buttonAddHorse.setVisibility(View.VISIBLE);
			scrollc.setVisibility(View.VISIBLE);
			progressBar1.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void notifyError(com.belvavia.observer.Error error) {
		// On an error the form is restored so the same data can be submitted again.
		showProgress(false);
		
	}

	@Override
	public void notifyChange() {
		// On success the progress view is hidden and the screen closes.
		showProgress(false);
		finish();		
	}
}
