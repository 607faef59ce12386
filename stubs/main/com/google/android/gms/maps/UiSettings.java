// Stand-in for com.google.android.gms.maps.UiSettings (Play services maps, not served here): the map's
// touch settings, kept for a run to read.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public boolean isAllGesturesEnabled() {
        return allGesturesEnabled;
    }
}
