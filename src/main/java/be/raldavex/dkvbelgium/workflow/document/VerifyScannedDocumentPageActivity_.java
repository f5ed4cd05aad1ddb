/*
 * Extends VerifyScannedDocumentPageActivity to wire its beans, extras, saved state, views and
 * click handlers, and adds a builder that launches it. onCreate makes this activity's notifier
 * current while init_ and super.onCreate run, restores the previous notifier, and only then sets
 * the content view. Each setContentView overload notifies the notifier, which calls onViewChanged;
 * onViewChanged binds the views, attaches the button listeners and ends by calling afterViews. In
 * init_, extras are read before saved state, so on recreation the restored document replaces the
 * one from the launching intent. The nested IntentBuilder_ writes the document under the same key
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
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import be.raldavex.dkvbelgium.DKVPreferences_;
import be.raldavex.dkvbelgium.DKVTracking_;
import be.raldavex.dkvbelgium.EventBus_;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.ScannedDocument;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import uk.co.senab.photoview.PhotoView;

public final class VerifyScannedDocumentPageActivity_
    extends VerifyScannedDocumentPageActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The same key is used for the launching extra, the saved instance state and the result intent
     * built by the parent class.
     */
    public final static String SCANNED_DOCUMENT_EXTRA = "scannedDocument";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener inside init_ attaches to the current notifier, so this
        // activity's notifier has to be current before init_ runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The content view is set after extras and state are injected, so afterViews already sees
        // the document when views are bound.
        setContentView(R.layout.verify_scanned_document_page);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Resources and singletons for fields declared higher in the hierarchy are resolved before
        // extras, so they are set when afterExtras runs.
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
        tracking = DKVTracking_.getInstance_(this);
        // injectExtras_ ends by calling afterExtras, which finishes the activity if no document
        // was found.
        injectExtras_();
        // Runs after the extras, so a saved document overrides the one from the intent.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content change binds the views again and calls afterViews again.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        photoView = ((PhotoView) hasViews.internalFindViewById(R.id.photoView));
        // The buttons are looked up only to attach listeners and are not stored; a button missing
        // from the layout is skipped.
        View view_keepButton = hasViews.internalFindViewById(R.id.keepButton);
        View view_deleteButton = hasViews.internalFindViewById(R.id.deleteButton);
        if (view_keepButton!= null) {
            view_keepButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onKeepButtonTapped();
                }

            });
        }
        if (view_deleteButton!= null) {
            view_deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onDeleteButtonTapped();
                }

            });
        }
        // Called last, so every field it reads has already been bound.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SCANNED_DOCUMENT_EXTRA)) {
                // A key present with a null value sets the field to null; when the key is absent,
                // the field keeps its current value.
                scannedDocument = ((ScannedDocument) extras_.getSerializable(SCANNED_DOCUMENT_EXTRA));
            }
        }
        // Called even when there are no extras at all, so the null check in afterExtras always
        // runs.
        afterExtras();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replacement intent re-reads the extras and runs afterExtras again.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written under the extra's key so that restoreSavedInstanceState_ can read it back on
        // recreation.
        savedInstanceState.putSerializable("scannedDocument", scannedDocument);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // If the bundle has no such entry, getSerializable returns null and the field becomes
        // null, replacing the value from the extras.
        scannedDocument = ((ScannedDocument) savedInstanceState.getSerializable("scannedDocument"));
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<VerifyScannedDocumentPageActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, VerifyScannedDocumentPageActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), VerifyScannedDocumentPageActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), VerifyScannedDocumentPageActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch is tried in this order: support fragment, then platform fragment, then an
            // activity context. The support-fragment path passes no options. A context that is not
            // an activity cannot receive a result, so it falls back to startActivity and the
            // requestCode is not used.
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

        public VerifyScannedDocumentPageActivity_.IntentBuilder_ scannedDocument(ScannedDocument scannedDocument) {
            // Stores the document under SCANNED_DOCUMENT_EXTRA, the key injectExtras_ reads.
            return super.extra(SCANNED_DOCUMENT_EXTRA, scannedDocument);
        }

    }

}
