// Stand-in for com.facebook.ProfileTracker (Facebook Android SDK). The app only declares a field of
// this type and never creates one, so the stand-in has no members.
package com.facebook;

public abstract class ProfileTracker {
}
