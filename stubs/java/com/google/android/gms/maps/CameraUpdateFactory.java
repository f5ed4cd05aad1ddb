// Stand-in for Google Play services' Maps CameraUpdateFactory: only the members this app calls.
// Bounds are fitted as the Maps renderer does: Web Mercator, a 256-pixel world at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((south + north) / 2))),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        // The share of the world's width and height that the bounds take.
        double xShare = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double yShare = (north - south) / (2 * Math.PI);
        double zoom = Math.min(log2((width - 2 * padding) / (256 * xShare)),
                log2((height - 2 * padding) / (256 * yShare)));
        return new CameraUpdate(new CameraPosition(center, (float) Math.max(0, Math.min(MAX_ZOOM, zoom))));
    }

    private static double mercatorY(double latitude) {
        double radians = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + radians / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
