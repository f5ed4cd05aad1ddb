/*
 * Generated subclass that wires SubmitExpensesFragment. init_ injects the event bus and the
 * UserManager singleton before the parent's onCreate. onCreateView keeps the root view, inflating
 * my_documents if the parent returned none. onViewCreated triggers onViewChanged, which binds the
 * list, routes item taps to listItemClick and calls afterViews. Instances come from
 * builder().build(), which attaches the arguments.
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

public final class SubmitExpensesFragment_ extends SubmitExpensesFragment
    implements HasViews, OnViewChangedListener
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

    public <T extends View> T internalFindViewById(int id) {
        // Returns null between onDestroyView and the next onCreateView, so lookups made then find
        // nothing instead of reaching a destroyed view.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.my_documents, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing listView along with the root lets the destroyed view hierarchy be collected
        // while the fragment instance lives on.
        listView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        eventBus = EventBus_.getInstance_(getActivity());
        // UserManager_ keeps only the application context of the activity passed here.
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
                    // The adapter's items are cast to MediCard, so the list must be backed by an
                    // adapter of cards.
                    SubmitExpensesFragment_.this.listItemClick(((MediCard) parent.getAdapter().getItem(position)));
                }

            }
            );
        }
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SubmitExpensesFragment>
    {


        @Override
        public SubmitExpensesFragment build() {
            SubmitExpensesFragment_ fragment_ = new SubmitExpensesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
