/*
 * Stores each document as a JSON record in its own folder, at Documents/<card code>/<id> under the
 * app's files directory, with the record file named after the id. Subclasses supply the content
 * file through getContentFile. save writes the record through a temporary file and a rename.
 * listForCard rebuilds a card's documents from those folders, choosing PdfDocument when an
 * <id>.pdf sits in the folder and ScannedDocument otherwise. The folder path is cached lazily in a
 * transient field, so the first use after construction or deserialization needs a non-null
 * Context.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class Document
    implements Serializable {

    public enum Status {
        SENT,
        FAILED,
        QUEUED;
    }

    private String id;
    private String mediCardCode;
    private String name;
    private String type;
    private Date created;
    private Date sentDate;
    /**
     * New and freshly deserialized documents start as QUEUED unless the stored record says
     * otherwise.
     */
    private Status sentStatus = Status.QUEUED;

    /**
     * Left out of Java serialization and rebuilt on demand by ensureDocumentDirectory.
     */
    private transient File documentDir;

    public Document() {
    }

    /**
     * id and created come from one timestamp, so the id is the creation time in milliseconds as
     * text. For example, now = 42000 gives id "42000" and a created date 42000 ms after the epoch.
     */
    public Document(String mediCardCode, String type) {
        long now = System.currentTimeMillis();

        this.id = String.valueOf(now);
        this.created = new Date(now);
        this.mediCardCode = mediCardCode;
        this.type = type;
    }

    /**
     * After the first call the cached folder is returned as is, so later changes to mediCardCode
     * or id do not move it. Both fields must therefore be set before the first call. The context
     * is checked only on that first call, and a null one then raises IllegalStateException.
     * Missing parent folders are created.
     */
    private synchronized File ensureDocumentDirectory(Context context) {
        if (documentDir != null) {
            return documentDir;
        }
        if (context == null) {
            throw new IllegalStateException("make sure to call setContext(..) first");
        }
        documentDir = new File(context.getFilesDir(), "Documents/" + mediCardCode + "/" + id);
        if (!documentDir.exists()) {
            documentDir.mkdirs();
        }
        return documentDir;
    }

    /**
     * The record goes to <documentDir>/<id>. Any IOException, including a failed rename, removes
     * the temporary .new file and surfaces as IllegalStateException, so callers get an unchecked
     * exception rather than a return value.
     */
    public void save(Context context) {
        ensureDocumentDirectory(context);
        File file = new File(documentDir, id);
        file.getParentFile().mkdirs();
        // Written beside the old file first, so that a failed write leaves the old file whole.
        File newFile = new File(documentDir, id + ".new");
        try {
            Utils.JSON.writeValue(newFile, this);
            if (file.exists()) {
                deleteQuietly(file);
            }
            if (!newFile.renameTo(file)) {
                throw new IOException("Unable to rename " + newFile + " to " + file);
            }
        } catch (IOException e) {
            Log.e("XXX", "Unable to save document", e);
            deleteQuietly(newFile);
            throw new IllegalStateException("Unable to save document", e);
        }
    }

    /**
     * Whether save has stored this document's record, in the file that listForCard reads back.
     */
    public boolean isSaved(Context context) {
        return new File(ensureDocumentDirectory(context), id).exists();
    }

    /**
     * Removes the whole document folder, taking the content files with the record.
     */
    public void delete(Context context) {
        deleteQuietly(ensureDocumentDirectory(context));
    }

    /**
     * A null or missing file is a no-op. Delete failures are only logged, so callers carry on
     * regardless.
     */
    protected static void deleteQuietly(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            Log.e("XXX", "unable to delete dir", e);
        }
    }

    /**
     * A missing folder, a plain file in its place, or a null listing each yield an empty immutable
     * list. Only subfolders are read; each must hold a record file named like the folder. Any
     * exception while reading deletes that whole folder, so an unreadable record is removed for
     * good. A record without an id takes the folder name. Result order follows listFiles.
     */
    public static List<Document> listForCard(Context context, MediCard mediCard) {
        File dir = new File(context.getFilesDir(), "Documents/" + mediCard.getCode());
        if (!dir.exists() || !dir.isDirectory()) {
            return Collections.emptyList();
        }
        List<Document> result = new ArrayList<>();
        File[] dirs = dir.listFiles();
        if (dirs == null) {
            return Collections.emptyList();
        }
        for (File documentFolder : dirs) {
            if (!documentFolder.isDirectory()) {
                continue;
            }
            try {
                Document document = Utils.JSON.readValue(
                    new File(documentFolder, documentFolder.getName()),
                    getDocumentTypeForDirectory(documentFolder));
                if (document.getId() == null) {
                    document.setId(documentFolder.getName());
                }
                result.add(document);
            } catch (Exception e) {
                Log.e("XXX", "Problem loading document, it will be removed to avoid future failures", e);
                deleteQuietly(documentFolder);
            }
        }
        return result;
    }

    /**
     * For example, a folder "42000" containing "42000.pdf" loads as PdfDocument. Any other folder
     * loads as ScannedDocument.
     */
    private static Class<? extends Document> getDocumentTypeForDirectory(File documentFolder) {
        File pdf = new File(documentFolder, documentFolder.getName() + ".pdf");
        if (pdf.exists()) {
            return PdfDocument.class;
        }
        return ScannedDocument.class;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Serialized under the JSON key "medicardCode", which differs in case from the field name.
     */
    @JsonProperty("medicardCode")
    public String getMediCardCode() {
        return mediCardCode;
    }

    public void setMediCardCode(String mediCardCode) {
        this.mediCardCode = mediCardCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public Status getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(Status sentStatus) {
        this.sentStatus = sentStatus;
    }

    public abstract File getContentFile(Context context);

    /**
     * Creates the folder if needed, so subclasses can place content files in it right away.
     */
    protected File getDocumentDir(Context context) {
        ensureDocumentDirectory(context);
        return documentDir;
    }
}
