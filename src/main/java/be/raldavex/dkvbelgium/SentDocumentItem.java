/*
 * A list row that shows one stored document's name, creation time and send status, and passes
 * retry, delete and open taps to the listeners set on it. setDocument fills the labels, so the
 * child views and colour ints must already be bound when it runs. All three tap handlers pass on
 * the document from the last setDocument call. Each listener is optional: when none is set, a tap
 * does only the work its handler does before calling the listener.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;

@EViewGroup(R.layout.sent_document_item)
public class SentDocumentItem extends LinearLayout {

    /**
     * One formatter shared by every row: day, month, four-digit year and 24-hour time. Locale.US
     * keeps the digits and separators from following the device locale.
     */
    private final static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    @ViewById
    TextView nameTextView;

    @ViewById
    TextView createdTextView;

    @ViewById
    TextView statusTextView;

    @ViewById
    ImageButton retryButton;

    @ViewById
    SwipeLayout swipeLayout;

    /**
     * These hold colour ints resolved when the view is set up, not resource ids, so setTextColor
     * can take them directly.
     */
    @ColorRes
    int red;

    @ColorRes
    int orange;

    @ColorRes
    int text_green_dark;

    private Document document;
    private OnRetryClickListener retryClickListener;
    private OnDeleteClickListener deleteClickListener;
    private OnDocumentClickListener documentClickListener;

    public SentDocumentItem(Context context) {
        super(context);
    }

    public SentDocumentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SentDocumentItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SentDocumentItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Stores the document for the click handlers and refreshes every label, so call it again each
     * time a recycled row is reused.
     */
    public void setDocument(Document document) {

        this.document = document;

        this.nameTextView.setText(document.getName());

        // A document without a creation date shows a dash instead of the formatted string.
        if (document.getCreated() == null) {
            this.createdTextView.setText("-");
        } else {
            this.createdTextView.setText(getResources().getString(R.string.send_document_created, dateFormat.format(document.getCreated())));
        }

        // FAILED and QUEUED show the retry button and SENT hides it. A status that matches none of
        // the cases leaves the colour, text and button as an earlier call left them.
        switch (document.getSentStatus()) {
            case FAILED:
                this.statusTextView.setTextColor(red);
                this.statusTextView.setText(R.string.document_send_failed);
                this.retryButton.setVisibility(VISIBLE);
                break;
            case QUEUED:
                this.statusTextView.setTextColor(orange);
                this.statusTextView.setText(R.string.document_send_pending);
                this.retryButton.setVisibility(VISIBLE);
                break;
            case SENT:
                this.statusTextView.setTextColor(text_green_dark);
                this.statusTextView.setText(R.string.document_send_successful);
                this.retryButton.setVisibility(GONE);
                break;
        }
    }

    public void setRetryClickListener(OnRetryClickListener retryClickListener) {
        this.retryClickListener = retryClickListener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    public void setOnDocumentClickListener(OnDocumentClickListener documentClickListener) {
        this.documentClickListener = documentClickListener;
    }

    @Click(R.id.retryButton)
    void retryClick() {
        if (retryClickListener == null) {
            return;
        }
        retryClickListener.onRetryClick(document);
    }

    @Click(R.id.trashButton)
    void trashButtonClick() {
        // Closes the swipe drawer without animation before notifying, so the row does not stay
        // open whether or not a listener is set.
        this.swipeLayout.close(false);
        if (deleteClickListener == null) {
            return;
        }
        deleteClickListener.onDeleteClick(document);
    }

    @Click(R.id.itemClickTarget)
    void containerClick() {
        if (documentClickListener == null) {
            return;
        }
        documentClickListener.onDocumentClick(document);
    }

    /**
     * Each callback receives the document last passed to setDocument.
     */
    interface OnRetryClickListener {
        void onRetryClick(Document document);
    }

    interface OnDeleteClickListener {
        void onDeleteClick(Document document);
    }

    interface OnDocumentClickListener {
        void onDocumentClick(Document document);
    }
}
