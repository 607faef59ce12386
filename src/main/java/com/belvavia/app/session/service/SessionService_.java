/*
 * Subclasses SessionService only to offer a static intent(context) entry point that returns a
 * builder for Intents aimed at this subclass.
 */
package com.belvavia.app.session.service;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class SessionService_
    extends SessionService
{

    public static SessionService_.IntentBuilder_ intent(Context context) {
        return new SessionService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<SessionService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            // Passing SessionService_.class makes each built Intent start this subclass rather
            // than its parent.
            super(context, SessionService_.class);
        }

    }

}
