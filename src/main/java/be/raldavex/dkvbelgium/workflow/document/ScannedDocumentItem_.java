/*
 * Extends ScannedDocumentItem so that its inherited text and image fields are filled from the
 * scanned_document_item layout. Each constructor registers this view with its own
 * OnViewChangedNotifier. onFinishInflate inflates the layout once and notifies that notifier,
 * which calls onViewChanged to look up the two child views by id. The static build methods
 * construct an instance and call onFinishInflate directly, so views created in code get the same
 * inflation and binding as views inflated from XML.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.raldavex.dkvbelgium.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScannedDocumentItem_
    extends ScannedDocumentItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Ensures the layout is added only once, even when build calls onFinishInflate and the
     * framework calls it again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ScannedDocumentItem_(Context context) {
        super(context);
        init_();
    }

    public ScannedDocumentItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ScannedDocumentItem_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public ScannedDocumentItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static ScannedDocumentItem build(Context context) {
        ScannedDocumentItem_ instance = new ScannedDocumentItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates into this view itself as the root, so the layout's children become children
            // of this item.
            inflate(getContext(), R.layout.scanned_document_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The parent's onFinishInflate runs on every call, including repeated ones, after this
        // view's children exist.
        super.onFinishInflate();
    }

    private void init_() {
        // The static register call attaches to whichever notifier is current, so this view's
        // notifier is swapped in first and the previous one is put back afterwards, leaving the
        // current notifier unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong type for an id only fails with a ClassCastException
        // where the caller assigns the result.
        return ((T) findViewById(id));
    }

    public static ScannedDocumentItem build(Context context, AttributeSet attrs) {
        ScannedDocumentItem_ instance = new ScannedDocumentItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ScannedDocumentItem build(Context context, AttributeSet attrs, int defStyleAttr) {
        ScannedDocumentItem_ instance = new ScannedDocumentItem_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static ScannedDocumentItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        ScannedDocumentItem_ instance = new ScannedDocumentItem_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // If the layout has no view with one of these ids, the matching field is set to null.
        textView = ((TextView) hasViews.internalFindViewById(R.id.textView));
        imageView = ((ImageView) hasViews.internalFindViewById(R.id.imageView));
    }

}
