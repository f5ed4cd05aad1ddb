/*
 * Subclass obtained through getInstance_ whose upload first checks that it runs on a background
 * thread, then defers to DropboxSupport.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Context;

import be.raldavex.dkvbelgium.PdfDocument;

import com.dropbox.core.v2.DbxClientV2;

import org.androidannotations.api.BackgroundExecutor;

public final class DropboxSupport_ extends DropboxSupport {
    private Context context_;

    private DropboxSupport_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static DropboxSupport_ getInstance_(Context context) {
        return new DropboxSupport_(context);
    }

    private void init_() {
    }

    /**
     * Only context_ changes; the context DropboxSupport keeps for content files and messages stays
     * the constructor's.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void upload(PdfDocument document, DbxClientV2 client)
            throws FileUploadException {
        // Fails the call when it is made on the main thread.
        BackgroundExecutor.checkBgThread();
        super.upload(document, client);
    }
}
