/*
 * Extends MediCardView so that it inflates the medicard layout into itself at most once and then
 * binds five child views into the parent's fields. Each constructor registers this view as a
 * listener on its own notifier. onFinishInflate inflates the layout and fires that notifier, which
 * calls onViewChanged to look up the children by id. The static build methods construct the view
 * and call onFinishInflate directly, for views created in code rather than inflated from XML.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MediCardView_ extends MediCardView implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice when onFinishInflate runs more than once, for example once
     * from build and again from the framework; a second call skips straight to super.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MediCardView_(Context context) {
        super(context);
        init_();
    }

    public MediCardView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MediCardView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public MediCardView_(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init_();
    }

    public static MediCardView build(Context context) {
        MediCardView_ instance = new MediCardView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as root attaches the layout's children directly under this view, so
            // findViewById on this view reaches them.
            inflate(getContext(), R.layout.medicard, this);
            // Fires onViewChanged on this instance, assigning the child fields before
            // super.onFinishInflate and any later caller use them.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // replaceNotifier returns the notifier that was current, so registration lands on this
        // view's own notifier. Restoring the previous one afterwards leaves the static current
        // notifier as it was found.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a mismatched T only fails with ClassCastException where the
        // caller assigns the result.
        return (T) findViewById(id);
    }

    public static MediCardView build(Context context, AttributeSet attrs) {
        MediCardView_ instance = new MediCardView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static MediCardView build(Context context, AttributeSet attrs, int defStyle) {
        MediCardView_ instance = new MediCardView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public static MediCardView build(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        MediCardView_ instance = new MediCardView_(context, attrs, defStyle, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id absent from the layout makes findViewById return null, leaving that field null.
        barcodeImageView = hasViews.internalFindViewById(R.id.barcodeImageView);
        medicardImageView = hasViews.internalFindViewById(R.id.medicardImageView);
        cardNumberTextView = hasViews.internalFindViewById(R.id.cardNumberTextView);
        cardHolderTextView = hasViews.internalFindViewById(R.id.cardHolderTextView);
        emailTextView = hasViews.internalFindViewById(R.id.emailTextView);
    }

}
