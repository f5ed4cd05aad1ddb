// Stand-in for android-maps-extensions' MapView (the extensions need the Maps renderer, a service
// on the device, not rebuilt): only the members this app calls. It draws no map; it holds the
// stand-in GoogleMap, and the info window that map opens is shown as a child of this view.
package com.androidmapsextensions;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The map is handed over on the main thread, after the call returns, as the renderer does. */
    public void getExtendedMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    // The lifecycle calls start and stop the renderer's drawing: the stand-in draws nothing.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
