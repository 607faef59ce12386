// Stand-in for com.facebook.FacebookSdk (Facebook Android SDK, a sign-in service that can't be had
// here). The stand-in's sign-in state lives in AccessToken and Profile, so there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
