// Stand-in for android-maps-extensions' Marker (see GoogleMap): only the members this app calls,
// and isVisible/showInfoWindow, through which the stand-in map is looked at and tapped.
package com.androidmapsextensions;

import java.util.Collections;
import java.util.List;

public class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private boolean visible = true;

    Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public Object getData() {
        return options.data;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** The stand-in map forms no clusters: every marker stands for itself. */
    public boolean isCluster() {
        return false;
    }

    public List<Marker> getMarkers() {
        return Collections.singletonList(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }
}
