/*
 * Subclass of SettingsFragment that does its AndroidAnnotations wiring. During onCreate, init_
 * injects the preferences, event bus and user manager and registers this fragment as a view
 * listener. onCreateView inflates the settings layout, and onViewCreated fires onViewChanged. That
 * method binds the text views, attaches one click listener per row, and then runs the three
 * @AfterViews methods in a fixed order. onDestroyView clears every view reference, and
 * FragmentBuilder_ creates instances carrying arguments.
 */
package be.raldavex.dkvbelgium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsFragment_
    extends SettingsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds this fragment as its only registered listener and is fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view of the fragment. It is null before onCreateView and after onDestroyView, and in
     * those windows internalFindViewById returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier while init_ registers its listener, then puts the
        // previous notifier back so later registrations elsewhere do not land here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the view the superclass supplies if there is one. Otherwise it inflates
        // R.layout.settings with attachToRoot false, because the fragment manager attaches the
        // view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.settings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Dropped with the view so no detached views are held; onViewChanged binds them again when
        // a new view is created.
        languageTextView = null;
        versionTextView = null;
        infoTextView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // eventBus is a field declared in a superclass; it is filled here alongside the fields of
        // this class.
        preferences = new DKVPreferences_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        eventBus = EventBus_.getInstance_(getActivity());
        userManager = UserManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only after super.onViewCreated, so the lookups run against the completed
        // hierarchy held in contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SettingsFragment_.FragmentBuilder_ builder() {
        return new SettingsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null if the layout lacks that id, so each listener below is attached
        // only when its view was found.
        languageTextView = ((TextView) hasViews.internalFindViewById(R.id.languageTextView));
        versionTextView = ((TextView) hasViews.internalFindViewById(R.id.versionTextView));
        infoTextView = ((TextView) hasViews.internalFindViewById(R.id.infoTextView));
        View view_lockAppTextView = hasViews.internalFindViewById(R.id.lockAppTextView);
        View view_cloudAutoSyncTextView = hasViews.internalFindViewById(R.id.cloudAutoSyncTextView);
        View view_shareAppTextView = hasViews.internalFindViewById(R.id.shareAppTextView);
        View view_termsAndConditionsTextView = hasViews.internalFindViewById(R.id.termsAndConditionsTextView);
        View view_rateAppTextView = hasViews.internalFindViewById(R.id.rateAppTextView);
        View view_facebookTextView = hasViews.internalFindViewById(R.id.facebookTextView);
        View view_questionTextView = hasViews.internalFindViewById(R.id.questionTextView);
        View view_logoutTextView = hasViews.internalFindViewById(R.id.logoutTextView);
        if (languageTextView!= null) {
            languageTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.onLanguageClick();
                }

            }
            );
        }
        if (view_lockAppTextView!= null) {
            view_lockAppTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.lockClick();
                }

            }
            );
        }
        if (view_cloudAutoSyncTextView!= null) {
            view_cloudAutoSyncTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.autoSyncClick();
                }

            }
            );
        }
        if (view_shareAppTextView!= null) {
            view_shareAppTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.onShareClick();
                }

            }
            );
        }
        if (view_termsAndConditionsTextView!= null) {
            view_termsAndConditionsTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.onLegalClick();
                }

            }
            );
        }
        if (view_rateAppTextView!= null) {
            view_rateAppTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.onRateClick();
                }

            }
            );
        }
        if (view_facebookTextView!= null) {
            view_facebookTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.onFacebookClick();
                }

            }
            );
        }
        if (view_questionTextView!= null) {
            view_questionTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.onQuestionClick();
                }

            }
            );
        }
        if (view_logoutTextView!= null) {
            view_logoutTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.onLogoutClick();
                }

            }
            );
        }
        // Runs after binding so these methods see non-null views; afterViews comes first, then the
        // language label, then the version label.
        afterViews();
        refreshLanguageText();
        refreshVersionText();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SettingsFragment_.FragmentBuilder_, SettingsFragment>
    {


        @Override
        public SettingsFragment build() {
            // Any arguments collected by the builder become this fragment's arguments.
            SettingsFragment_ fragment_ = new SettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
