/*
 * Shows a PDF from one of three sources passed as extras and, for a stored PdfDocument, offers
 * share and delete actions in the toolbar menu. The extras are kept across recreation, and the
 * menu items are shown only when a document is present, which matches the guards in their click
 * handlers.
 */
package be.raldavex.dkvbelgium;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.ViewById;

@EActivity(value = R.layout.pdf_view)
@OptionsMenu(R.menu.pdf_view_menu)
public class PdfViewActivity extends DKVActivity {

    /**
     * Set when a stored document is shown; the share and delete actions work only while it is
     * non-null.
     */
    @Extra
    @InstanceState
    PdfDocument document;

    @Extra
    @InstanceState
    Uri uri;

    @Extra
    @InstanceState
    String assetPath;

    /**
     * Used as the toolbar title and may be null.
     */
    @Extra
    @InstanceState
    String title;

    @ViewById
    PDFView pdfView;

    @ViewById
    Toolbar toolbar;

    /**
     * Picks the source in a fixed order: uri before document, and document before assetPath. For
     * example, with both uri and document set, the uri is displayed and the document only enables
     * the menu. With none set, the view stays empty.
     */
    @AfterViews
    void afterViews() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigateUp());
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        PDFView.Configurator configurator = null;
        if (uri != null) {
            configurator = pdfView.fromUri(uri);
        } else if (document != null) {
            configurator = pdfView.fromFile(document.getContentFile(this));
        } else if (assetPath != null) {
            configurator = pdfView.fromAsset(assetPath);
        }
        if (configurator == null) {
            return;
        }
        // Annotation rendering is switched on so annotations in the PDF are drawn with the pages.
        configurator.enableAnnotationRendering(true).load();
    }

    @OptionsMenuItem(R.id.menuItemShare)
    void onMenuShareInject(MenuItem menuItem) {
        menuItem.setVisible(document != null);
    }

    @OptionsItem(R.id.menuItemShare)
    void menuItemShareClick() {
        if (document == null) {
            return;
        }
        // The authority string must match the FileProvider configured for the app, or no URI can
        // be built for the content file.
        Uri pdfUri = FileProvider.getUriForFile(PdfViewActivity.this,
                "be.raldavex.dkvbelgium.provider", document.getContentFile(PdfViewActivity.this));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // Besides the flag on the intent, read access to the URI is granted to every package that
        // can receive this ACTION_SEND, so whichever one is picked in the chooser can open the
        // file.
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo app : apps) {
            String name = app.activityInfo.packageName;
            grantUriPermission(name, pdfUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(Intent.createChooser(shareIntent, null));
    }

    @OptionsMenuItem(R.id.menuItemDelete)
    void onMenuDeleteInject(MenuItem menuItem) {
        menuItem.setVisible(document != null);
    }

    @OptionsItem(R.id.menuItemDelete)
    void menuItemDeleteClick() {
        if (document == null) {
            return;
        }
        // Nothing is deleted until the user taps yes; then the document is removed, a toast
        // confirms it and the activity closes, since nothing is left to show.
        new AlertDialog.Builder(PdfViewActivity.this, R.style.DKVDialogTheme)
                .setMessage(R.string.my_documents_delete_confirmation)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    document.delete(PdfViewActivity.this);
                    Toast.makeText(PdfViewActivity.this, R.string.document_deleted_successfully, Toast.LENGTH_SHORT).show();
                    finish();
                })
                .show();
    }

}
