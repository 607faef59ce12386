/*
 * Subclass of LoginActivity that sets the activity_login layout, binds the view fields and the
 * sign-in click, and moves the annotated methods onto their threads. onCreate installs this
 * instance's own view-change notifier around super.onCreate so that this activity registers on it.
 * Setting the content then fires onViewChanged, which fills emailView, passwordView, loginFormView
 * and progressBar. signIn is queued on a background executor, while signedIn and showError are
 * posted to the main thread, so the parent's network code can call them from any thread.
 * IntentBuilder_ starts the screen from a Context or either kind of fragment.
 */
package com.belvavia.app.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvavia.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Sets the activity_login layout on LoginActivity, binds its views and click, runs signIn in the
 * background and the UI updates on the UI thread; offers intent builders for starting it.
 */
public final class LoginActivity_
    extends LoginActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * This instance's notifier; notifyViewChanged on it reaches onViewChanged here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shared notifier is swapped for this instance's so that init_ registers this activity
        // on it. The previous one is put back after super.onCreate. The layout is set last, so
        // binding happens after the swap is undone.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_login);
    }

    /**
     * Lookup used by onViewChanged. The unchecked cast means a view of the wrong type fails at the
     * caller's assignment with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each of the three overloads notifies after the content is set, so the view fields are
        // refreshed whenever the layout is replaced.
        super.setContentView(layoutResID);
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

    public static LoginActivity_.IntentBuilder_ intent(Context context) {
        return new LoginActivity_.IntentBuilder_(context);
    }

    public static LoginActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new LoginActivity_.IntentBuilder_(fragment);
    }

    public static LoginActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new LoginActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields are assigned even when an id is missing, leaving that field null. The click
        // listener is attached only when buttonSignIn exists.
        emailView = ((EditText) hasViews.internalFindViewById(R.id.email));
        passwordView = ((EditText) hasViews.internalFindViewById(R.id.password));
        loginFormView = hasViews.internalFindViewById(R.id.login_form);
        progressBar = hasViews.internalFindViewById(R.id.progressBar);
        {
            View view = hasViews.internalFindViewById(R.id.buttonSignIn);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        LoginActivity_.this.signInClick();
                    }

                }
                );
            }
        }
    }

    @Override
    void signedIn() {
        // signIn calls this from the background thread, so the parent's body is posted to the main
        // thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginActivity_.super.signedIn();
            }

        }
        , 0L);
    }

    @Override
    void showError(final String message) {
        // The message is final so the Runnable can carry it to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginActivity_.super.showError(message);
            }

        }
        , 0L);
    }

    @Override
    void signIn(final String email, final String password) {
        // Returns at once, and the parent's blocking request runs on BackgroundExecutor. Anything
        // it throws, including unchecked parse errors from storeSignIn, is handed to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginActivity_.super.signIn(email, password);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Each constructor records at most one fragment. The fragment constructors take the context
     * from getActivity(), so the fragment must be attached when the builder is made.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<LoginActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LoginActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), LoginActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LoginActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment, then the platform fragment, then an Activity context, so
            // the result returns to the caller that asked. The support fragment call is the only
            // one that passes no lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else
            if (fragment_!= null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                // A context that is not an Activity cannot receive a result, so requestCode is
                // dropped here.
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

}
