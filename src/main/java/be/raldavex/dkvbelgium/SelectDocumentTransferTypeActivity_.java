/*
 * AndroidAnnotations-generated subclass that performs the injection declared on
 * SelectDocumentTransferTypeActivity. Before the parent's onCreate, init_ fills resources,
 * preferences and the event bus, then the card from the extras, then the card from saved state.
 * setContentView triggers onViewChanged, which binds the views, attaches both click listeners and
 * ends with afterViews. The same MEDI_CARD_EXTRA key is used for the intent extra and the
 * saved-state bundle.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Reads the card from the extras or saved state, binds the views and the two choices, then calls
 * afterViews.
 */
public final class SelectDocumentTransferTypeActivity_
    extends SelectDocumentTransferTypeActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key shared by IntentBuilder_.mediCard, injectExtras_, onSaveInstanceState and
     * restoreSavedInstanceState_. Changing it changes all four together.
     */
    public final static String MEDI_CARD_EXTRA = "mediCard";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Our notifier is current only while init_ and the parent's onCreate run, which is when
        // registerOnViewChangedListener attaches this activity to it. The caller's notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs even when afterExtras has already called finish. The layout is still set, and
        // afterViews returns early on the null card.
        setContentView(R.layout.select_document_transfer_type);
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
        // Extras come first, so afterExtras sees the intent's card; saved state then wins.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies, so any way of setting the layout leads to onViewChanged and
        // afterViews.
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

    public static SelectDocumentTransferTypeActivity_.IntentBuilder_ intent(Context context) {
        return new SelectDocumentTransferTypeActivity_.IntentBuilder_(context);
    }

    public static SelectDocumentTransferTypeActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new SelectDocumentTransferTypeActivity_.IntentBuilder_(fragment);
    }

    public static SelectDocumentTransferTypeActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SelectDocumentTransferTypeActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        mediCardView = ((MediCardView) hasViews.internalFindViewById(R.id.mediCardView));
        View view_scanButton = hasViews.internalFindViewById(R.id.scanButton);
        View view_importButton = hasViews.internalFindViewById(R.id.importButton);
        // The null checks let a layout without these buttons load, and a missing choice simply
        // gets no listener.
        if (view_scanButton!= null) {
            view_scanButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SelectDocumentTransferTypeActivity_.this.scanButtonClick();
                }
            });
        }
        if (view_importButton!= null) {
            view_importButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SelectDocumentTransferTypeActivity_.this.importButtonClick();
                }
            });
        }
        // Called last, so afterViews sees every view field and listener in place.
        afterViews();
    }

    private void injectExtras_() {
        // getExtras is null when the intent carries none. The card then keeps its earlier value,
        // and afterExtras still runs.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(MEDI_CARD_EXTRA)) {
                mediCard = ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA));
            }
        }
        afterExtras();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras and runs afterExtras again. A replacement intent overrides the card
        // only when it carries the key.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null, so a restored screen gets back exactly the card it held.
        outState.putSerializable(MEDI_CARD_EXTRA, mediCard);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // Overwrites the card from the extras unconditionally, with null if the bundle lacks the
        // key.
        mediCard = ((MediCard) savedInstanceState.getSerializable(MEDI_CARD_EXTRA));
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SelectDocumentTransferTypeActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SelectDocumentTransferTypeActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), SelectDocumentTransferTypeActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SelectDocumentTransferTypeActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The checks go support fragment, then framework fragment, then activity context. A
            // context that is not an activity falls back to startActivity, so no result is
            // delivered.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public SelectDocumentTransferTypeActivity_.IntentBuilder_ mediCard(MediCard mediCard) {
            // extra returns the builder, so callers chain mediCard(...) with start, as
            // SubmitExpensesFragment does.
            return super.extra(MEDI_CARD_EXTRA, mediCard);
        }

    }

}
