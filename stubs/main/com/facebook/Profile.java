// Stand-in for com.facebook.Profile (Facebook Android SDK): the name of the signed-in Facebook user,
// set by a run or a test with setCurrentProfile next to AccessToken.setCurrentAccessToken.
package com.facebook;

public final class Profile {
    private static Profile currentProfile;

    private final String firstName;
    private final String lastName;

    public Profile(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
