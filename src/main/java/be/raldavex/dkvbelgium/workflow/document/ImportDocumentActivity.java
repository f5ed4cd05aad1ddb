/*
 * Lets the user pick a PDF from Dropbox or Google Drive, name it, and send it for the medical card
 * passed in as an extra. The adapter offers the two sources, and each opens its own chooser:
 * Dropbox once an OAuth token is found or obtained, Drive once a blocking client connect or a
 * resolution succeeds. The chosen file's stream reaches promptForNameAndSend, and on Done
 * downloadPdfDocument builds and saves a PdfDocument off the UI thread before handing it to
 * sendDocument. Sending runs in three phases: the server request, then an optional Drive copy,
 * then an optional Dropbox copy, with later phases adding failures to a shared list that
 * doSendFinished reports. The lazily built clients and the alertDialog and progressDialog fields
 * are shared state that onStop and onDestroy tear down.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import be.raldavex.dkvbelgium.DKVActivity;
import be.raldavex.dkvbelgium.DKVTracking;
import be.raldavex.dkvbelgium.DKVUser;
import be.raldavex.dkvbelgium.Document;
import be.raldavex.dkvbelgium.EditTextAndMessageView;
import be.raldavex.dkvbelgium.EditTextAndMessageView_;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.MediCardView;
import be.raldavex.dkvbelgium.PdfDocument;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.UserManager;
import be.raldavex.dkvbelgium.Utils;
import be.raldavex.dkvbelgium.service.PostUserDocumentBody;
import be.raldavex.dkvbelgium.service.PostUserDocumentRequest;

import com.dropbox.chooser.android.DbxChooser;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.InputStream;
import java.net.URL;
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
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.apache.commons.io.IOUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@EActivity(R.layout.import_document)
@RuntimePermissions
public class ImportDocumentActivity extends DKVActivity implements GoogleApiClient.ConnectionCallbacks {
	private static final int REQUEST_CODE_DROPBOX_CHOOSER = 123;
	private static final int REQUEST_CODE_GOOGLE_DRIVE_CHOOSER = 124;
	private static final int REQUEST_CODE_RESOLUTION = 122;

	/**
	 * Required card, restored after recreation; its code is sent with the document and its first
	 * name titles the toolbar.
	 */
	@Extra @InstanceState MediCard mediCard;

	@ViewById ListView listView;
	@ViewById MediCardView mediCardView;
	@ViewById Toolbar toolbar;

	@Bean DKVTracking tracking;
	@Bean UserManager userManager;

	@StringRes(R.string.dropbox_api_key) String dropboxApiKey;
	@StringRes(R.string.dropbox_secret) String dropboxSecret;

	/**
	 * Set just before the Dropbox OAuth flow starts and cleared when the chooser is launched; kept
	 * in instance state so it survives recreation during the flow.
	 */
	@InstanceState boolean openDropboxPending;
	@InstanceState boolean openGoogleDrivePending;

	/**
	 * Both clients are built on first need, either by a chooser or by an upload phase, and then
	 * reused for the life of the screen.
	 */
	private GoogleApiClient googleApiClient;
	private DbxClientV2 dropboxClient;
	private AlertDialog alertDialog;
	private Adapter adapter;
	private ProgressDialog progressDialog;

	@AfterExtras
	void afterExtras() {
		// Nothing here works without a card, so the screen closes at once.
		if (mediCard == null) {
			Log.e("XXX", "mediCard extra must not be null");
			finish();
			return;
		}
	}

	@AfterViews
	void afterViews() {
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(view -> onNavigateUp());
		getSupportActionBar().setTitle(getString(R.string.submit_expenses_label, mediCard.getNullSafeFirstName()));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mediCardView.withMedicard(mediCard);

		adapter = new Adapter();
		listView.setAdapter(adapter);
	}

	@Override
	protected void onStop() {
		// Dismissing here keeps dialogs from outliving the window; nulling the fields lets the
		// upload progress listener and doSendFinished see that no dialog is left.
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

	@Override
	public void onConnected(@Nullable Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void presentDropboxChooser() {
		if (dropboxClient==null) {
			// Token lookup order: the stored preference, then the token a just-finished OAuth flow
			// left in Auth, and only then a prompt to connect.
			String oauth2Token = preferences.dropboxOauth2Token().getOr(null);
			if (oauth2Token == null) {
				oauth2Token = Auth.getOAuth2Token();
				if (oauth2Token == null) {
					// No turns Dropbox upload off for phase 3; Yes starts OAuth. In both cases the
					// method returns without launching the chooser.
					alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
							.setMessage(R.string.connect_dropbox_prompt)
							.setNegativeButton(R.string.no, (dialog, which) -> {
								preferences.edit().dropboxUploadEnabled().put(false).apply();
							})
							.setPositiveButton(R.string.yes, (dialog, which) -> {
								openDropboxPending = true;
								Auth.startOAuth2Authentication(ImportDocumentActivity.this, dropboxApiKey);
							})
							.show();
					return;
				}
				// Storing the token means later calls and phase 3 find it in preferences.
				preferences.edit().dropboxOauth2Token().put(oauth2Token).apply();
			}
			DbxRequestConfig config = new DbxRequestConfig("DKV Belgium");
			dropboxClient = DropboxSupport.newClient(config, oauth2Token);
		}
		openDropboxPending = false;
		// DIRECT_LINK results carry an http(s) link, which
		// ensureLocalFileContinueToPromptForNameAndSend downloads.
		new DbxChooser(dropboxApiKey)
				.forResultType(DbxChooser.ResultType.DIRECT_LINK)
				.launch(this, REQUEST_CODE_DROPBOX_CHOOSER);
	}

	@Background
	@NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void presentGoogleDriveChooser() {
		// Built once and shared with phase 2; onDestroy disconnects it.
		if (googleApiClient==null) {
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(Drive.API)
					.addScope(Drive.SCOPE_FILE)
					.build();
		}

		if (googleApiClient.isConnected()) {
			doPresentGoogleDriveChooser();
			return;
		}

		// Blocking for up to 10 seconds is acceptable because @Background runs this method off the
		// UI thread.
		ConnectionResult result = googleApiClient.blockingConnect(10, TimeUnit.SECONDS);
		if (result.isSuccess()) {
			doPresentGoogleDriveChooser();
			return;
		}

		// With no resolution, the error code and user id are logged and an alert shows the
		// result's message, or a default text when it has none.
		if (!result.hasResolution()) {
			DKVUser user = userManager.get();
			Log.e(ImportDocumentActivity.class.getCanonicalName(), String.format(
					Locale.US,
					"Google Drive error code %d when presenting chooser for user %s when importing document",
					result.getErrorCode(), user == null ? null : user.getId()));

			String message = result.getErrorMessage();
			if (message == null) {
				message = getString(R.string.google_drive_error_connecting);
			}
			popupGoogleDriveErrorAlert(message);
		} else {
			try {
				// The resolution activity's outcome comes back through onGoogleDriveResolution.
				result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
			} catch (IntentSender.SendIntentException e) {
				Log.e("XXX", "Exception while starting resolution activity", e);
			}
		}
	}

	private void doPresentGoogleDriveChooser() {
		// Limits the picker to application/pdf and needs a connected client to build the intent.
		IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder().setMimeType(new String[] {"application/pdf"}).build(googleApiClient);
		try {
			startIntentSenderForResult(intentSender, REQUEST_CODE_GOOGLE_DRIVE_CHOOSER, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("XXX", "unable to open google drive file picker", e);
		}
	}

	@OnActivityResult(REQUEST_CODE_RESOLUTION)
	void onGoogleDriveResolution(int resultCode) {
		if (isFinishing()) {
			return;
		}

		// On success, a client that is already connected goes straight to the picker; otherwise
		// the connection is retried. Any other result code is logged and reported.
		if (resultCode == RESULT_OK) {
			if (googleApiClient.isConnected()) {
				doPresentGoogleDriveChooser();
			} else {
				presentGoogleDriveChooser();
			}
			return;
		}

		DKVUser user = userManager.get();
		Log.e(ImportDocumentActivity.class.getCanonicalName(), String.format(
				Locale.US,
				"Google Drive result code %d on resolution for user %s when importing document",
				resultCode, user == null ? null : user.getId()));

		String message = getString(R.string.google_drive_error_connecting);
		popupGoogleDriveErrorAlert(message);
	}

	@UiThread
	void popupGoogleDriveErrorAlert(String message) {
		// Yes turns Google Drive upload off, so phase 2 skips it from then on; No only closes the
		// alert.
		alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
				.setMessage(message)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, (dialog, which) -> {
					preferences.edit().googleDriveUploadEnabled().put(false).apply();
				})
				.show();
	}

	@ItemClick(R.id.listView)
	void listViewItemClick(Item item) {
		// Rows ignore the view argument, so null is passed.
		item.clickListener.onClick(null);
	}

	@OnActivityResult(REQUEST_CODE_DROPBOX_CHOOSER)
	void onDropboxFileChooser(int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		DbxChooser.Result result = new DbxChooser.Result(data);
		// The check is case-insensitive: "Scan.PDF" passes, while "scan.jpg" or a missing name
		// shows the alert. OK reopens the chooser through row 0, which the adapter fills with the
		// Dropbox item.
		if (result.getName()==null || !result.getName().toLowerCase().endsWith(".pdf")) {
			alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
					.setMessage(R.string.error_only_pdf_uploads_are_supported)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, (dialog, which) -> {
						// try again
						adapter.items.get(0).clickListener.onClick(null);
					})
					.show();
			return;
		}
		Uri uri = result.getLink();
		ensureLocalFileContinueToPromptForNameAndSend(uri, result.getSize());
	}

	@Background
	void ensureLocalFileContinueToPromptForNameAndSend(Uri uri, long size) {
		InputStream in = null;
		try {
			// The "http" prefix covers both http and https links, which are read from the network;
			// other schemes such as content go through the ContentResolver.
			if (uri.getScheme().startsWith("http")) {
				// have to download the file
				URL url = new URL(uri.toString());
				in = url.openStream();
			} else {
				in = getContentResolver().openInputStream(uri);
			}
			in = combobulatePdf(in);
			promptForNameAndSend(in);
			// don't close 'in' in 'finally' block, it's now the responsibility of promptForNameAndSend
		} catch (Exception e) {
			Log.e("XXX", "error opening Dropbox file (local copy) for reading", e);
			// Any failure while opening or handing on the stream ends in the generic processing
			// error alert.
			showDocumentProcessingError();
		}
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	void showProgressDialog(long totalFileSize) {
		if (progressDialog!=null) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this, R.style.DKVDialogTheme);
		progressDialog.setMessage(getString(R.string.downloading_selected_file));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		if (totalFileSize < 0) {
			progressDialog.setIndeterminate(true);
		} else {
			progressDialog.setIndeterminate(false);
			progressDialog.setMax((int) totalFileSize);
		}
		progressDialog.show();
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	void showDocumentProcessingError() {
		alertDialog = new AlertDialog.Builder(ImportDocumentActivity.this, R.style.DKVDialogTheme)
				.setMessage(getString(R.string.error_processing_document, "contact@mail.example"))
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	@OnActivityResult(REQUEST_CODE_GOOGLE_DRIVE_CHOOSER)
	void onGoogleDriveChooser(int resultCode, Intent resultIntent) {
		if (resultCode != RESULT_OK) {
			return;
		}
		// This dialog tracks the Drive download and is dismissed in the result callback before any
		// outcome is handled.
		progressDialog = new ProgressDialog(ImportDocumentActivity.this, R.style.DKVDialogTheme);
		progressDialog.setMessage(getString(R.string.downloading_selected_file));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();

		DriveId selectedFileId = resultIntent.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
		DriveFile selectedFile = selectedFileId.asDriveFile();
		selectedFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, (bytesDownloaded, max) -> {
			// A max below 1 means the size is unknown, so progress stays at 0; otherwise 512 of
			// 2048 bytes sets progress 512 and max 2048.
			if (max<1) {
				progressDialog.setProgress(0);
			} else {
				progressDialog.setProgress((int)bytesDownloaded);
				progressDialog.setMax((int)max);
			}
		}).setResultCallback(result -> {
			progressDialog.dismiss();
			if (!result.getStatus().isSuccess()) {
				Log.e("XXX", "Unable to open Google Drive file for download: " + result.getStatus().getStatusMessage());
				showDocumentProcessingError();
				return;
			}
			// The Drive contents stream now belongs to the naming dialog.
			promptForNameAndSend(result.getDriveContents().getInputStream());
		});
	}

	/**
	 * Takes over the stream. Done hands it to downloadPdfDocument, which closes it; Cancel closes it.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE)
	void promptForNameAndSend(InputStream in) {
		EditTextAndMessageView editText = EditTextAndMessageView_.build(this);
		// Sentence capitalisation for the name; the cursor is then placed at the end of any
		// existing text.
		editText.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editText.editText.setSelection(editText.editText.getText().length());
		alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
				.setMessage(R.string.send_document_enter_name_dialog_message)
				.setView(editText)
				.setNegativeButton(R.string.cancel, (dialog, which) -> {
					Utils.hideKeyboardFor(editText.editText, this);
					IOUtils.closeQuietly(in);
				})
				.setOnCancelListener(dialog -> IOUtils.closeQuietly(in))
				.setPositiveButton(R.string.done, (dialog, which) -> {
					Utils.hideKeyboardFor(editText.editText, this);
					dialog.dismiss();
					// The name is trimmed, so "  Receipt  " becomes "Receipt".
					downloadPdfDocument(editText.editText.getText().toString().trim(), mediCard.getCode(), in);
				})
				.show();
		Utils.openKeyboardFor(editText.editText, this);
	}

	@Background
	void downloadPdfDocument(String documentName, String mediCardNumber, InputStream in) {
		try {
			PdfDocument doc = PdfDocument.from(this, mediCardNumber, getString(R.string.document_type_medical_expenses_button_label), documentName, in);
			// Saving before sending keeps a local record, which the send outcome updates later.
			doc.save(this);
			sendDocument(doc);
		} catch (Exception e) {
			Log.e("XXX", "Error processing document", e);
			showDocumentProcessingError();
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	void sendDocument(PdfDocument document) {
		progressDialog = new ProgressDialog(ImportDocumentActivity.this, R.style.DKVDialogTheme);
		progressDialog.setMessage(getString(R.string.sending_document));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
		document.setSentDate(new Date());
		document.setSentStatus(Document.Status.QUEUED);

		tracking.logSendDocument(document.getName());
		doSendPhase1ToDKV(document);
	}

	void doSendPhase1ToDKV(PdfDocument document) {
		Activity activity = this;
		DKVUser user = userManager.get();
		// The body reports upload progress as it writes, and user.getId() identifies the owner in
		// the request.
		PostUserDocumentBody body = new PostUserDocumentBody(this, document);
		PostUserDocumentRequest postDocumentRequest = new PostUserDocumentRequest(user.getId(), body);
		// sendDocument creates progressDialog just before this call.
		body.setProgressListener((progress, max) -> {
			// Reading the field once means the null check and both calls use the same dialog, even
			// if onStop clears the field in between.
			ProgressDialog dialog = progressDialog;
			// The dialog is cleared when the activity stops during the send.
			if (dialog != null) {
				dialog.setMax(max);
				dialog.setProgress(progress);
			}
		});
		spiceManager.execute(postDocumentRequest, new RequestListener<Void>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				// A failed request clears the sent date, records FAILED and skips both cloud
				// phases, reporting a single error.
				tracking.logErrorSendingDocument(spiceException);
				document.setSentDate(null);
				document.setSentStatus(Document.Status.FAILED);
				document.save(activity);

				String msg = Utils.getErrorMessage(spiceException);

				doSendFinished(Collections.singletonList(new FileUploadException(msg, spiceException)));
			}

			@Override
			public void onRequestSuccess(Void result) {
				tracking.logDocumentSent();
				// On success the status becomes SENT with a fresh timestamp, and an empty error
				// list starts the cloud phases.
				document.setSentDate(new Date());
				document.setSentStatus(Document.Status.SENT);
				document.save(activity);
				doSendPhase2ToGoogleDrive(document, new ArrayList<>());
			}
		});
	}

	@Background
	void doSendPhase2ToGoogleDrive(PdfDocument document, List<FileUploadException> exceptions) {
		// This phase runs only when Drive upload is enabled. A failed connect is turned into a
		// FileUploadException and added to the list, and phase 3 still runs.
		if (preferences.googleDriveUploadEnabled().get()) {
			try {
				// The Drive picker makes the client: when it wasn't used, the client is made here.
				if (googleApiClient == null) {
					googleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_FILE).build();
				}
				if (!googleApiClient.isConnected() && !googleApiClient.blockingConnect(10, TimeUnit.SECONDS).isSuccess()) {
					throw new FileUploadException(getString(R.string.google_drive_error_connecting));
				}
				GoogleDriveSupport_.getInstance_(this).upload(document, googleApiClient);
			} catch (FileUploadException e) {
				Log.e("XXX", "Error while uploading to Google Drive", e);
				exceptions.add(e);
			}
		}

		doSendPhase3ToDropbox(document, exceptions);
	}

	@Background
	void doSendPhase3ToDropbox(PdfDocument document, List<FileUploadException> exceptions) {
		// This phase runs only when Dropbox upload is enabled. Without a stored token it records
		// an upload error instead of prompting.
		if (preferences.dropboxUploadEnabled().get()) {
			try {
				// The Dropbox chooser makes the client: when it wasn't used, the client is made here
				// from the stored token.
				if (dropboxClient == null) {
					String oauth2Token = preferences.dropboxOauth2Token().getOr(null);
					if (oauth2Token == null) {
						throw new FileUploadException(getString(R.string.dropbox_error_uploading_file));
					}
					dropboxClient = DropboxSupport.newClient(new DbxRequestConfig("DKV Belgium"), oauth2Token);
				}
				DropboxSupport_.getInstance_(this).upload(document, dropboxClient);
			} catch (FileUploadException e) {
				Log.e("XXX", "Error while uploading to Dropbox", e);
				exceptions.add(e);
			}
		}
		doSendFinished(exceptions);
	}

	@UiThread
	void doSendFinished(List<FileUploadException> exceptions) {
		// The dialog may already be gone if onStop ran during the send.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// An empty list means every enabled step worked; OK returns RESULT_OK with
		// scanNextDocument false and closes the screen.
		if (exceptions.isEmpty()) {
			alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
					.setTitle(R.string.document_sent_success_title)
					.setPositiveButton(R.string.ok, (dialog, which) -> {
						dialog.dismiss();
						Intent data = new Intent();
						data.putExtra("scanNextDocument", false);
						ImportDocumentActivity.this.setResult(RESULT_OK, data);
						ImportDocumentActivity.this.finish();
					})
					.show();
			return;
		}
		// Messages are joined one per line, and the trailing newline is trimmed: "a" and "b" give
		// "a\nb".
		StringBuilder buf = new StringBuilder();
		for (FileUploadException e : exceptions) {
			buf.append(e.getMessage());
			buf.append('\n');
		}
		alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
				.setTitle(R.string.document_sent_failure_title)
				.setMessage(buf.toString().trim())
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	private InputStream combobulatePdf(InputStream inputStream) {
		return inputStream;
	}

	/**
	 * One row of the source list: title and subtitle are shown, and the listener runs when the row
	 * is clicked.
	 */
	public static class Item {
		View.OnClickListener clickListener;
		String title;
		String subtitle;
	}

	/**
	 * Holds two fixed rows in a set order, Dropbox at index 0 and Google Drive at index 1; items
	 * is package-visible so the PDF retry can reach row 0.
	 */
	private class Adapter extends BaseAdapter {
		final List<Item> items = new ArrayList<>();
		private Item dropboxItem = new Item();
		private Item googleDriveItem;

		Adapter() {
			dropboxItem.title = getString(R.string.dropbox_label);
			dropboxItem.subtitle = getString(R.string.import_document_platform_subtitle, dropboxItem.title);
			// Rows call the chooser methods on the activity directly.
			dropboxItem.clickListener = view -> outerActivity().presentDropboxChooser();
			items.add(dropboxItem);

			googleDriveItem = new Item();
			googleDriveItem.title = getString(R.string.google_drive_label);
			googleDriveItem.subtitle = getString(R.string.import_document_platform_subtitle, googleDriveItem.title);
			googleDriveItem.clickListener = view -> outerActivity().presentGoogleDriveChooser();
			items.add(googleDriveItem);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Item getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ImportDocumentItem v;
			// A recycled ImportDocumentItem is reused; any other convert view is ignored and a new
			// item is built.
			if (view instanceof ImportDocumentItem) {
				v = (ImportDocumentItem) view;
			} else {
				v = ImportDocumentItem_.build(ImportDocumentActivity.this);
			}
			Item item = getItem(i);
			v.titleTextView.setText(item.title);
			v.subtitleTextView.setText(item.subtitle);
			return v;
		}

		private ImportDocumentActivity outerActivity() {
			return ImportDocumentActivity.this;
		}

	}
}
