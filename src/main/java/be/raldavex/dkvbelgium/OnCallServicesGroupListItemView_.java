/*
 * Inflates the group row layout into the view and binds textView. Each constructor registers
 * onViewChanged on this view's own notifier. onFinishInflate then inflates the layout once and
 * fires the notifier, which looks up textView. The build factories call onFinishInflate
 * themselves, because a view created in code never receives it from a layout inflater.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OnCallServicesGroupListItemView_
    extends OnCallServicesGroupListItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Prevents a second inflation when onFinishInflate is called both by build and by a layout
     * inflater.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OnCallServicesGroupListItemView_(Context context) {
        super(context);
        init_();
    }

    public OnCallServicesGroupListItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public OnCallServicesGroupListItemView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static OnCallServicesGroupListItemView build(Context context) {
        OnCallServicesGroupListItemView_ instance = new OnCallServicesGroupListItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Attaches the layout's children directly under this FrameLayout, so findViewById on
            // this view finds them.
            inflate(getContext(), R.layout.on_call_service_group_list_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass call runs on every pass, even when inflation is skipped.
        super.onFinishInflate();
    }

    private void init_() {
        // Swapping in this view's notifier makes the registration below land on it. The old
        // notifier is restored so other views keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static OnCallServicesGroupListItemView build(Context context, AttributeSet attrs) {
        OnCallServicesGroupListItemView_ instance = new OnCallServicesGroupListItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static OnCallServicesGroupListItemView build(Context context, AttributeSet attrs, int defStyleAttr) {
        OnCallServicesGroupListItemView_ instance = new OnCallServicesGroupListItemView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public void onViewChanged(HasViews hasViews) {
        textView = hasViews.internalFindViewById(R.id.textView);
    }

}
