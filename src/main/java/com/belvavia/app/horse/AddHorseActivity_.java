/*
 * Subclass that wires up the annotations declared in AddHorseActivity. It reads the horseID extra,
 * looks up the annotated views and attaches the click handler each time a layout is set, runs
 * showProgress on the UI thread, and builds launch intents. Screens must start this class, not
 * AddHorseActivity, for the fields to be filled.
 */
package com.belvavia.app.horse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvavia.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddHorseActivity_
    extends AddHorseActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key under which horseID travels. It must match the literal that injectExtras_ reads.
     */
    public final static String HORSE_ID_EXTRA = "horseID";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the previously installed notifier. The registration in init_
        // therefore attaches this activity to onViewChangedNotifier_, and the old notifier is put
        // back once onCreate finishes.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_) ;
        // init_ runs before super.onCreate so that the extras and the listener are ready when the
        // parent's onCreate calls setContentView.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: a view of the wrong type fails only at the typed assignment in
        // onViewChanged.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // After each setContentView overload, the view fields are looked up again against the new
        // hierarchy.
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

    /**
     * Entry points for building a launch intent. The fragment variants remember the fragment so
     * that startForResult delivers the result to it.
     */
    public static AddHorseActivity_.IntentBuilder_ intent(Context context) {
        return new AddHorseActivity_.IntentBuilder_(context);
    }

    public static AddHorseActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AddHorseActivity_.IntentBuilder_(fragment);
    }

    public static AddHorseActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new AddHorseActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by its id, and a field whose id is absent from the layout is set
        // to null.
        editHorseName = ((EditText) hasViews.internalFindViewById(R.id.editHorseName));
        editHorseAge = ((EditText) hasViews.internalFindViewById(R.id.editHorseAge));
        editHorseBreed = ((EditText) hasViews.internalFindViewById(R.id.editHorseBreed));
        spinnerGender = ((Spinner) hasViews.internalFindViewById(R.id.spinnerGender));
        spinnerDiscipline = ((Spinner) hasViews.internalFindViewById(R.id.spinnerDiscipline));
        spinnerLevel = ((Spinner) hasViews.internalFindViewById(R.id.spinnerLevel));
        buttonAddHorse = ((Button) hasViews.internalFindViewById(R.id.buttonAddHorse));
        scrollc = hasViews.internalFindViewById(R.id.scrollc);
        progressBar1 = hasViews.internalFindViewById(R.id.progressBar1);
        // The click listener is attached only when the layout contains the button.
        if (buttonAddHorse != null) {
            buttonAddHorse.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AddHorseActivity_.this.buttonAddHorse();
                }

            });
        }
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            // horseID is overwritten only when the key is present; otherwise its earlier value
            // stays.
            if (extras_.containsKey("horseID")) {
                horseID = extras_.getString("horseID");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    void showProgress(final boolean show) {
        // The parent's body is wrapped in a task for UiThreadExecutor with zero delay and an empty
        // id, so callers on any thread reach the views on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                AddHorseActivity_.super.showProgress(show);
            }
        }, 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AddHorseActivity_.IntentBuilder_>
    {

        /**
         * At most one of these fields is set, depending on which constructor ran, and it decides
         * where the result is delivered.
         */
        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, AddHorseActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), AddHorseActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragmentSupport) {
            super(fragmentSupport.getActivity(), AddHorseActivity_.class);
            this.fragmentSupport = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Result targets are tried in order: support fragment, platform fragment, then an
            // activity context. The support-fragment path drops lastOptions. A context that is not
            // an activity cannot receive results, so it starts the screen plainly and requestCode
            // is ignored.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Puts horseID under HORSE_ID_EXTRA and returns this builder so calls can be chained.
         */
        public AddHorseActivity_.IntentBuilder_ horseID(String horseID) {
            return ((AddHorseActivity_.IntentBuilder_) super.extra(HORSE_ID_EXTRA, horseID));
        }

    }

}
