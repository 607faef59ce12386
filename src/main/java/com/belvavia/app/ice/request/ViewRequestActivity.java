/*
 * Shows one ICE request on a satellite map: the activity resolves the request guid and places
 * ViewRequestFragment in its container, and the fragment draws the request's marker. Drawing can
 * happen twice. It runs first from whatever the cached repository holds when the map is ready. It
 * runs again after the fragment's own onMapReady starts IceRequestsService.view, which refreshes
 * the repository and reaches the fragment through notifyChange. The fragment listens only between
 * onResume and onPause, and it forwards each lifecycle event to its MapView.
 */
package com.belvavia.app.ice.request;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belvavia.R;
import com.belvavia.model.session.ICERequest;
import com.belvavia.observer.Error;
import com.belvavia.observer.IObserver;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;

@EActivity
public class ViewRequestActivity extends Activity {

  /**
   * ViewRequestActivity_ fills this from the iceGuid extra before this onCreate runs.
   */
  @Extra
  String iceGuid;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment_holder);

    // Intents flagged as coming from a notification have their iceGuid read straight from the
    // intent here.
    if (getIntent().getBooleanExtra("isNotificationIntent", false)) {
      iceGuid = getIntent().getStringExtra("iceGuid");
    }

    // replace rather than add, so re-creating the activity leaves one fragment in the container.
    getFragmentManager()
            .beginTransaction()
            .replace(R.id.container, ViewRequestFragment.newIntance(iceGuid))
            .commit();
  }

  @EFragment
  public static class ViewRequestFragment extends Fragment implements OnMapReadyCallback, IObserver {

    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    private static final String TAG = "ViewRequestActivity$ViewRequestFragment";

    private String guid;

    GoogleMap mMap;
    MapView mapView;
    private ICERequest iceRequest;

    /**
     * Returns the ViewRequestFragment_ subclass so the main-thread wrappers of setLocation and
     * showError apply; the guid travels in the arguments bundle, which survives re-creation.
     */
    public static ViewRequestActivity_.ViewRequestFragment_ newIntance(String guid) {
      ViewRequestActivity_.ViewRequestFragment_ result = new ViewRequestActivity_.ViewRequestFragment_();

      Bundle args = new Bundle();
      args.putString("guid", guid);
      result.setArguments(args);

      return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The fragment needs arguments from newIntance; one made without arguments would fail here
      // on the null bundle.
      guid = getArguments().getString("guid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_view_request, container, false);

      // MapView keeps its own state in a nested bundle, restored here and saved by
      // onSaveInstanceState under the same key.
      Bundle mapViewBundle = null;
      if (savedInstanceState != null) {
        mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
      }

      mapView = (MapView) view.findViewById(R.id.location_map);
      mapView.onCreate(mapViewBundle);
      initMap();
      return view;
    }

    private void initMap() {
      if (mapView != null) {
        // Two callbacks are registered on the same map: this one draws the cached request, and the
        // fragment's own one starts a fetch.
        mapView.getMapAsync(new OnMapReadyCallback() {
          @Override
          public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

            if (getActivity() != null) {
              // Only the user's own position needs a location permission; the request's marker
              // below is drawn either way.
              if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
              }
            }

            // The request is read from the cached repository. When it is not cached (opened from
            // a notification), the fragment's own onMapReady fetches it and setLocation draws it.
            iceRequest = IceRequestsSingletone.getInstance().getIceRequestsRepository().getByID(guid);
            // A request sent before the rider's first GPS fix has no position to mark.
            if (iceRequest == null || iceRequest.getLatitude() == null) return;

            LatLng latLng = new LatLng(iceRequest.getLatitude(), iceRequest.getLongitude());
            // Clears earlier markers, then centres the camera on the request at zoom 11 and opens
            // the marker's info window at once.
            mMap.clear();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11f));
            mMap.addMarker(new MarkerOptions()
                    .title("ICE Request from: " + iceRequest.getAuthor().getFullName())
                    .snippet(iceRequest.getUserMessage())
                    .position(latLng))
                    .showInfoWindow();
          }
        });
        mapView.getMapAsync(this);
      }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Reuses a nested bundle if one already exists under the key, otherwise attaches a new one,
      // then lets MapView write into it.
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
      // Because the fragment is registered only while resumed, changes announced while it is
      // paused do not reach it.
      IceRequestsSingletone.getInstance().addObserver(this);
      mapView.onResume();
    }

    @Override
    public void onPause() {
      super.onPause();
      IceRequestsSingletone.getInstance().removeObserver(this);
      mapView.onPause();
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
    public void onDestroy() {
      mapView.onDestroy();
      super.onDestroy();
    }

    @Override
    public void onLowMemory() {
      super.onLowMemory();
      mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
      mMap = googleMap;

      // The fetch result comes back through notifyChange, not through this method.
      IceRequestsService.view(getActivity(), guid);
    }

    /**
     * Runs on the main thread by way of ViewRequestFragment_, because the service announces
     * changes from its worker thread.
     */
    @UiThread
    void setLocation() {
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          mMap = googleMap;
          iceRequest = IceRequestsSingletone.getInstance().getIceRequestsRepository().getByID(guid);
          // Another fetch may have changed the repository before this request reached it.
          if (iceRequest == null || iceRequest.getLatitude() == null) return;

          LatLng latLng = new LatLng(iceRequest.getLatitude(), iceRequest.getLongitude());
          mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11f));
          mMap.addMarker(new MarkerOptions()
                  .title("ICE Request from: " + iceRequest.getAuthor().getFullName())
                  .snippet(iceRequest.getUserMessage())
                  .position(latLng))
                  .showInfoWindow();
        }
      });
    }

    @Override
    public void notifyError(Error error) {
      showError(error);
    }

    /**
     * Uses the same thread handoff as setLocation, since error text from the service arrives off
     * the main thread.
     */
    @UiThread
    void showError(Error error) {
      Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void notifyChange() {
      setLocation();
    }
  }
}
