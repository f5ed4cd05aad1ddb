// Stand-in for Google Play services' DriveFile: only the members this app calls (see Drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    /** The whole file is at hand, so the listener hears once that every byte has arrived. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        File file = new File(Drive.root(client.getContext()), driveId.path);
        try {
            FileInputStream in = new FileInputStream(file);
            if (listener != null) {
                listener.onProgress(file.length(), file.length());
            }
            return new PendingResult<>(new DriveApi.DriveContentsResult(Drive.success(), new DriveContents(in)));
        } catch (FileNotFoundException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(
                    Drive.failure("No such file in Drive: " + driveId.path), null));
        }
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
