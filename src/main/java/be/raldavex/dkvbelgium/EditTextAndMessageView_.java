/*
 * Subclass of EditTextAndMessageView that inflates its layout into itself and binds editText. Each
 * constructor registers the view as a listener on its own notifier. The layout is inflated on the
 * first onFinishInflate, which then notifies the listener so that onViewChanged assigns editText.
 * The static build methods construct the view and call onFinishInflate directly, for views created
 * in code rather than from XML.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditTextAndMessageView_
    extends be.raldavex.dkvbelgium.EditTextAndMessageView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against adding the layout's children a second time if onFinishInflate is called
     * again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EditTextAndMessageView_(Context context) {
        super(context);
        init_();
    }

    public EditTextAndMessageView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public EditTextAndMessageView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public EditTextAndMessageView_(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init_();
    }

    public static EditTextAndMessageView build(Context context) {
        EditTextAndMessageView_ instance = new EditTextAndMessageView_(context);
        // Views made in code never get onFinishInflate from the layout inflater, so build calls it
        // to inflate and bind the children.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as root attaches the inflated children directly inside this
            // FrameLayout.
            inflate(getContext(), R.layout.edit_text_and_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The view's own notifier is made current only for the registration call, and the previous
        // notifier is restored so that outer objects keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static EditTextAndMessageView build(Context context, AttributeSet attrs) {
        EditTextAndMessageView_ instance = new EditTextAndMessageView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static EditTextAndMessageView build(Context context, AttributeSet attrs, int defStyle) {
        EditTextAndMessageView_ instance = new EditTextAndMessageView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public static EditTextAndMessageView build(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        EditTextAndMessageView_ instance = new EditTextAndMessageView_(context, attrs, defStyle, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        editText = ((EditText) hasViews.internalFindViewById(R.id.editText));
    }

}
