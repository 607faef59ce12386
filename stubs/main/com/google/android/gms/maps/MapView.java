// Stand-in for com.google.android.gms.maps.MapView (Play services maps, a map renderer that can't be
// had here): a blank view holding one stand-in GoogleMap. getMapAsync hands that map to the callback
// on the main thread, later, as the real view does once its map is ready. The lifecycle calls the
// screens forward have nothing to render or save, except onDestroy, which turns the map's
// my-location layer off.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(context);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
