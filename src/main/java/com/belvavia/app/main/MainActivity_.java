/*
 * Subclass of MainActivity that sets the activity_main layout and turns each @Click method into a
 * listener on its button. onCreate registers this instance on its own OnViewChangedNotifier, calls
 * super.onCreate, restores the previous notifier and only then sets the layout. Setting the layout
 * triggers onViewChanged. onViewChanged looks up the ten buttons and attaches one listener to
 * each, each forwarding to the matching handler in MainActivity. IntentBuilder_ and the three
 * intent factories start the screen from a Context, a platform fragment or a support fragment.
 */
package com.belvavia.app.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.belvavia.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Sets the activity_main layout on MainActivity and binds its buttons' clicks; offers intent
 * builders for starting it.
 */
public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance and known only to it, so notifyViewChanged reaches just this
     * activity's onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier in use so it can be put back. Without the restore,
        // later registrations in the process would land on this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate returns, so the buttons are bound after the
        // activity is created.
        setContentView(R.layout.activity_main);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Delegates to findViewById, which returns null when the id is absent from the current
        // layout; the binding blocks check for that.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on the notifier currently installed, which onCreate has just replaced with
        // this instance's.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // All three overloads rebind after the content changes, so replacing the layout reattaches
        // the click listeners to the new buttons.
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

    /**
     * Entry points for starting this screen, such as MainActivity_.intent(context).start().
     */
    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
    }

    public static MainActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MainActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Each block finds one button and attaches a listener only when the layout has it, so a
     * missing id is skipped rather than failing. The handlers are called through
     * MainActivity_.this so that they run on the activity, not on the anonymous listener.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        {
            View view = hasViews.internalFindViewById(R.id.buttonNewSession);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.newSessionClick();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.buttonHorses);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.horsesClick();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.buttonWorktypes);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.worktypesClick();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.buttonProtocols);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.protocolsClick();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.buttonLocations);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.locationsClick();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.buttonSessionHistory);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.sessionHistoryClick();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.buttonIceContacts);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.iceContactsClick();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.buttonIceRequests);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.iceRequestsClick();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.buttonActiveSessions);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.activeSessionsClick();
                    }

                }
                );
            }
        }
        {
            // The sign-out binding follows the same pattern. Its handler clears the stored sign-in
            // and then leaves this screen.
            View view = hasViews.internalFindViewById(R.id.buttonSignOut);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.signOutClick();
                    }

                }
                );
            }
        }
    }

    /**
     * Each constructor records at most one fragment. The fragment constructors take their context
     * from getActivity(), so the fragment must be attached when the builder is made.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, then the platform fragment, then an Activity
            // context, so the result goes back to whichever made the request. Only the support
            // fragment call leaves out lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else
            if (fragment_!= null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                // A plain context has nowhere to deliver a result, so it falls back to
                // startActivity and requestCode is dropped.
                context.startActivity(intent, lastOptions);
            }
            // The returned starter wraps the same context so the caller can chain a step after the
            // start.
            return new PostActivityStarter(context);
        }

    }

}
