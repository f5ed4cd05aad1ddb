// Stand-in for android-maps-extensions' ClusteringSettings: only the members this app calls.
// The stand-in map keeps the settings but forms no clusters.
package com.androidmapsextensions;

public class ClusteringSettings {
    private boolean enabled;
    private boolean addMarkersDynamically;
    private ClusterOptionsProvider clusterOptionsProvider;

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        this.clusterOptionsProvider = provider;
        return this;
    }
}
