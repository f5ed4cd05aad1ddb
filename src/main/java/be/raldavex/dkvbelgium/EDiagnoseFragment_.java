/*
 * Subclass of EDiagnoseFragment that takes the event bus from the host activity, inflates the
 * diagnose layout and keeps a reference to it for view lookups. The reference lives from
 * onCreateView until onDestroyView. builder() creates instances that carry the builder's
 * arguments.
 */
package be.raldavex.dkvbelgium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EDiagnoseFragment_
    extends be.raldavex.dkvbelgium.EDiagnoseFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView and after onDestroyView, when no content view is held.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes priority; otherwise the layout is inflated without
        // attaching, since the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.diagnose, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // getActivity() is read during onCreate, so the fragment must be attached by then.
        eventBus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EDiagnoseFragment_.FragmentBuilder_ builder() {
        return new EDiagnoseFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EDiagnoseFragment_.FragmentBuilder_, EDiagnoseFragment>
    {


        @Override
        public EDiagnoseFragment build() {
            // Builds this subclass rather than the parent type so the injected setup runs; args
            // are those collected on the builder.
            EDiagnoseFragment_ fragment_ = new EDiagnoseFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
