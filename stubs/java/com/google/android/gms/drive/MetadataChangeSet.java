// Stand-in for Google Play services' MetadataChangeSet: only the members this app calls.
// The folder on the device keeps no MIME type: a file's type is read from its title.
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static final class Builder {
        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
