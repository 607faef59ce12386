// Stand-in for com.facebook.CallbackManager (Facebook Android SDK). The stand-in's LoginButton hands its
// result to the callback straight away, so no activity result is ever meant for this manager.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Returns whether the result was a sign-in result; with the stand-in it never is. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
