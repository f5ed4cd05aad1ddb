/*
 * Runs the last step of sending a scanned document: the user confirms the scan is complete, names
 * it, and it is uploaded. A send click first connects Google Drive on a background thread through
 * doConnectGoogleDrive, then doConnectDropbox on the UI thread, which may leave for a Dropbox
 * sign-in and resume from onStart. promptForName then leads to sendDocument, which builds a PDF
 * and sizes one progress bar for every destination. Phase 1 posts the PDF to the server, phase 2
 * uploads to Drive and phase 3 to Dropbox, and doSendFinished shows the result. googleApiClient,
 * dropboxClient, startedDropboxAuth, googleDriveError, documentByteCount and the two dialogs are
 * shared across these steps.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import be.raldavex.dkvbelgium.DKVActivity;
import be.raldavex.dkvbelgium.DKVTracking;
import be.raldavex.dkvbelgium.DKVUser;
import be.raldavex.dkvbelgium.Document;
import be.raldavex.dkvbelgium.DrawerActivity_;
import be.raldavex.dkvbelgium.EditTextAndMessageView;
import be.raldavex.dkvbelgium.EditTextAndMessageView_;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.PdfDocument;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.ScannedDocument;
import be.raldavex.dkvbelgium.UserManager;
import be.raldavex.dkvbelgium.Utils;
import be.raldavex.dkvbelgium.service.PostUserDocumentBody;
import be.raldavex.dkvbelgium.service.PostUserDocumentRequest;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.ready_to_send_scanned_document)
public class ReadyToSendScannedDocumentActivity extends DKVActivity {

    /**
     * Matches the Drive resolution screen's result so that onGoogleDriveResolution receives it.
     */
    private static final int REQUEST_CODE_RESOLUTION = 112;

    @ViewById
    Toolbar toolbar;

    @ViewById
    TextView questionTextView;

    @ViewById
    TextView addDocumentTextView;

    @ViewById
    View addDocumentView;

    @ViewById
    View sendDocumentView;

    @StringRes(R.string.dropbox_api_key)
    String dropboxApiKey;

    /**
     * Kept in saved instance state as well as read from the intent, so recreating the screen keeps
     * the card and the document being built.
     */
    @InstanceState
    @Extra
    MediCard mediCard;

    @InstanceState
    @Extra
    ScannedDocument scannedDocument;

    @Bean
    DKVTracking tracking;

    @Bean
    UserManager userManager;

    /**
     * Built once in doConnectGoogleDrive, used by the phase 2 upload and disconnected in onDestroy
     * or when Drive upload is turned off.
     */
    GoogleApiClient googleApiClient;
    /**
     * Holds the send flow's callback while the resolution screen is open; each branch of
     * onGoogleDriveResolution clears it after use.
     */
    ConnectionCallback pendingGoogleDriveResolutionCallback;
    /**
     * Set by phase 2 when the Drive upload fails and read by doSendFinished to pick the success
     * title.
     */
    boolean googleDriveError;

    /**
     * Built once a token is known and reused by later sends; set to null when Dropbox upload is
     * turned off.
     */
    DbxClientV2 dropboxClient;
    /**
     * True from the moment the user agrees to sign in until doConnectDropbox runs again, so that
     * returning from the sign-in screen resumes the flow.
     */
    boolean startedDropboxAuth;

    /**
     * Size of the PDF in bytes; each destination takes this many units on the progress bar.
     */
    private int documentByteCount;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    /**
     * Closes the screen at the first missing extra, checking mediCard before scannedDocument.
     */
    @AfterExtras
    void afterExtras() {
        if (mediCard == null) {
            Log.e("XXX", "mediCard extra must not be null");
            finish();
        } else if (scannedDocument == null) {
            Log.e("XXX", "scannedDocument extra must not be null");
            finish();
        }
    }

    @AfterViews
    void afterViews() {
        final ReadyToSendScannedDocumentActivity activity = this;

        this.setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationOnClickListener(v -> activity.onNavigateUp());
        this.getSupportActionBar().setTitle(R.string.verify_page_title);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.questionTextView.setText(getString(R.string.scanned_everything_question,
                mediCard.getNullSafeFirstName()));
        this.addDocumentTextView.setText(getString(R.string.add_new_document_button_label,
                mediCard.getNullSafeFirstName()));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starting the Dropbox sign-in opens another screen, so coming back triggers onStart, and
        // the flag tells it to carry on with the send.
        if (startedDropboxAuth) {
            doContinueAfterDropboxAuth();
        }
    }

    @Override
    protected void onStop() {
        // Dialogs are dismissed and cleared when the screen stops; with progressDialog null, the
        // progress listener and incrementFileUploadProgressCounter do nothing.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The Drive client lives as long as this screen.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * CLEAR_TOP goes back to the scan screen if it is already in the stack, handing it the same
     * card and document so more pages can be added.
     */
    @Click(R.id.addDocumentView)
    void onAddDocumentClick() {
        tracking.logOpenScreen("Scan Page");
        ScanDocumentActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .mediCard(mediCard)
                .scannedDocument(scannedDocument)
                .start();
    }

    @Click({R.id.sendDocumentView, R.id.sendButton})
    void sendButtonClick() {
        final ReadyToSendScannedDocumentActivity activity = this;
        // A null errorMessage means carry on, whether Drive connected or Drive upload is off; for
        // example, with the preference off the result is (false, null), which goes straight to
        // doConnectDropbox.
        doConnectGoogleDrive((success, errorMessage) -> {
            if (errorMessage != null) {
                activity.popupGoogleDriveErrorAlert(errorMessage);
            } else {
                activity.doConnectDropbox();
            }
        });
    }

    /**
     * Runs off the UI thread because blockingConnect waits up to 10 seconds; the callbacks it
     * reaches, such as doConnectDropbox and popupGoogleDriveErrorAlert, are posted back to the UI
     * thread.
     */
    @Background
    void doConnectGoogleDrive(ConnectionCallback callback) {
        // With Drive upload off, any client is dropped so that turning it on later builds a new
        // one, and no error is reported.
        if (!preferences.googleDriveUploadEnabled().get()) {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
                googleApiClient = null;
            }
            callback.connected(false, null);
            return;
        }

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .build();
        }

        ConnectionResult connectionResult = googleApiClient.blockingConnect(10, TimeUnit.SECONDS);

        if (connectionResult.isSuccess()) {
            callback.connected(true, null);
        } else if (connectionResult.hasResolution()) {
            try {
                pendingGoogleDriveResolutionCallback = callback;
                connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                Log.e("XXX", "Exception while starting resolution activity", e);
                callback.connected(false, getString(R.string.google_drive_error_connecting));
            }
        } else {
            // With no resolution, the error code and user id are logged, and the generic message
            // is used when the connection result has no text of its own.
            DKVUser user = userManager.get();
            Log.e(ReadyToSendScannedDocumentActivity.class.getCanonicalName(), String.format(Locale.US,
                    "Google Drive error code %d when connecting user %s when sending document",
                    connectionResult.getErrorCode(), user != null ? user.getId() : null));
            String errorMessage = connectionResult.getErrorMessage();
            if (errorMessage == null) {
                errorMessage = getString(R.string.google_drive_error_connecting);
            }
            callback.connected(false, errorMessage);
        }
    }

    /**
     * On RESULT_OK it reports success if the client is now connected, otherwise it connects again
     * with the same callback. Any other result reports the generic error, which leads to the offer
     * to turn Drive upload off.
     */
    @OnActivityResult(REQUEST_CODE_RESOLUTION)
    void onGoogleDriveResolution(int resultCode) {
        if (resultCode == RESULT_OK) {
            if (googleApiClient.isConnected()) {
                pendingGoogleDriveResolutionCallback.connected(true, null);
                pendingGoogleDriveResolutionCallback = null;
            } else {
                doConnectGoogleDrive(pendingGoogleDriveResolutionCallback);
                pendingGoogleDriveResolutionCallback = null;
            }
        } else {
            DKVUser user = userManager.get();
            Log.e(ReadyToSendScannedDocumentActivity.class.getCanonicalName(), String.format(Locale.US,
                    "Google Drive result code %d on resolution for user %s when sending document",
                    resultCode, user == null ? null : user.getId()));
            pendingGoogleDriveResolutionCallback.connected(false, getString(R.string.google_drive_error_connecting));
            pendingGoogleDriveResolutionCallback = null;
        }
    }

    /**
     * Looks for a token first in preferences, then from the Dropbox sign-in that just finished,
     * and only then asks the user. On a first send with no token, the question dialog returns
     * here; "yes" sets the flag and opens sign-in, and on return onStart runs this again, finds
     * the token, stores it and continues. "No" turns Dropbox upload off and ends the flow until
     * the next send click.
     */
    @UiThread
    void doConnectDropbox() {
        if (preferences.dropboxUploadEnabled().get()) {
            if (dropboxClient == null) {
                String token = preferences.dropboxOauth2Token().getOr(null);
                if (token == null) {
                    token = Auth.getOAuth2Token();
                    if (token == null) {
                        // The question is shown only when no sign-in was under way; if the user
                        // came back from sign-in without a token, the flow ends here with nothing
                        // sent.
                        if (!startedDropboxAuth) {
                            final ReadyToSendScannedDocumentActivity activity = this;
                            alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                                    .setMessage(R.string.connect_dropbox_prompt)
                                    .setNegativeButton(R.string.no,
                                            (dialog, which) -> activity.preferences.edit().
                                                    dropboxUploadEnabled().put(false).apply())
                                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                                        activity.startedDropboxAuth = true;
                                        Auth.startOAuth2Authentication(activity, activity.dropboxApiKey);
                                    })
                                    .show();
                        }
                        // Cleared on this path so that a later onStart does not resume a sign-in
                        // that has already ended.
                        startedDropboxAuth = false;
                        return;
                    } else {
                        preferences.edit().dropboxOauth2Token().put(token).apply();
                        // The sign-in is over, so a later start does not resume it again.
                        startedDropboxAuth = false;
                    }
                }
                // The client is built only once per screen, so later sends skip the token lookup.
                DbxRequestConfig config = new DbxRequestConfig("DKV Belgium");
                dropboxClient = DropboxSupport.newClient(config, token);
            }
        } else if (dropboxClient != null) {
            dropboxClient = null;
        }
        // Reached on every path except the one that waits for the Dropbox answer or sign-in.
        promptForName();
    }

    @UiThread
    void doContinueAfterDropboxAuth() {
        doConnectDropbox();
    }

    /**
     * Cancel closes the dialog with nothing sent; Done stores the typed text as the document name
     * and starts the upload.
     */
    @UiThread
    void promptForName() {
        final EditTextAndMessageView view = EditTextAndMessageView_.build(this);
        view.editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        // Places the cursor after any text the field already holds.
        view.editText.setSelection(view.editText.getText().length());

        final ReadyToSendScannedDocumentActivity activity = this;
        alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                .setMessage(R.string.send_document_enter_name_dialog_message)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.done, (dialog, which) -> {
                    Utils.hideKeyboardFor(view.editText, activity);
                    dialog.dismiss();

                    activity.scannedDocument.setName(view.editText.getText().toString());
                    activity.sendDocument();
                })
                .show();

        // Called after show so that the keyboard opens for the field in the visible dialog.
        Utils.openKeyboardFor(view.editText, this);
    }

    /**
     * Shows the Drive connection error; "yes" turns Drive upload off so the next send skips Drive.
     * Neither button continues this send.
     */
    @UiThread
    void popupGoogleDriveErrorAlert(String errorMessage) {
        final ReadyToSendScannedDocumentActivity activity = this;
        alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                .setMessage(errorMessage)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) ->
                        activity.preferences.edit().googleDriveUploadEnabled().put(false).apply())
                .show();
    }

    /**
     * Marks the document queued and converts the scans to a PDF; if conversion throws, an error
     * dialog is shown and nothing is uploaded.
     */
    private void sendDocument() {

        progressDialog = new ProgressDialog(this, R.style.DKVDialogTheme);
        progressDialog.setMessage(getString(R.string.sending_document));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        scannedDocument.setSentDate(new Date());
        scannedDocument.setSentStatus(be.raldavex.dkvbelgium.Document.Status.QUEUED);
        tracking.logSendDocument(scannedDocument.getName());

        final PdfDocument document;

        try {
            document = PdfDocument.from(this, scannedDocument);
        } catch (Exception e) {
            Log.e("XXX", "Unable to convert scans to PDF document", e);
            progressDialog.dismiss();
            progressDialog = null;
            alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                    .setMessage(
                            getString(R.string.error_converting_scans_to_pdf_document,
                                    "support@insurer.example"))
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        // File length is a long and is cast to int for the progress bar.
        documentByteCount = (int) document.getContentFile(this).length();

        // Example: a 200,000-byte PDF with both Drive and Dropbox enabled gives a maximum of
        // 600,000. The server upload moves the bar through its listener, and each successful cloud
        // upload adds 200,000 in one step.
        int maxCount = documentByteCount;

        if (preferences.googleDriveUploadEnabled().get()) {
            maxCount += documentByteCount;
        }

        if (preferences.dropboxUploadEnabled().get()) {
            maxCount += documentByteCount;
        }

        progressDialog.setMax(maxCount);

        doSendPhase1ToDKV(document);
    }

    /**
     * RoboSpice runs the request and calls the listener on the main thread. On failure the cloud
     * phases are skipped and a single exception goes to doSendFinished. On success the document is
     * saved as sent before the cloud uploads start.
     */
    void doSendPhase1ToDKV(final PdfDocument document) {
        final ReadyToSendScannedDocumentActivity activity = this;

        DKVUser user = userManager.get();

        PostUserDocumentBody body = new PostUserDocumentBody(this, document);
        PostUserDocumentRequest request = new PostUserDocumentRequest(user.getId(), body);
        body.setProgressListener((progress, total) -> {
            ProgressDialog dialog = activity.progressDialog;
            // The dialog is cleared when the activity stops during the upload.
            if (dialog != null) {
                dialog.setProgress(progress);
            }
        });

        spiceManager.execute(request, new RequestListener<Void>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                tracking.logErrorSendingDocument(spiceException);
                // The failure is saved on the document, with no sent date.
                document.setSentDate(null);
                document.setSentStatus(Document.Status.FAILED);
                document.save(activity);

                String errorMessage = Utils.getErrorMessage(spiceException);
                doSendFinished(Collections.singletonList(new FileUploadException(errorMessage, spiceException)));
            }

            @Override
            public void onRequestSuccess(Void aVoid) {
                tracking.logDocumentSent();
                document.setSentDate(new Date());
                document.setSentStatus(Document.Status.SENT);
                document.save(activity);

                // This list gathers the Dropbox failure; a Drive failure only sets googleDriveError,
                // so it does not stop the Dropbox upload.
                doSendPhase2ToGoogleDrive(document, new ArrayList<>());
            }
        });
    }

    /**
     * Posted to the UI thread because phases 2 and 3 call it from background threads.
     */
    @UiThread
    void incrementFileUploadProgressCounter() {
        // The dialog is cleared when the activity stops during an upload
        if (progressDialog == null) {
            return;
        }
        int progress = progressDialog.getProgress();
        progressDialog.setProgress(progress + documentByteCount);
    }

    /**
     * The flag is reset at the start of every send, so an earlier Drive failure does not change
     * this send's title. The upload uses the client connected in doConnectGoogleDrive.
     */
    @Background
    void doSendPhase2ToGoogleDrive(PdfDocument document, List<FileUploadException> exceptions) {
        // Send the PDF document to Google Drive
        googleDriveError = false;
        if (preferences.googleDriveUploadEnabled().get()) {
            try {
                GoogleDriveSupport_.getInstance_(this).upload(document, googleApiClient);
                incrementFileUploadProgressCounter();
            } catch (FileUploadException e) {
                Log.e("XXX", "Error while uploading to Google Drive", e);
                googleDriveError = true;
            }
        }

        // Go to next phase: send to Dropbox
        doSendPhase3ToDropbox(document, exceptions);
    }

    /**
     * A Dropbox failure is added to the list, so the result dialog reports failure even though the
     * server upload succeeded.
     */
    @Background
    void doSendPhase3ToDropbox(PdfDocument document, List<FileUploadException> exceptions) {
        // Send the PDF document to Dropbox
        if (preferences.dropboxUploadEnabled().get()) {
            try {
                DropboxSupport_.getInstance_(this).upload(document, dropboxClient);
                incrementFileUploadProgressCounter();
            } catch (FileUploadException e) {
                Log.e("XXX", "Error while uploading to Dropbox", e);
                exceptions.add(e);
            }
        }

        // Go to final phase: finish and show the result dialog
        doSendFinished(exceptions);
    }

    /**
     * Both paths first close the progress dialog if the screen has not already cleared it.
     */
    @UiThread
    void doSendFinished(List<FileUploadException> exceptions) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // On success the title depends on googleDriveError, and OK returns to the drawer screen
        // with CLEAR_TOP and closes this one.
        if (exceptions.isEmpty()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DKVDialogTheme);

            int titleRes = googleDriveError
                    ? R.string.document_sent_success_with_google_drive_failure_title
                    : R.string.document_sent_success_title;

            final ReadyToSendScannedDocumentActivity activity = this;
            alertDialogBuilder.setTitle(titleRes)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        DrawerActivity_.intent(activity).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                        activity.finish();
                    });
            alertDialog = alertDialogBuilder.show();
        } else {
            // Each message ends with a newline and trim removes the last one; the dialog leaves
            // the user on this screen so the send can be tried again.
            StringBuilder message = new StringBuilder();
            for (FileUploadException e : exceptions) {
                message.append(e.getMessage()).append('\n');
            }
            alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                    .setTitle(R.string.document_sent_failure_title)
                    .setMessage(message.toString().trim())
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * success is true only when Drive connected; a non-null errorMessage is shown to the user, and
     * (false, null) means Drive upload is off.
     */
    interface ConnectionCallback {
        void connected(boolean success, String errorMessage);
    }

}
