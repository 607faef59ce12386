// Stand-in for com.facebook.AccessToken (Facebook Android SDK): the token of the signed-in Facebook
// user. A run or a test signs a user in with setCurrentAccessToken (and Profile.setCurrentProfile);
// LoginButton then hands this token to the app.
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
