// Stand-in for Google Play services' PendingResult: only the members this app calls.
// The stand-in's work is done on the device before the PendingResult is made, so await()
// returns at once; a callback is delivered on the main thread, as the real one is.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
