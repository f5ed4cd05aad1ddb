/*
 * Screen started with one MediCard extra, offering two ways to submit an expense document for that
 * card. @InstanceState keeps the card across recreation. If the card is null, afterExtras finishes
 * the activity and afterViews skips all setup, so the click handlers rely on a non-null card. The
 * scan path creates a fresh ScannedDocument tied to the card's code and passes both to the
 * scanning screen, while the import path passes only the card.
 */
package be.raldavex.dkvbelgium;

import android.support.v7.widget.Toolbar;
import android.util.Log;

import be.raldavex.dkvbelgium.workflow.document.ImportDocumentActivity_;
import be.raldavex.dkvbelgium.workflow.document.ScanDocumentActivity_;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

/**
 * Chooses how a document for the card is submitted: scanned with the camera, or imported as a PDF.
 */
@EActivity(R.layout.select_document_transfer_type)
public class SelectDocumentTransferTypeActivity extends DKVActivity {

    @Extra
    @InstanceState
    MediCard mediCard;

    @ViewById
    Toolbar toolbar;

    @ViewById
    MediCardView mediCardView;

    @AfterExtras
    void afterExtras() {
        // Runs from init_ and again each time setIntent replaces the intent, in both cases before
        // saved state is restored.
        if (mediCard == null) {
            Log.e("XXX", "mediCard extra must not be null");
            finish();
        }
    }

    @AfterViews
    void afterViews() {
        // finish() does not stop onCreate, so views are still bound. This guard keeps setup from
        // touching a null card.
        if (mediCard == null) {
            return;
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigateUp());
        getSupportActionBar().setTitle(getString(R.string.submit_expenses_label, mediCard.getNullSafeFirstName()));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mediCardView.withMedicard(mediCard);
    }

    @Click(R.id.scanButton)
    void scanButtonClick() {
        // A new document is made on every click. Its type is the text of the medical-expenses
        // string resource.
        ScannedDocument scannedDocument = new ScannedDocument(mediCard.getCode(),
                getString(R.string.document_type_medical_expenses_button_label));
        ScanDocumentActivity_.intent(this)
                .mediCard(mediCard)
                .scannedDocument(scannedDocument)
                .start();
    }

    @Click(R.id.importButton)
    void importButtonClick() {
        ImportDocumentActivity_.intent(this)
                .mediCard(mediCard)
                .start();
    }
}
