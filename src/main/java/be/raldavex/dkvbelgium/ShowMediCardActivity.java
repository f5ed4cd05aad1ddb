/*
 * Shows a single MediCard. The screen closes at once when no card is present. Otherwise it sets up
 * the toolbar with back navigation, shows the name and formatted code, and draws a barcode of the
 * card code sized from dp values.
 */
package be.raldavex.dkvbelgium;

import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.show_medicard)
public class ShowMediCardActivity
    extends DKVActivity
{

    /**
     * Read from the launching intent and kept through the saved instance state, so it survives
     * recreation.
     */
    @Extra
    @InstanceState
    MediCard mediCard;

    @ViewById
    ImageView barcodeImageView;

    @ViewById
    TextView nameAndCodeTextView;

    @ViewById
    Toolbar toolbar;

    @AfterViews
    void afterViews() {
        // With no card there is nothing to show, so the activity ends before any view is used.
        if (mediCard == null) {
            finish();
            return;
        }

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(v -> {
            onNavigateUp();
        });

        getSupportActionBar().setTitle(getString(R.string.medicard_email_subject, mediCard.getNullSafeFirstName()));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        nameAndCodeTextView.setText(mediCard.getNullSafeName() + "\n\n" + mediCard.getFormattedCode());

        // The barcode targets 400 dp by 200 dp, converted to pixels by Utils.dpToPx before being
        // passed on as bitmap dimensions.
        int width = Utils.dpToPx(this, 400, false);
        int height = Utils.dpToPx(this, 200, true);

        Bitmap barcodeBitmap = MediCard.createBarcodeImageFromCode(mediCard.getCode(), width, height);
        barcodeImageView.setImageBitmap(barcodeBitmap);
    }
}
