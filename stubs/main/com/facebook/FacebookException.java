// Stand-in for com.facebook.FacebookException (Facebook Android SDK): a failed sign-in.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
