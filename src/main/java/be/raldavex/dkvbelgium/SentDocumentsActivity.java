/*
 * A screen that lists the documents stored for one card, most recently sent first, and lets the
 * user open, delete or resend each one. The card arrives as an intent extra. The list is rebuilt
 * from storage in afterViews and again in every onStart. The inner adapter turns each entry into a
 * SentDocumentItem row whose callbacks act on the list by position. Opening and resending both go
 * through ensurePdfDocument, which first turns a scanned document into a saved PDF. A resend
 * uploads through spiceManager with a progress dialog and records the outcome on the document; on
 * success it returns RESULT_OK and closes the screen.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import be.raldavex.dkvbelgium.service.PostUserDocumentBody;
import be.raldavex.dkvbelgium.service.PostUserDocumentRequest;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.sent_documents)
@OptionsMenu(R.menu.sent_documents_menu)
public class SentDocumentsActivity extends DKVActivity implements AbsListView.OnScrollListener {

    @Extra
    MediCard mediCard;

    @ViewById
    Toolbar toolbar;

    @ViewById
    ListView listView;

    @ViewById
    View noDocumentsView;

    @Bean
    DKVTracking tracking;

    @Bean
    UserManager userManager;

    /**
     * Kept across recreation, but reloadDocuments replaces it from storage whenever the views are
     * set up or the activity starts.
     */
    @InstanceState
    ArrayList<Document> documents;

    private Adapter adapter;
    /**
     * Read at callback time by the upload listeners. onStop sets it to null, so late progress
     * updates skip the dismissed dialog.
     */
    ProgressDialog progressDialog;
    /**
     * True once the open swipe drawers have been closed during the current scroll; it is reset on
     * every scroll state change.
     */
    private boolean drawersHaveAutoClosedOnScroll;

    @AfterExtras
    void afterExtras() {
        // Without a card there is nothing to list, so the activity finishes at once.
        if (mediCard == null) {
            Log.e("XXX", "mediCard extra must not be null");
            finish();
            return;
        }
    }

    @AfterViews
    void afterViews() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((v) -> onNavigateUp());
        getSupportActionBar().setTitle(R.string.sent_documents_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The documents must be loaded before the adapter is attached, because getCount reads the
        // list directly.
        reloadDocuments();

        this.adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnScrollListener(this);

    }

    @OptionsItem(R.id.menuItemHelp)
    void menuItemHelpClick() {
        new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                .setMessage(R.string.sent_documents_help_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void reloadDocuments() {
        // Wraps the stored list in a new ArrayList so it can be sorted, edited by position and
        // saved as instance state.
        this.documents = new ArrayList<>(Document.listForCard(this, mediCard));

        // Sorts newest sent first and puts undated documents last. If d1 was sent later than d2,
        // date2.compareTo(date1) is negative and d1 comes first. If only d1 has no date, the
        // result is 1 and d1 moves after d2. Two undated documents compare equal and, because the
        // sort is stable, keep their stored order.
        Collections.sort(documents, (d1, d2) -> {
            Date date1 = d1.getSentDate();
            Date date2 = d2.getSentDate();
            if (date1 == null) {
                return date2 == null ? 0 : 1;
            }
            if (date2 == null) {
                return -1;
            }
            return date2.compareTo(date1);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the screen comes back so the rows match what is stored now, then shows
        // the empty-state view only when the list is empty.
        reloadDocuments();
        adapter.notifyDataSetChanged();
        noDocumentsView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }


    @Override
    protected void onStop() {
        // Dismisses a showing upload dialog before the screen stops. The upload callbacks check
        // the field for null before using it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    @Click(R.id.scanAndSendButton)
    void scanAndSendButtonClick() {
        SelectDocumentTransferTypeActivity_
                .intent(this)
                .mediCard(mediCard)
                .start();
        // Finishes this screen so that leaving the transfer-type picker does not return here.
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        drawersHaveAutoClosedOnScroll = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // onScroll fires many times during one gesture, so the drawers are closed only once until
        // the scroll state changes again.
        if (drawersHaveAutoClosedOnScroll) {
            return;
        }

        for (int i = 0; i < visibleItemCount; i++) {
            // Only the visible children exist as views; a row whose swipe layout is not bound yet
            // is skipped.
            SentDocumentItem child = (SentDocumentItem)listView.getChildAt(i);
            if (child == null || child.swipeLayout == null) {
                continue;
            }
            child.swipeLayout.close(true);
        }

        drawersHaveAutoClosedOnScroll = true;
    }

    /**
     * Returns the entry at position as a PdfDocument, converting a ScannedDocument the first time.
     * It returns null after showing an error dialog if the conversion fails, and null with no
     * dialog for any other document type.
     */
    private PdfDocument ensurePdfDocument(int position) {

        Document document = documents.get(position);
        if (document instanceof PdfDocument) {
            return (PdfDocument) document;
        }

        if (document instanceof ScannedDocument) {
            try {
                PdfDocument pdfDocument = PdfDocument.from(SentDocumentsActivity.this, (ScannedDocument) document);
                pdfDocument.save(SentDocumentsActivity.this);
                // The page images are deleted only after the PDF has been saved, so if creating or
                // saving the PDF throws, the scan stays intact.
                for (File pageFile : ((ScannedDocument) document).getPageFiles(SentDocumentsActivity.this)) {
                    pageFile.delete();
                }

                // we have to replace the stored document
                documents.set(position, pdfDocument);
                
                return pdfDocument;
            } catch (Exception e) {
                new AlertDialog.Builder(SentDocumentsActivity.this, R.style.DKVDialogTheme)
                        .setMessage(getString(R.string.error_processing_document, "support@company.example"))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }

        return null;
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return documents.size();
        }

        @Override
        public Document getItem(int position) {
            return documents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions are used as ids, so the ids shift when a row is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Activity activity = SentDocumentsActivity.this;

            SentDocumentItem view;
            // Reuses a recycled row when the list offers one. Otherwise it builds a new row
            // through the subclass, so the row's views are bound.
            if (!(convertView instanceof SentDocumentItem)) {
                view = SentDocumentItem_.build(activity);
            } else {
                view = (SentDocumentItem)convertView;
            }

            // A recycled row may still have its drawer open from its earlier position, so the
            // drawer is closed without animation before the row is rebound.
            view.swipeLayout.close(false);
            // Backgrounds alternate: position 0 is white, 1 is light grey, 2 is white again.
            view.swipeLayout.setBackgroundResource(position % 2 == 0 ? R.color.white : R.color.light_grey);
            view.setDocument(getItem(position));
            // The listeners capture this position, so each callback acts on the entry at the index
            // the row had when it was last bound.
            view.setRetryClickListener((document) -> {

                PdfDocument pdfDocument = ensurePdfDocument(position);
                if (pdfDocument == null) {
                    return;
                }

                tracking.logSendDocument(document.getName());

                PostUserDocumentBody body = new PostUserDocumentBody(activity, pdfDocument);

                progressDialog = new ProgressDialog(activity, R.style.DKVDialogTheme);
                progressDialog.setMessage(getString(R.string.sending_document));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                progressDialog.show();

                // Marked queued with a send time before the upload starts. These values are saved
                // only once the request succeeds or fails.
                pdfDocument.setSentDate(new Date());
                pdfDocument.setSentStatus(Document.Status.QUEUED);

                body.setProgressListener((progress, max) -> {
                    ProgressDialog dialog = progressDialog;
                    // The dialog is cleared when the activity stops during the upload.
                    if (dialog != null) {
                        dialog.setMax(max);
                        dialog.setProgress(progress);
                    }
                });

                DKVUser user = userManager.get();
                PostUserDocumentRequest request = new PostUserDocumentRequest(user.getId(), body);
                spiceManager.execute(request, new RequestListener<Void>() {

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        tracking.logErrorSendingDocument(spiceException);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // On failure the send time is cleared, the status becomes FAILED, and the
                        // document is saved, so after the next reload its row shows the retry
                        // button.
                        pdfDocument.setSentDate(null);
                        pdfDocument.setSentStatus(Document.Status.FAILED);
                        pdfDocument.save(activity);

                        new AlertDialog.Builder(activity, R.style.DKVDialogTheme)
                                .setTitle(R.string.document_sent_failure_title)
                                .setMessage(Utils.getErrorMessage(spiceException))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }

                    @Override
                    public void onRequestSuccess(Void aVoid) {
                        tracking.logDocumentSent();

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // The send time is replaced with the completion time, overwriting the one
                        // set when the document was queued.
                        pdfDocument.setSentDate(new Date());
                        pdfDocument.setSentStatus(Document.Status.SENT);
                        pdfDocument.save(activity);

                        new AlertDialog.Builder(activity, R.style.DKVDialogTheme)
                                .setTitle(R.string.document_sent_success_title)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    // Tells the caller not to start another scan, then closes this
                                    // screen with RESULT_OK.
                                    intent.putExtra("scanNextDocument", false);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                })
                                .show();
                    }
                });
            });
            view.setOnDeleteClickListener((document -> {
                // Deletes the stored document first, then removes the in-memory entry at the
                // captured position and refreshes both the list and the empty-state view.
                document.delete(activity);
                documents.remove(position);
                adapter.notifyDataSetChanged();
                noDocumentsView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                Toast.makeText(activity, R.string.document_deleted_successfully, Toast.LENGTH_SHORT).show();
            }));
            view.setOnDocumentClickListener((document) -> {
                // Converts a scan first if needed. If the conversion fails, the user stays on this
                // screen with the error dialog instead of opening the viewer.
                PdfDocument pdfDocument = ensurePdfDocument(position);
                if (pdfDocument == null) {
                    return;
                }

                PdfViewActivity_.intent(activity)
                        .document(pdfDocument)
                        .title(pdfDocument.getName())
                        .start();
            });

            return view;
        }
    }
}
