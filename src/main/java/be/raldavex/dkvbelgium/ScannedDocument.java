package be.raldavex.dkvbelgium;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Pages scanned with the camera, in scan order. Each page is a JPEG file <pageId>.jpg stored in the
 * document's folder beside its JSON; only the page ids are serialized.
 */
public class ScannedDocument extends Document {

    private List<String> pageIds = new ArrayList<>();

    public ScannedDocument() {
        super();
    }

    public ScannedDocument(String mediCardCode, String type) {
        super(mediCardCode, type);
    }

    /**
     * A scan has no single content file: PdfDocument.from turns its pages into one.
     */
    @Override
    public File getContentFile(Context context) {
        return null;
    }

    public List<String> getPageIds() {
        return pageIds;
    }

    public void setPageIds(List<String> pageIds) {
        this.pageIds = pageIds;
    }

    /**
     * Stores the bitmap as the new last page.
     */
    public void addPage(Context context, Bitmap bitmap) throws IOException {
        String pageId = UUID.randomUUID().toString();
        OutputStream out = new BufferedOutputStream(new FileOutputStream(getPageFile(context, pageId)));
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Unable to encode page " + pageId);
            }
        } finally {
            IOUtils.closeQuietly(out);
        }
        pageIds.add(pageId);
    }

    public List<File> getPageFiles(Context context) {
        List<File> files = new ArrayList<>();
        for (String pageId : pageIds) {
            files.add(getPageFile(context, pageId));
        }
        return files;
    }

    public String getPageUriAt(Context context, int index) {
        return Uri.fromFile(getPageFile(context, pageIds.get(index))).toString();
    }

    /**
     * Returns null when there is no page.
     */
    public String getLastPageUri(Context context) {
        if (pageIds.isEmpty()) {
            return null;
        }
        return getPageUriAt(context, pageIds.size() - 1);
    }

    public void removeLastPageScan(Context context) {
        if (pageIds.isEmpty()) {
            return;
        }
        String pageId = pageIds.remove(pageIds.size() - 1);
        deleteQuietly(getPageFile(context, pageId));
    }

    private File getPageFile(Context context, String pageId) {
        return new File(getDocumentDir(context), pageId + ".jpg");
    }
}
