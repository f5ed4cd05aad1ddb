/*
 * Builds ImportDocumentItem rows and fills in their content. Each constructor registers the row
 * with its own notifier. onFinishInflate then inflates the import_document_item layout into the
 * row once and notifies, which binds titleTextView and subtitleTextView. The build factories
 * construct a row and call onFinishInflate directly, so rows created in code are ready to use.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import be.raldavex.dkvbelgium.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public  final class ImportDocumentItem_
    extends ImportDocumentItem
    implements HasViews, OnViewChangedListener {


    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Guards inflation: the framework calls onFinishInflate after XML inflation, and build calls
     * it as well, so without this flag the layout could be added twice.
     */
    private boolean alreadyInflated_ = false;

    public ImportDocumentItem_(Context context) {
        super(context);
        init_();
    }

    /**
     * Use build rather than the constructor: a bare constructor leaves the text views null until
     * onFinishInflate runs.
     */
    public static ImportDocumentItem build(Context context) {
        ImportDocumentItem_ instance = new ImportDocumentItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.import_document_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swapping in this row's notifier makes the registration land on it; the previous notifier
        // is restored right away so other views are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public ImportDocumentItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public ImportDocumentItem_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public ImportDocumentItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static ImportDocumentItem build(Context context, AttributeSet attrs) {
        ImportDocumentItem_ instance = new ImportDocumentItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ImportDocumentItem build(Context context, AttributeSet attrs, int defStyleAttr) {
        ImportDocumentItem_ instance = new ImportDocumentItem_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static ImportDocumentItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        ImportDocumentItem_ instance = new ImportDocumentItem_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is null if the layout has no view with that id.
        titleTextView = ((TextView) hasViews.internalFindViewById(R.id.titleTextView));
        subtitleTextView = ((TextView) hasViews.internalFindViewById(R.id.subtitleTextView));
    }

}
