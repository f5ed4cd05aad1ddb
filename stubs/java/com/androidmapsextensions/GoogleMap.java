// Stand-in for android-maps-extensions' GoogleMap (the extensions need the Maps renderer, a service
// on the device, not rebuilt): only the members this app calls. It keeps the markers, their
// visibility and data, the clustering settings (it forms no clusters), the info-window adapter and
// click listener, the my-location and UI settings, and where the camera was sent
// (getCameraPosition). Marker.showInfoWindow() asks the adapter for the window and shows it in the
// MapView; a click on that window goes to the info-window click listener.
package com.androidmapsextensions;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private ClusteringSettings clusteringSettings = new ClusteringSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private boolean myLocationEnabled;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private View infoWindow;
    private Marker infoWindowMarker;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        markers.clear();
    }

    public void setClustering(ClusteringSettings clusteringSettings) {
        this.clusteringSettings = clusteringSettings;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        this.onMyLocationButtonClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    /** The camera goes to the requested position at once: the stand-in has no animation to run. */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    void showInfoWindow(Marker marker) {
        hideInfoWindow(infoWindowMarker);
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(mapView.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        if (window == null) {
            return;
        }
        window.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindow = window;
        infoWindowMarker = marker;
        mapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void hideInfoWindow(Marker marker) {
        if (marker == null || marker != infoWindowMarker) {
            return;
        }
        mapView.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
