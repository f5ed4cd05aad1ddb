/*
 * Inflates the entry row layout into the view and binds textView and imageView. Each constructor
 * registers onViewChanged on this view's own notifier. onFinishInflate inflates the layout once
 * and fires that notifier, which looks up both child views by id. The build factories call
 * onFinishInflate themselves, because a view made in code never receives it from an inflater. The
 * adapter creates rows through build(Context).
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

public final class OnCallServicesLeafListItemView_
    extends OnCallServicesLeafListItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Prevents a second inflation when onFinishInflate is called both by build and by a layout
     * inflater.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OnCallServicesLeafListItemView_(Context context) {
        super(context);
        init_();
    }

    public OnCallServicesLeafListItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public OnCallServicesLeafListItemView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static OnCallServicesLeafListItemView build(Context context) {
        OnCallServicesLeafListItemView_ instance = new OnCallServicesLeafListItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Adds the layout's children directly under this FrameLayout, so the lookups in
            // onViewChanged search this view.
            inflate(getContext(), R.layout.on_call_service_leaf_list_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass call runs on every pass, even when inflation is skipped.
        super.onFinishInflate();
    }

    private void init_() {
        // Registers on this view's notifier, then restores the previous one so the registration
        // does not leak to other views.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static OnCallServicesLeafListItemView build(Context context, AttributeSet attrs) {
        OnCallServicesLeafListItemView_ instance = new OnCallServicesLeafListItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static OnCallServicesLeafListItemView build(Context context, AttributeSet attrs, int defStyleAttr) {
        OnCallServicesLeafListItemView_ instance = new OnCallServicesLeafListItemView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public void onViewChanged(HasViews hasViews) {
        textView = hasViews.internalFindViewById(R.id.textView);
        // Both fields stay null if the layout lacks the matching ids, and the adapter would then
        // fail when it sets the icon or text.
        imageView = hasViews.internalFindViewById(R.id.imageView);
    }

}
