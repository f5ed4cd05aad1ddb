/*
 * Subclass that inflates the actions layout and fills in ScannedDocumentActions' view and tracking
 * fields. Each constructor runs init_, which registers the instance on its own
 * OnViewChangedNotifier and sets tracking. Inflation happens once, in onFinishInflate, which then
 * notifies the listener so that onViewChanged looks up addDocumentView and addDocumentTextView by
 * id. The static build methods call onFinishInflate themselves, because a view created in code,
 * unlike one inflated from XML, is not given that call; the renderer obtains its views through
 * build.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import be.raldavex.dkvbelgium.DKVTracking_;
import be.raldavex.dkvbelgium.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScannedDocumentActions_
    extends ScannedDocumentActions
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated twice when onFinishInflate is called by build and then
     * again later.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ScannedDocumentActions_(Context context) {
        super(context);
        init_();
    }

    public ScannedDocumentActions_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ScannedDocumentActions_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public ScannedDocumentActions_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static ScannedDocumentActions build(Context context) {
        ScannedDocumentActions_ instance = new ScannedDocumentActions_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflation must come before the notify call, because onViewChanged finds the child
            // views inside the inflated layout; otherwise the fields would stay null.
            inflate(getContext(), R.layout.scanned_document_actions, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static current notifier is swapped for this instance's own while registering, so the
        // listener is attached to onViewChangedNotifier_. The previous notifier is then put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        tracking = DKVTracking_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public static ScannedDocumentActions build(Context context, AttributeSet attrs) {
        ScannedDocumentActions_ instance = new ScannedDocumentActions_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ScannedDocumentActions build(Context context, AttributeSet attrs, int defStyleAttr) {
        ScannedDocumentActions_ instance = new ScannedDocumentActions_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static ScannedDocumentActions build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        ScannedDocumentActions_ instance = new ScannedDocumentActions_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // If either id is absent from the inflated layout, the field becomes null and the
        // renderer's bindView fails when it touches it.
        addDocumentView = hasViews.internalFindViewById(R.id.addDocumentView);
        addDocumentTextView = ((TextView) hasViews.internalFindViewById(R.id.addDocumentTextView));
    }

}
