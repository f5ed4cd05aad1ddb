/*
 * Completes NameAndEmailFormView: each constructor registers the view on its own notifier, and
 * onFinishInflate inflates name_and_email_fields into the view once, then fires the notifier so
 * onViewChanged binds the name and email fields. When the view comes from XML, the framework calls
 * onFinishInflate; the static build methods construct it in code and call onFinishInflate
 * themselves, so both fields are bound before the view is returned.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import be.raldavex.dkvbelgium.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NameAndEmailFormView_
    extends NameAndEmailFormView
    implements HasViews, OnViewChangedListener
{

    /**
     * Set by the first onFinishInflate, so any later call skips inflation and rebinding.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public NameAndEmailFormView_(Context context) {
        super(context);
        init_();
    }

    public NameAndEmailFormView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public NameAndEmailFormView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public NameAndEmailFormView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static NameAndEmailFormView build(Context context) {
        NameAndEmailFormView_ instance = new NameAndEmailFormView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.name_and_email_fields, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass onFinishInflate runs on every call, after the one-time inflation.
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier is swapped in only for this registration and restored at once, so this
        // view's listener lands on its own notifier without disturbing one another component has
        // installed.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends android.view.View> T internalFindViewById(int id) {
        return ((T)findViewById(id));
    }

    public static NameAndEmailFormView build(Context context, AttributeSet attrs) {
        NameAndEmailFormView_ instance = new NameAndEmailFormView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static NameAndEmailFormView build(Context context, AttributeSet attrs, int defStyleAttr) {
        NameAndEmailFormView_ instance = new NameAndEmailFormView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static NameAndEmailFormView build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        NameAndEmailFormView_ instance = new NameAndEmailFormView_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either lookup returns null if the inflated layout lacks that id.
        nameEditText = ((EditText) hasViews.internalFindViewById(R.id.nameEditText));
        emailEditText = ((EditText) hasViews.internalFindViewById(R.id.emailEditText));
    }

}
