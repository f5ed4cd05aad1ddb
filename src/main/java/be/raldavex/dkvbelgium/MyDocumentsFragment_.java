/*
 * Wires MyDocumentsFragment to its views and beans. onCreate injects the event bus and user
 * manager, and onCreateView supplies the content view. onViewCreated then fires the notifier, so
 * onViewChanged can bind listView, hook item clicks and run afterViews. The content view is kept
 * in contentView_ from onCreateView until onDestroyView, and internalFindViewById relies on it.
 * Instances come from builder(), which puts the builder's arguments on a new fragment.
 */
package be.raldavex.dkvbelgium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyDocumentsFragment_ extends MyDocumentsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this fragment. onCreate makes it the current notifier so the listener
     * registered in init_ lands here, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored afterward, so registrations made outside this call do
        // not reach this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the my_documents layout when the superclass supplies no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.my_documents, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the old view hierarchy be released while the fragment
        // itself stays alive.
        contentView_ = null;
        listView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        eventBus = EventBus_.getInstance_(getActivity());
        userManager = UserManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        listView = hasViews.internalFindViewById(R.id.listView);
        if (listView!= null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    // Each adapter item is cast to MediCard, so the list's adapter must hold only
                    // MediCard entries or the click throws ClassCastException.
                    MyDocumentsFragment_.this.listItemClick(((MediCard) parent.getAdapter().getItem(position)));
                }

            }
            );
        }
        // Runs after binding even when listView was not found in the layout.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MyDocumentsFragment>
    {


        @Override
        public MyDocumentsFragment build() {
            MyDocumentsFragment_ fragment_ = new MyDocumentsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
