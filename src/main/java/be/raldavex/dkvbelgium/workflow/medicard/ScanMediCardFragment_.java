/*
 * Adds AndroidAnnotations wiring to ScanMediCardFragment. During onCreate it installs its own
 * OnViewChangedNotifier, injects eventBus, runs the superclass onCreate and then restores the
 * previous notifier. It keeps the created content view for internalFindViewById and clears it in
 * onDestroyView. builder() creates instances that carry arguments.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.raldavex.dkvbelgium.EventBus_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScanMediCardFragment_
    extends ScanMediCardFragment
    implements HasViews
{

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was active, so it can be restored once
        // creation finishes.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so eventBus is already set when the superclass onCreate
        // runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view exists and after onDestroyView.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        eventBus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are notified only after the superclass has handled the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ScanMediCardFragment_.FragmentBuilder_ builder() {
        return new ScanMediCardFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ScanMediCardFragment_.FragmentBuilder_ , ScanMediCardFragment>
    {


        @Override
        public ScanMediCardFragment build() {
            // Always builds this subclass, so the wiring above applies to every fragment the
            // builder creates.
            ScanMediCardFragment_ fragment_ = new ScanMediCardFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
