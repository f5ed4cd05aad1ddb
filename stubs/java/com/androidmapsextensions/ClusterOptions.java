// Stand-in for android-maps-extensions' ClusterOptions: only the members this app calls.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {
    private BitmapDescriptor icon;

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
