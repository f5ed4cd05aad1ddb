// Stand-in for Google Play services' Metadata: only the members this app calls (see Drive).
package com.google.android.gms.drive;

public final class Metadata {
    private final String title;
    private final boolean folder;
    private final DriveId driveId;

    Metadata(String title, boolean folder, DriveId driveId) {
        this.title = title;
        this.folder = folder;
        this.driveId = driveId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        return folder;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
