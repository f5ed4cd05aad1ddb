// Stand-in for Google Play services' DriveFolder: only the members this app calls (see Drive).
// A folder holds one child per title, as the folder on the device does.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DriveFolder {
    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    private File dir(GoogleApiClient client) {
        return new File(Drive.root(client.getContext()), driveId.path);
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        File[] children = dir(client).listFiles();
        if (children == null) {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(
                    Drive.failure("Not a Drive folder: " + driveId.path), new MetadataBuffer(new ArrayList<>())));
        }
        Arrays.sort(children);
        List<Metadata> matches = new ArrayList<>();
        for (File child : children) {
            Metadata metadata = new Metadata(child.getName(), child.isDirectory(),
                    new DriveId(driveId.child(child.getName())));
            if (query.matches(metadata)) {
                matches.add(metadata);
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(Drive.success(), new MetadataBuffer(matches)));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File folder = new File(dir(client), String.valueOf(changeSet.title));
        // A title that is already taken makes mkdir fail, so a second folder with the same title
        // is refused, unlike Google Drive, which lets folders in one parent share a title.
        if (changeSet.title == null || !folder.mkdir()) {
            return new PendingResult<>(new DriveFolderResult(
                    Drive.failure("Cannot create the Drive folder " + changeSet.title), null));
        }
        return new PendingResult<>(new DriveFolderResult(Drive.success(),
                new DriveFolder(new DriveId(driveId.child(changeSet.title)))));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        File file = new File(dir(client), String.valueOf(changeSet.title));
        // A file whose title is already taken is refused, unlike Google Drive, which lets files in
        // one folder share a title.
        if (changeSet.title == null || file.exists()) {
            return new PendingResult<>(new DriveFileResult(
                    Drive.failure("Cannot create the Drive file " + changeSet.title)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(contents.written());
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(Drive.failure(e.getMessage())));
        }
        return new PendingResult<>(new DriveFileResult(Drive.success()));
    }

    public static final class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder driveFolder;

        DriveFolderResult(Status status, DriveFolder driveFolder) {
            this.status = status;
            this.driveFolder = driveFolder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return driveFolder;
        }
    }

    public static final class DriveFileResult implements Result {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
