// Stand-in for android-maps-extensions' OnMapReadyCallback (the extensions need the Maps renderer,
// a service on the device, not rebuilt): only the members this app calls.
package com.androidmapsextensions;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
