/*
 * Shows a satellite map on one pager page of the active-session screen and keeps it centred on a
 * position. The hosted MapView has to receive each fragment lifecycle call, and its saved state is
 * kept in a nested bundle under its own key. Once the map is ready, gestures are disabled. If
 * location permission is granted, the device's own location then drives a single marker at zoom
 * 15. Session updates pushed through update replace that marker with the record's position and
 * keep the current zoom.
 */
package com.belvavia.app.activesession;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belvavia.R;
import com.belvavia.model.session.ActiveSessionUpdate;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ActiveLocationFragment extends Fragment implements ActiveSessionDetailsActivity.ISessionDataCallback {
    private static final String TAG = ActiveLocationFragment.class.getSimpleName();
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    MapView mapView;
    GoogleMap mMap;

    public ActiveLocationFragment() {

    }

    public static ActiveLocationFragment newInstance() {
        return new ActiveLocationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is returned and mapView is
        // never created.
        if (container == null) {
            return null;
        }

        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_new_session_map, container, false);
        // The MapView's state is nested under its own key so it stays separate from the fragment's
        // keys; this is null on first creation.
        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY) : null;
        mapView = (MapView) rootView.findViewById(R.id.location_map);
        // MapView needs onCreate before getMapAsync and before the other lifecycle calls are
        // forwarded to it.
        mapView.onCreate(mapViewSavedInstanceState);
        initMap();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An existing nested bundle is reused; otherwise a new one is created and attached before
        // the MapView writes into it.
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }
        mapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        // Pause and destroy go to the MapView before the superclass call, the reverse of start and
        // resume, which go after it.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private void initMap() {
        if (mapView != null) {
            // The callback fires later, so mMap stays null until then and update ignores any
            // earlier calls.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap mMap) {
                    ActiveLocationFragment.this.mMap = mMap;
                    // map settings
                    ActiveLocationFragment.this.mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    ActiveLocationFragment.this.mMap.getUiSettings().setAllGesturesEnabled(false);
                    if (getActivity() != null) {
                        // Fine or coarse permission is enough. With neither, the method returns
                        // before the location listener is attached, and the map then moves only
                        // through update.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        ActiveLocationFragment.this.mMap.setMyLocationEnabled(true);
                    }
                    ActiveLocationFragment.this.mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location myLocation) {
                            LatLng latLng = new LatLng(myLocation.getLatitude() ,
                                    myLocation.getLongitude());
                            // Clearing first leaves exactly one marker; it also removes any marker
                            // that update placed.
                            ActiveLocationFragment.this.mMap.clear();
                            ActiveLocationFragment.this.mMap.addMarker(new MarkerOptions().position(latLng));
                            // Zoom 15 is applied on every location change, so any zoom level set
                            // by update is reset here.
                            CameraPosition current = CameraPosition.builder()
                                    .target(latLng)
                                    .zoom(15)
                                    .build();

                            //move map camera
                            ActiveLocationFragment.this.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(current));
                        }
                    });
                }
            });
        }
    }


    /**
     * Clears every marker, including the one from the location listener, and recentres on the
     * update's record. Updates that come before onMapReady has run are skipped.
     */
    @Override
    public void update(ActiveSessionUpdate update, double speed) {
        if (mMap == null) {
            return;
        }
        // clear map from previous markers
        mMap.clear();

        // newLatLng moves only the centre and keeps the zoom the camera already has.
        final CameraUpdate center =
                CameraUpdateFactory.newLatLng(update.record.getLatLng());
        mMap.moveCamera(center);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(update.record.getLatLng());
        mMap.addMarker(markerOptions);
    }
}
