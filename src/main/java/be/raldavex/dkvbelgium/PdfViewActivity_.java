/*
 * Subclass that wires PdfViewActivity into the Android lifecycle: it injects inherited fields and
 * intent extras, restores saved state, finds the views and then calls afterViews. onCreate runs
 * init_ before super.onCreate, so those values are ready when the base class creates, and the
 * setContentView call afterwards reaches onViewChanged through this instance's notifier. Menu
 * creation and item selection are routed to the annotated methods, and a nested builder creates
 * intents that carry the four extras under fixed keys.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PdfViewActivity_ extends PdfViewActivity implements HasViews, OnViewChangedListener {

    /**
     * The same keys name the intent extras and the saved-state entries, so a value written by the
     * builder is read back by both injectExtras_ and restoreSavedInstanceState_.
     */
    public static final String URI_EXTRA = "uri";
    public static final String DOCUMENT_EXTRA = "document";
    public static final String ASSET_PATH_EXTRA = "assetPath";
    public static final String TITLE_EXTRA = "title";
    /**
     * Holds the listeners registered during init_ and notifies them each time content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's own while init_ runs, so
        // registerOnViewChangedListener attaches this activity to onViewChangedNotifier_; the
        // previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after super.onCreate fires notifyViewChanged, which calls
        // onViewChanged and from there afterViews.
        setContentView(R.layout.pdf_view);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Extras are injected first and saved state is applied after them, so after recreation the
     * saved values replace the ones from the intent.
     */
    private void init_(Bundle savedInstanceState) {
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies listeners, so views are looked up again whenever
        // the content changes.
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

    public static PdfViewActivity_.IntentBuilder_ intent(Context context) {
        return new PdfViewActivity_.IntentBuilder_(context);
    }

    public static PdfViewActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PdfViewActivity_.IntentBuilder_(fragment);
    }

    public static PdfViewActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new PdfViewActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Binds the three view fields, including the inherited searchView, before afterViews uses
     * them; an id missing from the layout leaves its field null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        pdfView = ((PDFView) hasViews.internalFindViewById(R.id.pdfView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        afterViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first so findItem can reach both items, then their visibility is
        // set from document.
        getMenuInflater().inflate(R.menu.pdf_view_menu, menu);
        onMenuShareInject(menu.findItem(R.id.menuItemShare));
        onMenuDeleteInject(menu.findItem(R.id.menuItemDelete));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and delete are handled here and consumed; any other item is passed to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menuItemShare:
                this.menuItemShareClick();
                return true;
            case R.id.menuItemDelete:
                this.menuItemDeleteClick();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only keys present in the extras are read, so fields keep their current values for absent
     * keys, and with no extras at all nothing changes.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(URI_EXTRA)) {
                uri = ((Uri) extras_.getParcelable(URI_EXTRA));
            }
            if (extras_.containsKey(DOCUMENT_EXTRA)) {
                document = ((PdfDocument) extras_.getSerializable(DOCUMENT_EXTRA));
            }
            if (extras_.containsKey(ASSET_PATH_EXTRA)) {
                assetPath = extras_.getString(ASSET_PATH_EXTRA);
            }
            if (extras_.containsKey(TITLE_EXTRA)) {
                title = extras_.getString(TITLE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Reading the extras again lets a new intent replace the source and title fields.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // All four fields are written, null ones included, so a later restore reads back exactly
        // what was saved.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable(URI_EXTRA, uri);
        savedInstanceState.putSerializable(DOCUMENT_EXTRA, document);
        savedInstanceState.putString(ASSET_PATH_EXTRA, assetPath);
        savedInstanceState.putString(TITLE_EXTRA, title);
    }

    /**
     * Runs only on recreation; each key is read without a presence check, so a field saved as null
     * stays null even if the intent held a value.
     */
    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        uri = ((Uri) savedInstanceState.getParcelable(URI_EXTRA));
        document = ((PdfDocument) savedInstanceState.getSerializable(DOCUMENT_EXTRA));
        assetPath = savedInstanceState.getString(ASSET_PATH_EXTRA);
        title = savedInstanceState.getString(TITLE_EXTRA);
    }

    /**
     * Builds intents for PdfViewActivity_ from a Context, a framework Fragment or a support
     * Fragment, so that a result can return to the fragment when one was given.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<PdfViewActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PdfViewActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PdfViewActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PdfViewActivity_.class);
            fragmentSupport_ = fragment;
        }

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
         * Each setter stores its value under the key that injectExtras_ reads back.
         */
        public PdfViewActivity_.IntentBuilder_ uri(Uri uri) {
            return super.extra(URI_EXTRA, uri);
        }

        public PdfViewActivity_.IntentBuilder_ document(PdfDocument document) {
            return super.extra(DOCUMENT_EXTRA, document);
        }

        public PdfViewActivity_.IntentBuilder_ assetPath(String assetPath) {
            return super.extra(ASSET_PATH_EXTRA, assetPath);
        }

        public PdfViewActivity_.IntentBuilder_ title(String title) {
            return super.extra(TITLE_EXTRA, title);
        }

    }

}
