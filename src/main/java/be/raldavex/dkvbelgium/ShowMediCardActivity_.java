/*
 * Subclass that wires ShowMediCardActivity. init_ injects preferences, a drawable, colors and the
 * event bus, then reads the card from the intent extras and afterwards from any saved state.
 * setContentView notifies onViewChanged, which binds the search view, toolbar, text and image and
 * then calls afterViews. IntentBuilder_ puts the card under MEDI_CARD_EXTRA and starts the
 * activity from a context, a platform fragment or a support fragment.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShowMediCardActivity_
    extends ShowMediCardActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * One key serves both the intent extra and the saved instance state entry.
     */
    public final static String MEDI_CARD_EXTRA = "mediCard";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier while init_ registers the listener, then restores the
        // previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate and after the notifier swap. The setContentView override
        // below then triggers onViewChanged, and through it afterViews.
        setContentView(R.layout.show_medicard);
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
        // Extras are read first and saved state second, so on recreation the saved card replaces
        // the one from the intent.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    /**
     * Each setContentView overload notifies after the content is set, so views are bound again
     * whichever overload is used.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static ShowMediCardActivity_.IntentBuilder_ intent(Context context) {
        return new ShowMediCardActivity_.IntentBuilder_(context);
    }

    public static ShowMediCardActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ShowMediCardActivity_.IntentBuilder_(fragment);
    }

    public static ShowMediCardActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ShowMediCardActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        nameAndCodeTextView = ((TextView) hasViews.internalFindViewById(R.id.nameAndCodeTextView));
        barcodeImageView = ((ImageView) hasViews.internalFindViewById(R.id.barcodeImageView));
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // mediCard is left unchanged when there are no extras or no card key.
        if (extras_ != null) {
            if (extras_.containsKey(MEDI_CARD_EXTRA)) {
                mediCard = ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA));
            }
        }
    }

    /**
     * Re-reads the card when a new intent replaces the current one.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The card is stored as a Serializable, so MediCard has to implement Serializable for this
        // to succeed.
        outState.putSerializable(MEDI_CARD_EXTRA, mediCard);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // If the bundle has no entry under the key, getSerializable yields null, and afterViews
        // then finishes the activity.
        mediCard = ((MediCard) savedInstanceState.getSerializable(MEDI_CARD_EXTRA));
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ShowMediCardActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ShowMediCardActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ShowMediCardActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ShowMediCardActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Starts from the most specific caller so the result comes back to it: a support fragment
         * first, then a platform fragment, then an Activity context. A plain context can only
         * start the activity without a result.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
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

        /**
         * Stores the card under MEDI_CARD_EXTRA, the key injectExtras_ reads back.
         */
        public ShowMediCardActivity_.IntentBuilder_ mediCard(MediCard mediCard) {
            return super.extra(MEDI_CARD_EXTRA, mediCard);
        }

    }

}
