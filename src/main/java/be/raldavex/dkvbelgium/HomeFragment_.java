/*
 * Subclass of HomeFragment that carries out what HomeFragment's annotations declare. In onCreate
 * it fills in preferences, colours and beans. It inflates the home layout, and once the view
 * exists it binds the view fields, attaches the button click listeners and then calls afterViews.
 * It also decodes activity results into MediCard extras and sends them to the matching
 * HomeFragment handler, and it drops view references when the view is destroyed. builder() creates
 * instances with arguments attached.
 */
package be.raldavex.dkvbelgium;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.robohorse.pagerbullet.PagerBullet;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HomeFragment_
        extends HomeFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Key under which onActivityResult reads the returned card, so any screen that returns a card
     * must store it under this key.
     */
    public static final String MEDI_CARD_EXTRA = "mediCard";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier while init_ runs, so the registerOnViewChangedListener
        // call inside init_ lands on it. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the fields are already set when any base-class onCreate
        // code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is unset
        // at those times.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view provided by the superclass is kept. Otherwise the home layout is inflated with
        // attachToRoot false, because the fragment's view is attached by the fragment framework.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.home, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once these are null, code that runs after the view is gone sees null fields.
        // HomeFragment's status callbacks check layoutStatusMessage for this reason.
        contentView_ = null;
        viewPager = null;
        statusMessageText = null;
        statusMessageTitle = null;
        layoutStatusMessage = null;
    }

    private void init_(Bundle savedInstanceState) {
        // init_ is called from onCreate, when the fragment is already attached, so getActivity()
        // has an activity to give the preferences, colours and singletons.
        preferences = new DKVPreferences_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inactiveBulletColor = ContextCompat.getColor(getActivity(), R.color.grey);
        activeBulletColor = ContextCompat.getColor(getActivity(), R.color.text_green_dark);
        eventBus = EventBus_.getInstance_(getActivity());
        userManager = UserManager_.getInstance_(getActivity());
        tracking = DKVTracking_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which binds the views and then calls afterViews. This happens on
        // every view creation, so afterViews runs again after a view is recreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        viewPager = (PagerBullet) hasViews.internalFindViewById(R.id.viewPager);
        statusMessageText = (TextView) hasViews.internalFindViewById(R.id.statusMessageText);
        statusMessageTitle = (TextView) hasViews.internalFindViewById(R.id.statusMessageTitle);
        layoutStatusMessage = (LinearLayout) hasViews.internalFindViewById(R.id.layoutStatusMessage);
        View view_addButton = hasViews.internalFindViewById(R.id.addButton);
        View view_buttonMyDocuments = hasViews.internalFindViewById(R.id.buttonMyDocuments);
        View view_buttonSubmitExpenses = hasViews.internalFindViewById(R.id.buttonSubmitExpenses);
        View view_buttonGuide = hasViews.internalFindViewById(R.id.buttonGuide);
        View view_buttonHospitals = hasViews.internalFindViewById(R.id.buttonHospitals);
        View view_buttonMyAccount = hasViews.internalFindViewById(R.id.buttonMyAccount);
        View view_buttonAssistance = hasViews.internalFindViewById(R.id.buttonAssistance);
        // Each listener is attached only when the layout has that button, so a layout without one
        // of them still works.
        if (view_addButton!= null) {
            view_addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeFragment_.this.addButtonTap();
                }
            });
        }
        if (view_buttonMyDocuments!= null) {
            view_buttonMyDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeFragment_.this.onMyDocumentsClick();
                }
            });
        }
        if (view_buttonSubmitExpenses!= null) {
            view_buttonSubmitExpenses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeFragment_.this.onSubmitExpensesClick();
                }
            });
        }
        if (view_buttonGuide!= null) {
            view_buttonGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeFragment_.this.onGuideClick();
                }
            });
        }
        if (view_buttonHospitals!= null) {
            view_buttonHospitals.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeFragment_.this.onHospitalsClick();
                }
            });
        }
        if (view_buttonMyAccount!= null) {
            view_buttonMyAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeFragment_.this.onMyAccountClick();
                }
            });
        }
        if (view_buttonAssistance!= null) {
            view_buttonAssistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeFragment_.this.onAssistanceClick();
                }
            });
        }
        // Called last so that afterViews finds every view field already bound.
        afterViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing intent or missing extras become an empty Bundle, so getSerializable returns
        // null instead of throwing. A cancelled result then reaches the handler with a null card,
        // and the handler returns on its resultCode check.
        Bundle extras_ = ((data == null || data.getExtras() == null)?new Bundle():data.getExtras());
        switch (requestCode) {
            // These literals equal HomeFragment's request-code constants, and any other request
            // code is ignored after super handles it.
            case 1000:
            MediCard mediCard = ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA));
            onCardDetailsCreated(resultCode, mediCard);
            break;
            case 3001:
            MediCard mediCard_ = ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA));
            onCardDetailsUpdated(resultCode, mediCard_);
            break;
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, HomeFragment> {

        @Override
        public HomeFragment build() {
            HomeFragment_ fragment_ = new HomeFragment_();
            // The arguments gathered by the builder become the new fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
