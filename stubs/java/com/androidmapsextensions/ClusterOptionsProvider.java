// Stand-in for android-maps-extensions' ClusterOptionsProvider: only the members this app calls.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
