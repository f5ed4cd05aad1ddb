/*
 * Builds a MapListItemView from code or XML, inflating the map_list_item layout into itself once
 * and binding imageView and mainView. Each constructor calls init_ to register the view with its
 * own notifier. Then onFinishInflate inflates the layout and fires that notifier, which calls
 * onViewChanged to look up the children by id.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapListItemView_ extends MapListItemView
        implements HasViews, OnViewChangedListener {

    /**
     * Keeps inflation to a single pass when both a build factory and the framework call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MapListItemView_(Context context) {
        super(context);
        init_();
    }

    public MapListItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MapListItemView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public MapListItemView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    /**
     * Calls onFinishInflate itself because a view constructed in code gets no such call from an
     * inflater; MapListItem relies on this to get a ready frame before measuring it.
     */
    public static MapListItemView build(Context context) {
        MapListItemView_ instance = new MapListItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.map_list_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so the static registration lands on it, then puts the
        // previous notifier back so other views being built are unaffected.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static MapListItemView build(Context context, AttributeSet attrs) {
        MapListItemView_ instance = new MapListItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static MapListItemView build(Context context, AttributeSet attrs, int defStyleAttr) {
        MapListItemView_ instance = new MapListItemView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static MapListItemView build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        MapListItemView_ instance = new MapListItemView_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // mainView needs no cast because internalFindViewById is generic over View; both fields
        // stay null until this runs.
        mainView = hasViews.internalFindViewById(R.id.mainView);
        imageView = (ImageView) hasViews.internalFindViewById(R.id.imageView);
    }

}
