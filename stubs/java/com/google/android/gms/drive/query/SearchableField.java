// Stand-in for Google Play services' Drive SearchableField: only the field this app queries.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField();

    private SearchableField() {
    }

    String valueOf(Metadata metadata) {
        return metadata.getTitle();
    }
}
