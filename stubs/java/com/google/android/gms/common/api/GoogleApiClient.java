// Stand-in for Google Play services' GoogleApiClient (a service on the device, not rebuilt):
// only the members this app calls. The stand-in services are on the device, so connecting
// always succeeds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private final Context context;
    private volatile boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS, null, null);
    }

    public void disconnect() {
        connected = false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stand-in serves every API, so the API and scopes are only accepted. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
