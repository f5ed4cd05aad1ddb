// Stand-in for Google Play services' Analytics (a service on the device, not rebuilt):
// only the members this app calls. Hits stay on the device (see Tracker).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's XML configuration; the stand-in keeps only the id. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
