// Stand-in for Google Play services' Maps CameraUpdate: the camera position a request asks for
// (read by the stand-in renderer, com.androidmapsextensions.GoogleMap).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getCameraPosition() {
        return position;
    }
}
