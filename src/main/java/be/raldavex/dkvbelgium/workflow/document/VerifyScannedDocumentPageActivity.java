/*
 * Shows the most recent page scanned for a ScannedDocument so the user can keep or discard it,
 * then returns the document to the caller. The document arrives as an extra and is also kept in
 * instance state, so it survives recreation. Keep returns RESULT_OK with the document unchanged.
 * Delete removes the last page scan and returns RESULT_CANCELED. Both results carry the document
 * under the "scannedDocument" key.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import be.raldavex.dkvbelgium.DKVActivity;
import be.raldavex.dkvbelgium.DKVTracking;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.ScannedDocument;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.photoview.PhotoView;

@EActivity(R.layout.verify_scanned_document_page)
public class VerifyScannedDocumentPageActivity
        extends DKVActivity
{
    @Bean
    DKVTracking tracking;

    @Extra
    @InstanceState
    ScannedDocument scannedDocument;
    @ViewById
    Toolbar toolbar;
    @ViewById
    PhotoView photoView;

    @AfterExtras
    void afterExtras()
    {
        // A missing document extra ends the activity, and the only trace is the log line.
        if (scannedDocument == null) {
            Log.e("XXX", "scannedDocument extra must not be null");
            finish();
        }
    }

    @AfterViews
    void afterViews()
    {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigateUp());
        getSupportActionBar().setTitle(R.string.verify_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // When the document has no last page URI, the photo view stays empty.
        String pageUri = scannedDocument.getLastPageUri(this);
        if (pageUri != null)
            photoView.setImageURI(Uri.parse(pageUri));
    }

    @Click(R.id.keepButton)
    void onKeepButtonTapped()
    {
        tracking.logAcceptDocumentPage();
        Intent result = new Intent();
        // The key matches the one the launching builder uses for the extra, so the caller reads
        // the result the same way it wrote the request.
        result.putExtra("scannedDocument", scannedDocument);
        setResult(RESULT_OK, result);
        finish();
    }

    @Click(R.id.deleteButton)
    void onDeleteButtonTapped()
    {
        tracking.logRejectDocumentPage();
        // The scan is removed before the document is put into the result, so the caller receives
        // the document without that page.
        scannedDocument.removeLastPageScan(this);
        Intent result = new Intent();
        result.putExtra("scannedDocument", scannedDocument);
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
