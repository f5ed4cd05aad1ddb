/*
 * Shows one medical card: a card background image chosen by card type, a Code 128 barcode of the
 * card code, the dashed card number, the holder name and an optional email line. Its child views
 * are bound by AndroidAnnotations, so withMedicard may only be called once the layout has been
 * inflated.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.medicard)
public class MediCardView extends FrameLayout {

    @ViewById
    ImageView medicardImageView;

    @ViewById
    ImageView barcodeImageView;

    @ViewById
    TextView emailTextView;

    @ViewById
    TextView cardHolderTextView;

    @ViewById
    TextView cardNumberTextView;

    public MediCardView(Context context) {
        super(context);
    }

    public MediCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MediCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void withMedicard(final MediCard mediCard) {
        withMedicard(mediCard, false);
    }

    /**
     * The barcode is requested at the image view's current width and a height of 44. The view
     * shows no barcode when encoding fails and null comes back.
     */
    public void withMedicard(final MediCard mediCard, boolean showAddress) {
        barcodeImageView.setImageBitmap(MediCard.createBarcodeImageFromCode(mediCard.getCode(), barcodeImageView.getWidth(), 44));
        cardNumberTextView.setText(mediCard.getFormattedCode());
        cardHolderTextView.setText(mediCard.getNullSafeName());
        emailTextView.setText(mediCard.getEmail());
        // Uses GONE rather than INVISIBLE, so a hidden email line takes up no space.
        emailTextView.setVisibility(showAddress ? VISIBLE : GONE);

        // Only ASSUR_PHARMA gets its own card image; MEDI_CARD and a null type both show the
        // default image.
        if (mediCard.getCardType() == MediCard.CardType.ASSUR_PHARMA) {
            medicardImageView.setImageResource(R.drawable.medi_card_assurpharma);
        } else {
            medicardImageView.setImageResource(R.drawable.medi_card);
        }
    }

}
