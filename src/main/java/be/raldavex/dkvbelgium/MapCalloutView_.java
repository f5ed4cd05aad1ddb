/*
 * Builds a map callout view from code or XML, inflating the map_callout layout into itself once
 * and binding its title, subtitle and disclosure button fields. Each constructor runs init_, which
 * registers the view as a listener on its own notifier and loads the cluster title format string.
 * Later, onFinishInflate inflates the layout and fires that notifier, which calls onViewChanged to
 * look up the child views by id.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapCalloutView_ extends MapCalloutView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate so the layout is inflated only once, even when both a build factory
     * and the framework's inflater call it.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MapCalloutView_(Context context) {
        super(context);
        init_();
    }

    public MapCalloutView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MapCalloutView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public MapCalloutView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    /**
     * Views made in code get no onFinishInflate from an inflater, so each build factory calls it
     * directly to inflate and bind the children before returning.
     */
    public static MapCalloutView build(Context context) {
        MapCalloutView_ instance = new MapCalloutView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.map_callout, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier the current static one so the registration below attaches
        // to it, then restores the previous one at the end, leaving any enclosing view's notifier
        // as it was.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Loaded at construction, before inflation, so the format string is ready even while the
        // child views are still unbound.
        map_clusterpin_title_format = resources_.getString(R.string.map_clusterpin_title_format);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static MapCalloutView build(Context context, AttributeSet attrs) {
        MapCalloutView_ instance = new MapCalloutView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static MapCalloutView build(Context context, AttributeSet attrs, int defStyleAttr) {
        MapCalloutView_ instance = new MapCalloutView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static MapCalloutView build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        MapCalloutView_ instance = new MapCalloutView_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs once, from notifyViewChanged inside onFinishInflate; before that these three fields
        // are null.
        titleTextView = (TextView) hasViews.internalFindViewById(R.id.titleTextView);
        subtitleTextView = (TextView) hasViews.internalFindViewById(R.id.subtitleTextView);
        disclosureButton = (ImageButton) hasViews.internalFindViewById(R.id.disclosureButton);
    }

}
