// Stand-in for Google Play services' Status: only the members this app calls.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;
    private final String statusMessage;

    /** statusCode 0 is success; any other code is a failure described by statusMessage. */
    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
