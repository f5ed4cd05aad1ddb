// Stand-in for Google Play services' Drive query Filters: only the members this app calls.
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static Filter eq(SearchableField field, String value) {
        return metadata -> value.equals(field.valueOf(metadata));
    }

    public static Filter contains(SearchableField field, String value) {
        return metadata -> field.valueOf(metadata).contains(value);
    }
}
