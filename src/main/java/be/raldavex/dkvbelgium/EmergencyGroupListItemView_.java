/*
 * Subclass that inflates the group row layout into itself and binds its two child views. Each
 * constructor registers the view with its own notifier. Inflation through onFinishInflate then
 * fires that notifier, which calls onViewChanged to look up textView and imageView. The build
 * factories construct and inflate in one step for views created in code.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EmergencyGroupListItemView_ extends EmergencyGroupListItemView implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice, so a second onFinishInflate call adds no duplicate children.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EmergencyGroupListItemView_(Context context) {
        super(context);
        init_();
    }

    public EmergencyGroupListItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public EmergencyGroupListItemView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public EmergencyGroupListItemView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static EmergencyGroupListItemView build(Context context) {
        EmergencyGroupListItemView_ instance = new EmergencyGroupListItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.emergency_group_list_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swapping in this view's notifier makes the registration below go to it, and restoring
        // the previous one leaves any outer registration untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view's own children, which is where the layout was inflated.
        return (T) findViewById(id);
    }

    public static EmergencyGroupListItemView build(Context context, AttributeSet attrs) {
        EmergencyGroupListItemView_ instance = new EmergencyGroupListItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static EmergencyGroupListItemView build(Context context, AttributeSet attrs, int defStyleAttr) {
        EmergencyGroupListItemView_ instance = new EmergencyGroupListItemView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static EmergencyGroupListItemView build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        EmergencyGroupListItemView_ instance = new EmergencyGroupListItemView_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        textView = (TextView) hasViews.internalFindViewById(R.id.textView);
        imageView = (ImageView) hasViews.internalFindViewById(R.id.imageView);
    }
}
