// Stand-in for Google Play services' Scope (an OAuth scope such as Drive.SCOPE_FILE): only what this app uses.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
