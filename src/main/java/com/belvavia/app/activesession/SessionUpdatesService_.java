/*
 * Extends SessionUpdatesService so that getSessionUpdates always runs on BackgroundExecutor and
 * onPostExecute on the main thread through UiThreadExecutor. The polling rounds therefore hop
 * threads, background to main and back again. intent(context) returns a builder aimed at this
 * subclass, which is the class to start.
 */
package com.belvavia.app.activesession;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class SessionUpdatesService_
    extends SessionUpdatesService
{


    public static SessionUpdatesService_.IntentBuilder_ intent(Context context) {
        return new SessionUpdatesService_.IntentBuilder_(context);
    }

    @Override
    protected void onPostExecute() {
        // A 0 delay posts the call to the main thread right away, and the main thread then hands
        // the next round back to the background executor.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SessionUpdatesService_.super.onPostExecute();
            }

        }, 0L);
    }

    @Override
    protected void getSessionUpdates() {
        // Any Throwable from a round goes to the default uncaught-exception handler instead of
        // being dropped silently on the executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SessionUpdatesService_.super.getSessionUpdates();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<SessionUpdatesService_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, SessionUpdatesService_.class);
        }

    }

}
