/*
 * Wires up ReadMediCardActivity when it runs. onCreate injects preferences, resources, shared
 * beans and intent extras, then sets the layout. The view-change callback then binds views and
 * click handlers and calls afterViews. Activity results are unpacked by request code into the base
 * handlers. ensurePermissionAndScanCard is overridden with a flag, so a click first goes through
 * the permission dispatcher and the dispatcher's call back runs the real scan. IntentBuilder_
 * starts the screen from an activity or a fragment, with title, promptForDetails and mediCard
 * extras.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import be.raldavex.dkvbelgium.DKVPreferences_;
import be.raldavex.dkvbelgium.EventBus_;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.MediCardListItemView;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.UserManager_;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReadMediCardActivity_
    extends ReadMediCardActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These values match the same-named keys of ScanMediCardActivity_, which the base class uses
     * to read results under request 1111.
     */
    public final static String MEDI_CARD_CODE_EXTRA = "mediCardCode";
    public final static String DATE_OF_BIRTH_EXTRA = "dateOfBirth";
    public final static String TITLE_EXTRA = "title";
    public final static String PROMPT_FOR_DETAILS_EXTRA = "promptForDetails";
    /**
     * This one key names both the incoming card extra and the card put into the result intent.
     */
    public final static String MEDI_CARD_EXTRA = "mediCard";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's own notifier is swapped in so that init_ registers this activity on it.
        // The previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after extras and beans are injected, so afterViews, reached
        // through the view-change callback, sees them filled.
        setContentView(R.layout.read_medicard);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
        userManager = UserManager_.getInstance_(this);
        scanMediCardHelper = ScanMediCardHelper_.getInstance_(this);
        // Extras are injected last in init_, after every bean is set.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant sends the notification, so views are rebound and afterViews
        // runs again each time the content changes.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ReadMediCardActivity_.IntentBuilder_ intent(Context context) {
        return new ReadMediCardActivity_.IntentBuilder_(context);
    }

    public static ReadMediCardActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ReadMediCardActivity_.IntentBuilder_(fragment);
    }

    public static ReadMediCardActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ReadMediCardActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        mediCardListItemView = ((MediCardListItemView) hasViews.internalFindViewById(R.id.mediCardListItemView));
        // Lookups return null when the layout lacks an id, so click handlers are attached only to
        // buttons that exist.
        View view_cameraEntryButton = hasViews.internalFindViewById(R.id.cameraEntryButton);
        View view_manualEntryButton = hasViews.internalFindViewById(R.id.manualEntryButton);
        if (view_cameraEntryButton != null) {
            view_cameraEntryButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReadMediCardActivity_.this.cameraEntryButtonClick();
                }

            });
        }
        if (view_manualEntryButton != null) {
            view_manualEntryButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReadMediCardActivity_.this.manualEntryButtonClick();
                }

            });
        }
        // afterViews runs only after the toolbar and list item view are bound, because it uses
        // both.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Each extra is read only if present. Absent ones keep their defaults:
            // promptForDetails false, mediCard null, and title null, which gives the default
            // title.
            if (extras_.containsKey(PROMPT_FOR_DETAILS_EXTRA)) {
                promptForDetails = extras_.getBoolean(PROMPT_FOR_DETAILS_EXTRA);
            }
            if (extras_.containsKey(MEDI_CARD_EXTRA)) {
                mediCard = ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA));
            }
            if (extras_.containsKey(TITLE_EXTRA)) {
                title = extras_.getString(TITLE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Extras are read again whenever a new intent is set.
        injectExtras_();
    }

    /**
     * This flag is false when ensurePermissionAndScanCard is called from a click, and true while
     * the dispatcher is expected to call it back.
     */
    private boolean permissionDispatcherCalled_;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 1111 is REQUEST_MEDICARD_CODE. Missing data, as when the user presses back, gives an
            // empty bundle, so the handler gets null strings and not an exception.
            case 1111:
                {
                    Bundle extras_;
                    if ((data!= null)&&(data.getExtras()!= null)) {
                        extras_ = data.getExtras();
                    } else {
                        extras_ = new Bundle();
                    }
                    onMediCardCode(resultCode, extras_.getString(MEDI_CARD_CODE_EXTRA), extras_.getString(DATE_OF_BIRTH_EXTRA));
                }
                break;
            // 1112 is REQUEST_MEDICARD_DETAILS; if the data holds no card, a null card is passed.
            case 1112:
                {
                    Bundle extras_;
                    if ((data!= null)&&(data.getExtras()!= null)) {
                        extras_ = data.getExtras();
                    } else {
                        extras_ = new Bundle();
                    }
                    onMediCardDetails(resultCode, ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA)));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ReadMediCardActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        // The flag is reset after every permission answer, so after a denial the next click checks
        // the permission again.
        permissionDispatcherCalled_ = false;
    }

    @Override
    void ensurePermissionAndScanCard() {
        // Trace of a click: the flag goes false to true and the dispatcher runs. If the permission
        // is held, the dispatcher calls back, the flag goes true to false, and super starts the
        // scan. If not, the flag stays true until the answer arrives.
        if (!permissionDispatcherCalled_) {
            permissionDispatcherCalled_ = true;
            ReadMediCardActivityPermissionsDispatcher.ensurePermissionAndScanCardWithPermissionCheck(this);
        } else {
            permissionDispatcherCalled_ = false;
            super.ensurePermissionAndScanCard();
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ReadMediCardActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ReadMediCardActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ReadMediCardActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ReadMediCardActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
            // A support fragment wins over a framework fragment, which wins over the context. The
            // support fragment path passes no start options.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity can't receive results, so the screen
                        // is started without a request code.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new org.androidannotations.api.builder.PostActivityStarter(context);
        }

        /**
         * These setters store extras under the same keys injectExtras_ reads.
         */
        public ReadMediCardActivity_.IntentBuilder_ promptForDetails(boolean promptForDetails) {
            return super.extra(PROMPT_FOR_DETAILS_EXTRA, promptForDetails);
        }

        public ReadMediCardActivity_.IntentBuilder_ mediCard(MediCard mediCard) {
            return super.extra(MEDI_CARD_EXTRA, mediCard);
        }

        public ReadMediCardActivity_.IntentBuilder_ title(String title) {
            return super.extra(TITLE_EXTRA, title);
        }

    }

}
