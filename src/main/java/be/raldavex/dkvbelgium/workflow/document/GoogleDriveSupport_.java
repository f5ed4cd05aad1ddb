/*
 * Subclass obtained through getInstance_ that loads dkvFolderName from the context's string
 * resources and makes upload check that it runs on a background thread before delegating.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Context;
import android.content.res.Resources;

import be.raldavex.dkvbelgium.PdfDocument;
import be.raldavex.dkvbelgium.R;

import com.google.android.gms.common.api.GoogleApiClient;

import org.androidannotations.api.BackgroundExecutor;

public final class GoogleDriveSupport_ extends GoogleDriveSupport {
    private Context context_;

    private GoogleDriveSupport_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static GoogleDriveSupport_ getInstance_(Context context) {
        return new GoogleDriveSupport_(context);
    }

    /**
     * Runs from the constructor and from rebind, so the folder name comes from the resources of
     * the most recently bound context.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        dkvFolderName = resources_.getString(R.string.google_drive_dkv_belgium_folder);
    }

    /**
     * The superclass context, used for the content file and error messages, is not replaced.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void upload(PdfDocument document, GoogleApiClient client)
            throws FileUploadException {
        BackgroundExecutor.checkBgThread();
        super.upload(document, client);
    }
}
