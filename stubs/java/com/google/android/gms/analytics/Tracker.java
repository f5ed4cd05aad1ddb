// Stand-in for Google Play services' Analytics Tracker: only the members this app calls.
// A hit is written to the log with the current screen name; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Analytics", "tracker " + configResId + " screen " + screenName + ": " + hit);
    }
}
