/*
 * Extends RegisterActivity to wire up its views, click handlers, launch extras, a broadcast
 * receiver and thread switching around the base class's logic. During onCreate it installs its own
 * view-change notifier, reads the launch extras and prepares the intent filter. A later
 * setContentView call then triggers onViewChanged, which binds the form fields and buttons and
 * finally calls init. The receiver is registered in onResume and unregistered in onPause, and it
 * hands each ACTION_FACEBOOK_LOGIN broadcast to loginReciver. Three UI methods are reposted to the
 * main thread, Facebook registration runs on a background executor, and IntentBuilder_ builds the
 * launching intent with the same extras.
 */
package com.belvavia.app.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belvavia.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RegisterActivity_
  extends RegisterActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * Keys of the launch extras; injectExtras_ and the IntentBuilder_ setters repeat these literal
   * strings, so renaming one side breaks the match.
   */
  public static final String IS_FACEBOOK_LOGIN_EXTRA = "isFacebookLogin";
  public static final String ACCESS_TOKEN_EXTRA = "accessToken";
  public static final String FIRST_NAME_EXTRA = "firstName";
  public static final String LAST_NAME_EXTRA = "lastName";
  /**
   * Collects the listeners registered during onCreate; each setContentView override fires it so
   * views are bound right after the layout is set.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Gets its single action in init_ and is reused by every onResume registration.
   */
  private final IntentFilter intentFilter1_ = new IntentFilter();
  /**
   * Passes every delivered broadcast to loginReciver without checking the action; only the filter
   * limits what arrives.
   */
  private final BroadcastReceiver loginReciverReceiver_ = new BroadcastReceiver() {


    @Override
    public void onReceive(Context context, Intent intent) {
      RegisterActivity_.this.loginReciver(intent);
    }

  }
  ;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The listener registration in init_ goes to whichever notifier is current, so this one is
    // swapped in first and the previous one is restored once super.onCreate returns.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Runs before super.onCreate, so the extras fields are already set when any base-class code in
    // onCreate reads them.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast: a mismatched view type fails with ClassCastException where the caller
    // assigns the result, not here.
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectExtras_();
    intentFilter1_.addAction("ACTION_FACEBOOK_LOGIN");
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Every setContentView variant notifies, so setting content again rebinds all views,
    // reattaches the listeners and calls init again.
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
   * Entry points for starting this activity: chain the extra setters, then call start or
   * startForResult.
   */
  public static RegisterActivity_.IntentBuilder_ intent(Context context) {
    return new RegisterActivity_.IntentBuilder_(context);
  }

  public static RegisterActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new RegisterActivity_.IntentBuilder_(fragment);
  }

  public static RegisterActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new RegisterActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A lookup returns null when the layout lacks the id, leaving that field null; a view of
    // another type makes the cast throw.
    firstNameView = ((EditText) hasViews.internalFindViewById(R.id.firstName));
    lastNameView = ((EditText) hasViews.internalFindViewById(R.id.lastName));
    countryView = ((EditText) hasViews.internalFindViewById(R.id.country));
    stateView = ((EditText) hasViews.internalFindViewById(R.id.state));
    emailView = ((EditText) hasViews.internalFindViewById(R.id.txtEmail));
    emailRepeatView = ((EditText) hasViews.internalFindViewById(R.id.confirm_email));
    passwordView = ((EditText) hasViews.internalFindViewById(R.id.password));
    passwordRepeatView = ((EditText) hasViews.internalFindViewById(R.id.confirm_password));
    registerFormView = hasViews.internalFindViewById(R.id.register_form);
    registerStatusView = hasViews.internalFindViewById(R.id.register_status);
    btRegisterUser = ((Button) hasViews.internalFindViewById(R.id.register_user_button));
    btCancel = ((Button) hasViews.internalFindViewById(R.id.cancel_button));
    {
      View view = hasViews.internalFindViewById(R.id.register_user_button);
      // The listener is attached only when the button exists, so a layout without it skips the
      // handler instead of failing.
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            RegisterActivity_.this.registerUserClick(view);
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.cancel_button);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            RegisterActivity_.this.cancelClick(view);
          }

        }
        );
      }
    }
    // Called last, after every field and listener is set, so init may use any bound view.
    init();
  }

  private void injectExtras_() {
    // A key absent from the extras leaves its field at its previous value, and a missing bundle
    // leaves all four untouched.
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("isFacebookLogin")) {
        isFacebookLogin = extras_.getBoolean("isFacebookLogin");
      }
      if (extras_.containsKey("accessToken")) {
        accessToken = extras_.getString("accessToken");
      }
      if (extras_.containsKey("firstName")) {
        firstName = extras_.getString("firstName");
      }
      if (extras_.containsKey("lastName")) {
        lastName = extras_.getString("lastName");
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reads the extras whenever the intent is replaced; keys missing from the new intent keep
    // their earlier values.
    injectExtras_();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered only while resumed, so broadcasts sent while paused never reach loginReciver.
    registerReceiver(loginReciverReceiver_, intentFilter1_);
  }

  @Override
  public void onPause() {
    // Unregistered before super.onPause, matching the registration made in each onResume.
    unregisterReceiver(loginReciverReceiver_);
    super.onPause();
  }

  @Override
  void showFacebookRegisterSucess() {
    // Posts the base implementation to the main thread with no delay, so callers on any thread can
    // use it; showError and finishFacebookLogin follow the same pattern.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.showFacebookRegisterSucess();
      }

    }
    , 0);
  }

  @Override
  void showError(final String errorMessage) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.showError(errorMessage);
      }

    }
    , 0);
  }

  @Override
  void finishFacebookLogin() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.finishFacebookLogin();
      }

    }
    , 0);
  }

  @Override
  void faceboookRegister() {
    // Runs the base registration off the main thread. Any throwable is passed to the default
    // uncaught exception handler, so the executor does not swallow it silently.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          RegisterActivity_.super.faceboookRegister();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  /**
   * Wraps an intent that targets this activity and remembers the fragment it came from, if any, so
   * the result goes back to that fragment.
   */
  public static class IntentBuilder_
    extends ActivityIntentBuilder<RegisterActivity_.IntentBuilder_>
  {

    private Fragment fragment;
    private android.support.v4.app.Fragment fragmentSupport;

    public IntentBuilder_(Context context) {
      super(context, RegisterActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), RegisterActivity_.class);
      this.fragment = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), RegisterActivity_.class);
      fragmentSupport = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Order of preference: support fragment, then platform fragment, then an Activity context;
      // any other context starts the activity without a result and ignores requestCode.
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
     * Each setter writes the key that injectExtras_ reads back on the launched activity.
     */
    public RegisterActivity_.IntentBuilder_ isFacebookLogin(boolean isFacebookLogin) {
      return super.extra("isFacebookLogin", isFacebookLogin);
    }

    public RegisterActivity_.IntentBuilder_ accessToken(String accessToken) {
      return super.extra("accessToken", accessToken);
    }

    public RegisterActivity_.IntentBuilder_ firstName(String firstName) {
      return super.extra("firstName", firstName);
    }

    public RegisterActivity_.IntentBuilder_ lastName(String lastName) {
      return super.extra("lastName", lastName);
    }

  }
}
