/*
 * Completes MediCardsFragment by wiring in its beans, saved state, views, click handlers and
 * activity results. onCreate registers this fragment on its own notifier, looks up the singletons
 * and restores mediCardToUpdate. onCreateView supplies the medicards layout, and onViewCreated
 * fires the notifier so that onViewChanged binds listView and the add button, attaches listeners
 * and calls afterViews. onActivityResult turns each request code and intent extra into a call to
 * the matching handler.
 */
package be.raldavex.dkvbelgium;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MediCardsFragment_ extends MediCardsFragment implements HasViews, OnViewChangedListener {

    public static final String MEDI_CARD_EXTRA = "mediCard";
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier stays current through init_ and super.onCreate, so listeners registered
        // there attach to it; the previous notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run and after onDestroyView, so view lookups are
        // safe to call at those times.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain Fragment's onCreateView returns null, so the layout is inflated here instead.
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.medicards, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references stops the fragment from holding a destroyed view; the next
        // onViewChanged binds them again.
        contentView_ = null;
        listView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        eventBus = EventBus_.getInstance_(getActivity());
        tracking = DKVTracking_.getInstance_(getActivity());
        userManager = UserManager_.getInstance_(getActivity());
        // The saved card is restored in onCreate, before any view exists or any activity result
        // can be delivered.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after contentView_ was set in onCreateView, so the lookups in onViewChanged find
        // the layout's views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listView = hasViews.internalFindViewById(R.id.listView);
        View view_addButton = hasViews.internalFindViewById(R.id.addButton);
        // Listeners are attached only when the layout contains the view, so a missing id leaves
        // the handler unreachable instead of throwing.
        if (view_addButton != null) {
            view_addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addButtonTap();
                }
            });
        }
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row's object comes from the adapter, and the cast relies on its
                    // getItem returning MediCard.
                    listItemClick((MediCard) parent.getAdapter().getItem(position));
                }
            });
        }
        // afterViews runs only after listView is bound, and runs again each time the view is
        // recreated.
        afterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in restoreSavedInstanceState_.
        outState.putSerializable("mediCardToUpdate", this.mediCardToUpdate);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        this.mediCardToUpdate = (MediCard) savedInstanceState.getSerializable("mediCardToUpdate");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                // A missing intent or missing extras becomes an empty bundle, so the handler
                // receives a null card instead of failing here.
                Bundle bundle_ = (data != null && data.getExtras() != null ? data.getExtras() : new Bundle());
                onCardDetailsCreated(resultCode, ((MediCard) bundle_.getSerializable(MEDI_CARD_EXTRA)));
                break;
            case 3000:
                Bundle bundle = (data != null && data.getExtras() != null ? data.getExtras() : new Bundle());
                onCardDetailsUpdated(resultCode, ((MediCard) bundle.getSerializable(MEDI_CARD_EXTRA)));
                break;
        }
    }

    /**
     * Produces the concrete subclass, so fragments built here get all the wiring above.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, MediCardsFragment> {

        @Override
        public MediCardsFragment build() {
            MediCardsFragment_ fragment_ = new MediCardsFragment_();
            // Carries over the arguments collected by the FragmentBuilder base.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
