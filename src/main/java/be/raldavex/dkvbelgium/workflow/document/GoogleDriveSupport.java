/*
 * Uploads a document's PDF content file into a folder under the Google Drive root whose title is
 * dkvFolderName, creating that folder when the root has no child with that title. upload finds or
 * creates the folder, copies the file bytes into new Drive contents, asks
 * determineFileNameForDocument for a title not yet used in that folder, then creates the file
 * there. Every Drive call blocks on await, so upload must run off the main thread; each failure
 * surfaces as a FileUploadException with a resource message.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Context;
import android.util.Log;

import be.raldavex.dkvbelgium.PdfDocument;
import be.raldavex.dkvbelgium.R;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeBackground;
import org.androidannotations.annotations.res.StringRes;
import org.apache.commons.io.IOUtils;

@EBean
public class GoogleDriveSupport {
    /**
     * Filled from the string resource by the subclass's init_; an instance made with the plain
     * constructor leaves it null.
     */
    @StringRes(R.string.google_drive_dkv_belgium_folder)
    String dkvFolderName;

    private final Context context;

    public GoogleDriveSupport(Context context) {
        this.context = context;
    }

    @SupposeBackground
    public void upload(PdfDocument document, GoogleApiClient client) throws FileUploadException {
        // Matches root children whose title equals the folder name exactly, files and folders
        // alike, hence the isFolder check below.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, dkvFolderName))
                .build();

        DriveFolder mainFolder = Drive.DriveApi.getRootFolder(client);
        DriveApi.MetadataBufferResult results = mainFolder.queryChildren(client, query).await();
        if (!results.getStatus().isSuccess()) {
            throw new FileUploadException(context.getString(R.string.google_drive_error_locating_dkv_folder));
        }

        DriveFolder dkvFolder;
        // No child has that title, so the folder is created and used directly.
        if (results.getMetadataBuffer().getCount() == 0) {
            // no DKV folder yet
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(dkvFolderName)
                    .build();
            DriveFolder.DriveFolderResult creationResults = mainFolder.createFolder(client, changeSet).await();
            if (!creationResults.getStatus().isSuccess()) {
                // The query buffer is released before each early exit, just as the shared release
                // below does for the paths that go on.
                results.getMetadataBuffer().release();
                throw new FileUploadException(context.getString(R.string.google_drive_error_creating_dkv_folder));
            }
            dkvFolder = creationResults.getDriveFolder();
        } else {
            // Only the first match counts: if several root children share the title and the first
            // is a file, the upload fails even when a later one is a folder.
            Metadata metadata = results.getMetadataBuffer().get(0);
            if (!metadata.isFolder()) {
                results.getMetadataBuffer().release();
                throw new FileUploadException(context.getString(R.string.google_drive_error_dkv_folder_is_a_file));
            } else {
                dkvFolder = metadata.getDriveId().asDriveFolder();
            }
        }
        results.getMetadataBuffer().release();

        DriveApi.DriveContentsResult contentsResult = Drive.DriveApi.newDriveContents(client).await();
        if (!contentsResult.getStatus().isSuccess()) {
            throw new FileUploadException(context.getString(R.string.google_drive_error_creating_document));
        }
        DriveContents driveContents;
        // The whole file is copied into the contents before the title is chosen; a read or write
        // error here ends the upload before any file is created in the folder.
        try (FileInputStream in = new FileInputStream(document.getContentFile(context))) {
            driveContents = contentsResult.getDriveContents();
            IOUtils.copy(in, driveContents.getOutputStream());
        } catch (IOException e) {
            // A read or write failure is logged and fails the upload.
            Log.e("GD", "Unable to upload to Google Drive", e);
            throw new FileUploadException(context.getString(R.string.google_drive_error_writing_document), e);
        }
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(determineFileNameForDocument(document, dkvFolder, client))
                .setMimeType("application/pdf")
                .build();
        DriveFolder.DriveFileResult writeResults = dkvFolder.createFile(client, changeSet, driveContents).await();
        if (!writeResults.getStatus().isSuccess()) {
            throw new FileUploadException(context.getString(R.string.google_drive_error_writing_document));
        }
        Log.e("GD", "Uploaded to Google Drive!!!");
    }

    /**
     * Builds a title not yet present in the folder. The query keeps titles containing the name,
     * and startsWith narrows them to those beginning with it; the loop then tries name.pdf,
     * name(1).pdf, name(2).pdf and returns the first absent one. With Invoice.pdf and
     * Invoice(1).pdf present it returns Invoice(2).pdf. The set is finite, so the loop ends.
     */
    private String determineFileNameForDocument(PdfDocument document, DriveFolder folder, GoogleApiClient apiClient) throws FileUploadException {
        Query query = new Query.Builder()
                .addFilter(Filters.contains(SearchableField.TITLE, document.getName()))
                .build();
        DriveApi.MetadataBufferResult result = folder.queryChildren(apiClient, query).await();
        if (!result.getStatus().isSuccess()) {
            result.release();
            throw new FileUploadException(context.getString(R.string.google_drive_error_creating_document));
        }
        MetadataBuffer buffer = result.getMetadataBuffer();
        Set<String> existingNames = new HashSet<>(buffer.getCount());
        for (int i = 0; i < buffer.getCount(); i += 1) {
            Metadata metadata = buffer.get(i);
            String title = metadata.getTitle();
            if (title.startsWith(document.getName())) {
                existingNames.add(title);
            }
        }
        result.release();

        int i = 0;
        while (true) {
            String test = createFileName(document.getName(), i);
            i += 1;
            if (!existingNames.contains(test)) {
                return test;
            }
        }
    }

    /**
     * A version of 0 or below adds no suffix: ("Scan", 0) gives Scan.pdf, ("Scan", 3) gives
     * Scan(3).pdf.
     */
    private String createFileName(String prefix, int version) {
        return prefix
                + (version < 1 ? "" : "(" + version + ")")
                + ".pdf";
    }
}
