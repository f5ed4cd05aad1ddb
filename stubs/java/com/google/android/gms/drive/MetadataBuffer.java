// Stand-in for Google Play services' MetadataBuffer: only the members this app calls.
package com.google.android.gms.drive;

import java.util.List;

public final class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    /** The items are plain objects: there is nothing to free. */
    public void release() {
    }
}
