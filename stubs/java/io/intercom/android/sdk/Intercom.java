// Stand-in for the Intercom SDK (a remote messaging service, not rebuilt): only the members this
// app calls. Users and events are written to the log; nothing is sent anywhere.
package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class Intercom {
    private static final String TAG = "Intercom";
    private static final Intercom client = new Intercom();

    private Intercom() {
    }

    public static Intercom client() {
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        Log.d(TAG, "user " + registration.getUserId());
    }

    public void updateUser(Map<String, ?> attributes) {
        Log.d(TAG, "update " + attributes);
    }

    public void logEvent(String name) {
        Log.d(TAG, "event " + name);
    }

    public void logEvent(String name, Map<String, ?> metaData) {
        Log.d(TAG, "event " + name + " " + metaData);
    }
}
