/*
 * Shows the pages of a scanned document as a horizontal list, optionally followed by an
 * add-document tile, with a send button that opens the ready-to-send screen. afterExtras checks
 * that both required extras arrived, and afterViews builds the adapter with one renderer per item
 * type. Every onStart reloads the items and the send button's enabled state from scannedDocument.
 * Leaving by back or up while the document has pages first asks for confirmation; confirming ends
 * the screen with RESULT_CANCELED.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;

import be.raldavex.dkvbelgium.DKVActivity;
import be.raldavex.dkvbelgium.DKVTracking;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.ScannedDocument;

import com.github.vivchar.rendererrecyclerviewadapter.ItemModel;
import com.github.vivchar.rendererrecyclerviewadapter.RendererRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.scanned_document)
public class ScannedDocumentActivity extends DKVActivity {

	@ViewById
	Toolbar toolbar;

	@ViewById
	RecyclerView recyclerView;

	@ViewById
	Button sendButton;

	@Extra
	@InstanceState
	MediCard mediCard;

	@Extra
	@InstanceState
	ScannedDocument scannedDocument;

	@Extra
	boolean showNewButton;

	@Extra
	boolean showSendButton;

	@Bean
	DKVTracking tracking;

	private RendererRecyclerViewAdapter adapter;

	private AlertDialog alertDialog;

	@AfterExtras
	void afterExtras() {
		// Each check finishes the screen and returns at its first failure, so at most one error is
		// logged.
		if (mediCard == null) {
			Log.e("XXX", "mediCard extra must not be null");
			finish();
			return;
		}

		if (scannedDocument == null) {
			Log.e("XXX", "scannedDocument extra must not be null");
			finish();
			return;
		}
	}

	@AfterViews
	void afterViews() {
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(v -> onNavigateUp());
		getSupportActionBar().setTitle(R.string.verify_page_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		adapter = new RendererRecyclerViewAdapter();
		adapter.registerRenderer(new ScannedDocumentItem.Renderer(this));
		adapter.registerRenderer(new ScannedDocumentActions.Renderer(this));
		adapter.setItems(loadItems());

		// The layout is horizontal, not reversed, and stacks from the end, so the last item (the
		// add tile when shown, else the last page) is in view when the list is first laid out.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		layoutManager.setStackFromEnd(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
	}

	private void warnForLossOfScans() {
		alertDialog = new AlertDialog.Builder(this, R.style.DKVDialogTheme)
				.setMessage(R.string.discard_scanned_document_confirmation_message)
				.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
				.setPositiveButton(R.string.yes, (dialog, which) -> {
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				})
				.show();
	}

	@Override
	public boolean onNavigateUp() {
		// Returning false consumes the up action while the dialog decides. With no pages there is
		// nothing to lose, so the default navigation runs.
		if (scannedDocument != null && scannedDocument.getPageIds() != null && !scannedDocument.getPageIds().isEmpty()) {
			warnForLossOfScans();
			return false;
		} else {
			return super.onNavigateUp();
		}
	}

	@Override
	public void onBackPressed() {
		if (scannedDocument != null && scannedDocument.getPageIds() != null && !scannedDocument.getPageIds().isEmpty()) {
			warnForLossOfScans();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshPages();
	}

	@Override
	protected void onStop() {
		// Dismissing on stop keeps the dialog from outliving the visible screen. The field is
		// cleared so the next warning builds a new dialog.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		super.onStop();
	}

	private List<ItemModel> loadItems() {
		List<ItemModel> result = new ArrayList<>();
		// Page i becomes a model carrying i and the page count. For 3 pages with showNewButton
		// set, the list holds 4 items with types 0, 0, 0 and then 1.
		int count = scannedDocument.getPageIds().size();
		for (int i = 0 ; i < count ; i++) {
			String pageImageUri = scannedDocument.getPageUriAt(this, i);
			result.add(new ScannedDocumentItem.Model(i, count, pageImageUri));
		}

		if (showNewButton) {
			result.add(new ScannedDocumentActions.Model());
		}

		return result;
	}

	private void refreshPages() {
		// Needs the adapter and button that afterViews sets up, which runs from onCreate before
		// onStart. With no pages, the send button is disabled.
		sendButton.setEnabled(!scannedDocument.getPageIds().isEmpty());
		adapter.setItems(loadItems());
		adapter.notifyDataSetChanged();
	}

	void onAddDocumentClick() {
		tracking.logOpenScreen("Scan Page");

		// If a scan screen already runs in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
		// activities above it, this one included, instead of stacking a second scan screen.
		ScanDocumentActivity_.intent(this)
				.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.mediCard(mediCard)
				.scannedDocument(scannedDocument)
				.start();
	}

	@Click(R.id.sendButton)
	void sendButtonClick() {
		ReadyToSendScannedDocumentActivity_.intent(this)
				.mediCard(mediCard)
				.scannedDocument(scannedDocument)
				.start();
	}

}
