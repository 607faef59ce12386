package com.belvavia.app.session;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belvavia.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map page of the running session. It shows the rider's position from the session data bundles
 * the activity hands to ISessionDataCallback.
 */
public class LocationFragment extends Fragment implements NewSessionActivity.ISessionDataCallback {
    MapView mapView;
    GoogleMap mMap;

    public LocationFragment() {
    }

    public static Fragment newInstance() {
        return new LocationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_new_session_map, container, false);
        mapView = (MapView) rootView.findViewById(R.id.location_map);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map;
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                mMap.getUiSettings().setAllGesturesEnabled(false);
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Timer ticks carry no position and are skipped, as are bundles that come before the map is
     * ready and those before the session's first fix (the model's position is 0,0 until then).
     * Each position replaces the marker and recentres the map on it.
     */
    @Override
    public void update(Bundle message) {
        if (mMap == null || !message.containsKey("latitude")
                || message.getDouble("latitude") == 0 && message.getDouble("longitude") == 0) {
            return;
        }
        LatLng position = new LatLng(message.getDouble("latitude"), message.getDouble("longitude"));
        mMap.clear();
        mMap.addMarker(new MarkerOptions().position(position));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
    }
}
