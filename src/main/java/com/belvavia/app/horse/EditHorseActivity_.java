/*
 * Subclass of EditHorseActivity that binds its annotated views, extras, click and menu handlers,
 * and runs showProgress and showError on the main thread. onCreate puts its own
 * OnViewChangedNotifier in place, registers itself and reads the extras, then runs the parent
 * onCreate. The parent's setContentView call then triggers onViewChanged, which fills every view
 * field before setup uses them. IntentBuilder_ builds the launch intent using the same extra keys
 * that injectExtras_ reads.
 */
package com.belvavia.app.horse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.observer.Error;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditHorseActivity_
    extends EditHorseActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys must match the ones injectExtras_ reads back. The builder methods horseID and
     * isConnectionHorse write with these same keys.
     */
    public final static String IS_CONNECTION_HORSE_EXTRA = "isConnectionHorse";
    public final static String HORSE_ID_EXTRA = "horseID";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved and put back after super.onCreate. Between those two
        // steps, listener registration and setContentView notifications go to this instance's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, because the parent's onCreate calls setup, which needs
        // horseID and isConnectionHorse already set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever view type the caller expects. A wrong type fails at the
        // caller's assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier that onCreate just put in place, so only this activity's
        // onViewChanged is called.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies after inflating, so the view fields always point
        // at the current content.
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
     * Entry points for launching this activity from a Context, a framework Fragment or a support
     * Fragment.
     */
    public static EditHorseActivity_.IntentBuilder_ intent(Context context) {
        return new EditHorseActivity_.IntentBuilder_(context);
    }

    public static EditHorseActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EditHorseActivity_.IntentBuilder_(fragment);
    }

    public static EditHorseActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EditHorseActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is by resource ID. An ID missing from the inflated layout leaves its field
        // null.
        editHorseName = ((EditText) hasViews.internalFindViewById(R.id.editHorseName));
        textViewHorseName = ((TextView) hasViews.internalFindViewById(R.id.textViewHorseName));
        editHorseAge = ((EditText) hasViews.internalFindViewById(R.id.editHorseAge));
        textViewHorseAge = ((TextView) hasViews.internalFindViewById(R.id.textViewHorseAge));
        editHorseBreed = ((EditText) hasViews.internalFindViewById(R.id.editHorseBreed));
        textViewHorseBreed = ((TextView) hasViews.internalFindViewById(R.id.textViewHorseBreed));
        spinnerGender = ((Spinner) hasViews.internalFindViewById(R.id.spinnerGender));
        textViewGender = ((TextView) hasViews.internalFindViewById(R.id.textViewGender));
        spinnerDiscipline = ((Spinner) hasViews.internalFindViewById(R.id.spinnerDiscipline));
        textViewDiscipline = ((TextView) hasViews.internalFindViewById(R.id.textViewDiscipline));
        spinnerLevel = ((Spinner) hasViews.internalFindViewById(R.id.spinnerLevel));
        textViewLevel = ((TextView) hasViews.internalFindViewById(R.id.textViewLevel));
        buttonEditHorse = ((Button) hasViews.internalFindViewById(R.id.buttonEditHorse));
        scrollc = hasViews.internalFindViewById(R.id.scrollc);
        progressBar1 = hasViews.internalFindViewById(R.id.progressBar1);
        // This is where the click on buttonEditHorse is wired to buttonEditHorse().
        if (buttonEditHorse!= null) {
            buttonEditHorse.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    buttonEditHorse();
                }

            }
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the edit menu item to editHorseClicked and hands every other item to the parent.
        if (item.getItemId() == R.id.action_edit_horse) {
            editHorseClicked();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void injectExtras_() {
        // Keys that are absent leave the fields as they were: null for horseID and false for
        // isConnectionHorse on first creation.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(HORSE_ID_EXTRA)) {
                horseID = ((String) extras_.getString(HORSE_ID_EXTRA));
            }
            if (extras_.containsKey(IS_CONNECTION_HORSE_EXTRA)) {
                isConnectionHorse = extras_.getBoolean(IS_CONNECTION_HORSE_EXTRA);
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
        // The parent method runs inside a Runnable handed to UiThreadExecutor with no delay, so
        // callers on any thread end up changing the views on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditHorseActivity_ .super.showProgress(show);
            }

        }
        , 0L);
    }

    @Override
    void showError(final Error error) {
        // Uses the same main-thread routing as showProgress, so the toast is shown from the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditHorseActivity_ .super.showError(error);
            }

        }
        , 0L);
    }

    /**
     * Records which fragment, if any, started the build, because startForResult launches from that
     * fragment so the result comes back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<EditHorseActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EditHorseActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EditHorseActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EditHorseActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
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

        public EditHorseActivity_.IntentBuilder_ horseID(String horseID) {
            return ((EditHorseActivity_.IntentBuilder_) super.extra(HORSE_ID_EXTRA, horseID));
        }

        public EditHorseActivity_.IntentBuilder_ isConnectionHorse(boolean isConnectionHorse) {
            return ((EditHorseActivity_.IntentBuilder_) super.extra(IS_CONNECTION_HORSE_EXTRA, isConnectionHorse));
        }

    }

}
