/*
 * Builds a MediCardListItemView from code or XML, inflating medicard_list_item_view into itself
 * once and binding the mediCardView child. During construction, init_ registers the view on its
 * own notifier. Then onFinishInflate inflates the layout and fires the notifier, which in turn
 * calls onViewChanged.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MediCardListItemView_ extends MediCardListItemView
        implements HasViews, OnViewChangedListener {

    /**
     * Prevents a second inflation when a build factory has already called onFinishInflate and the
     * framework calls it again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    public MediCardListItemView_(Context context) {
        super(context);
        init_();
    }

    public MediCardListItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MediCardListItemView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public MediCardListItemView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    /**
     * A view created in code receives no onFinishInflate from an inflater, so the factory calls it
     * to return a view whose child is already bound.
     */
    public static MediCardListItemView build(Context context) {
        MediCardListItemView_ instance = new MediCardListItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.medicard_list_item_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier replaces the static current one only for the registration and
        // is then swapped back, so nested view construction keeps its own listener list.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static MediCardListItemView build(Context context, AttributeSet attrs) {
        MediCardListItemView_ instance = new MediCardListItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static MediCardListItemView build(Context context, AttributeSet attrs, int defStyleAttr) {
        MediCardListItemView_ instance = new MediCardListItemView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static MediCardListItemView build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        MediCardListItemView_ instance = new MediCardListItemView_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Looks up the card by id in the freshly inflated layout; the field is null before this
        // runs.
        mediCardView = (MediCardView) hasViews.internalFindViewById(R.id.mediCardView);
    }

}
