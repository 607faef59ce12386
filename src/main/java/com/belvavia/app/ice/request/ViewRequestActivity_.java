/*
 * Extends ViewRequestActivity with the AndroidAnnotations runtime hooks. It copies the iceGuid
 * extra into the field before the parent's onCreate and announces content-view changes through an
 * OnViewChangedNotifier. It also offers IntentBuilder_ for starting the activity with that extra.
 * The nested ViewRequestFragment_ keeps its inflated view for lookups and moves setLocation and
 * showError onto the main thread through UiThreadExecutor.
 */
package com.belvavia.app.ice.request;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvavia.observer.Error;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ViewRequestActivity_ extends ViewRequestActivity
    implements HasViews {

  /**
   * ViewRequestActivity reads this same key for notification intents, and IntentBuilder_.iceGuid
   * writes it.
   */
  public static final String ICE_GUID_EXTRA = "iceGuid";
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier is swapped in only for the duration of onCreate and the previous one is put
    // back afterwards, so creation-time registrations go to this instance's notifier.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Extras are injected before super.onCreate, so ViewRequestActivity.onCreate already sees
    // iceGuid when it builds the fragment.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked; a wrong type argument fails only where the result is used.
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    injectExtras_();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // This fires after every setContentView variant, so view-dependent setup runs once the layout
    // exists.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static ViewRequestActivity_.IntentBuilder_ intent(Context context) {
    return new ViewRequestActivity_.IntentBuilder_(context);
  }

  public static ViewRequestActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new ViewRequestActivity_.IntentBuilder_(fragment);
  }

  public static ViewRequestActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
    return new ViewRequestActivity_.IntentBuilder_(fragment);
  }

  /**
   * Only a present key overwrites iceGuid; with no extras or no such key the field keeps its
   * previous value, which is null at first.
   */
  private void injectExtras_() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey(ICE_GUID_EXTRA)) {
        iceGuid = extras_.getString(ICE_GUID_EXTRA);
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Extras are re-read whenever the intent is replaced, so a new intent's iceGuid replaces the
    // old one.
    injectExtras_();
  }

  public final static class ViewRequestFragment_ extends ViewRequestFragment
      implements HasViews {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      init_(savedInstanceState);
      super.onCreate(savedInstanceState);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    
    @Override
    public <T extends View> T internalFindViewById(int id) {
      // Lookups return null before onCreateView and after onDestroyView, when no content view is
      // held.
      return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      contentView_ = super.onCreateView(inflater, container, savedInstanceState);
      return contentView_;
    }

    @Override
    public void onDestroyView() {
      super.onDestroyView();
      contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ViewRequestFragment_.FragmentBuilder_ builder() {
      return new ViewRequestFragment_.FragmentBuilder_();
    }

    @Override
    void setLocation() {
      // Posts the parent's body to the main thread with an empty id and no delay.
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ViewRequestFragment_.super.setLocation();
        }
      }, 0);
    }

    @Override
    void showError(final Error error) {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ViewRequestFragment_.super.showError(error);
        }
      }, 0);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<ViewRequestFragment_.FragmentBuilder_, ViewRequestActivity.ViewRequestFragment> {

      @Override
      public ViewRequestActivity.ViewRequestFragment build() {
        // Builds the subclass with the arguments the builder has collected; unlike newIntance,
        // this does not add a guid.
        ViewRequestActivity_.ViewRequestFragment_ fragment_ = new ViewRequestActivity_.ViewRequestFragment_();
        fragment_.setArguments(args);
        return fragment_;
      }
    }
  }

  /**
   * Each constructor records where the start came from, which decides how startForResult launches.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<ViewRequestActivity_.IntentBuilder_> {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, ViewRequestActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), ViewRequestActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), ViewRequestActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The order of preference is support fragment, then framework fragment, then an Activity
      // context. Any other context, such as an application context, gets a plain startActivity and
      // no result. The support-fragment path drops lastOptions.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_ != null) {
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

    /**
     * Stores the guid under ICE_GUID_EXTRA so injectExtras_ finds it when the activity starts.
     */
    public ViewRequestActivity_.IntentBuilder_ iceGuid(String iceGuid) {
      return super.extra(ICE_GUID_EXTRA, iceGuid);
    }
  }
}
