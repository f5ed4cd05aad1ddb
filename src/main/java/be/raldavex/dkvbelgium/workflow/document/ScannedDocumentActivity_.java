/*
 * Subclass that supplies ScannedDocumentActivity's injected fields, view lookup, saved state and a
 * typed intent builder. onCreate runs init_ before the superclass onCreate. init_ sets the
 * inherited beans and resources, reads the intent extras, calls afterExtras and then restores
 * saved state, so values from a saved bundle override those from the intent. setContentView then
 * notifies onViewChanged, which looks up the views, wires the send button and calls afterViews.
 * Callers start the screen through intent(...), whose builder writes extras under the same keys
 * that injectExtras_ reads.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import be.raldavex.dkvbelgium.DKVPreferences_;
import be.raldavex.dkvbelgium.DKVTracking_;
import be.raldavex.dkvbelgium.EventBus_;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.ScannedDocument;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScannedDocumentActivity_
    extends ScannedDocumentActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys written by the builder and read by injectExtras_; both sides must use the same
     * strings.
     */
    public final static String SCANNED_DOCUMENT_EXTRA = "scannedDocument";
    public final static String MEDI_CARD_EXTRA = "mediCard";
    public final static String SHOW_NEW_BUTTON_EXTRA = "showNewButton";
    public final static String SHOW_SEND_BUTTON_EXTRA = "showSendButton";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While init_ and the superclass onCreate run, this instance's notifier is the static
        // current one, so the listener registered in init_ is attached to onViewChangedNotifier_.
        // The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; notification still goes through
        // onViewChangedNotifier_, which triggers view lookup and then afterViews.
        setContentView(R.layout.scanned_document);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // preferences, the drawable, the two colors, eventBus and searchView are declared neither
        // here nor in ScannedDocumentActivity, so they are fields inherited from DKVActivity.
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
        tracking = DKVTracking_.getInstance_(this);
        injectExtras_();
        // Runs after injectExtras_, so afterExtras checks only the intent's values. Restored state
        // then replaces mediCard and scannedDocument whenever a bundle exists.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so each call repeats the view lookup and
        // afterViews, which builds a new adapter.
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

    public static ScannedDocumentActivity_.IntentBuilder_ intent(Context context) {
        return new ScannedDocumentActivity_.IntentBuilder_(context);
    }

    public static ScannedDocumentActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ScannedDocumentActivity_.IntentBuilder_(fragment);
    }

    public static ScannedDocumentActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ScannedDocumentActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        sendButton = ((Button) hasViews.internalFindViewById(R.id.sendButton));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        // The anonymous listener maps clicks to sendButtonClick and is attached only when the
        // layout has the button. afterViews runs last, so every view it uses is already assigned.
        if (sendButton!= null) {
            sendButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScannedDocumentActivity_.this.sendButtonClick();
                }

            });
        }
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Only keys present in the extras are assigned; a missing key leaves the field as it was.
        // On first creation the booleans therefore stay false and the objects null, which
        // afterExtras then rejects.
        if (extras_ != null) {
            if (extras_.containsKey(MEDI_CARD_EXTRA)) {
                mediCard = ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA));
            }
            if (extras_.containsKey(SCANNED_DOCUMENT_EXTRA)) {
                scannedDocument = ((ScannedDocument) extras_.getSerializable(SCANNED_DOCUMENT_EXTRA));
            }
            if (extras_.containsKey(SHOW_NEW_BUTTON_EXTRA)) {
                showNewButton = extras_.getBoolean(SHOW_NEW_BUTTON_EXTRA);
            }
            if (extras_.containsKey(SHOW_SEND_BUTTON_EXTRA)) {
                showSendButton = extras_.getBoolean(SHOW_SEND_BUTTON_EXTRA);
            }
        }
        afterExtras();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Replacing the intent re-reads the extras and reruns afterExtras.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the two objects are saved; showNewButton and showSendButton are read again from the
        // intent, which the system keeps across recreation. These literal keys must match the ones
        // in restoreSavedInstanceState_.
        savedInstanceState.putSerializable("mediCard", mediCard);
        savedInstanceState.putSerializable("scannedDocument", scannedDocument);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a first start, so the intent's values stand.
        if (savedInstanceState == null) {
            return ;
        }
        mediCard = ((MediCard) savedInstanceState.getSerializable("mediCard"));
        scannedDocument = ((ScannedDocument) savedInstanceState.getSerializable("scannedDocument"));
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScannedDocumentActivity_.IntentBuilder_>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, ScannedDocumentActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ScannedDocumentActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ScannedDocumentActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starts from the most specific source: support fragment, then platform fragment, then
            // an Activity context with the request code. Any other context can only use
            // startActivity, which returns no result.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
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

        public ScannedDocumentActivity_.IntentBuilder_ mediCard(MediCard mediCard) {
            return super.extra(MEDI_CARD_EXTRA, mediCard);
        }

        public ScannedDocumentActivity_.IntentBuilder_ scannedDocument(ScannedDocument scannedDocument) {
            return super.extra(SCANNED_DOCUMENT_EXTRA, scannedDocument);
        }

        /**
         * When this is not called, the key is absent and the activity's field stays false, which
         * hides the add tile.
         */
        public ScannedDocumentActivity_.IntentBuilder_ showNewButton(boolean showNewButton) {
            return super.extra(SHOW_NEW_BUTTON_EXTRA, showNewButton);
        }

        public ScannedDocumentActivity_.IntentBuilder_ showSendButton(boolean showSendButton) {
            return super.extra(SHOW_SEND_BUTTON_EXTRA, showSendButton);
        }

    }

}
