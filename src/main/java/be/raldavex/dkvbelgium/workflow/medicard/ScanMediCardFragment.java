/*
 * Shows a full-screen camera scanner limited to CODE_128 barcodes, with a white hint label placed
 * just above the scanner's framing rectangle, and passes the text of each result it is handed to
 * the Listener. onCreateView builds the scanner and the label inside a FrameLayout. onResume
 * registers this fragment as the result handler and starts the camera, and onPause stops it. If no
 * listener is set, results are dropped.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.raldavex.dkvbelgium.DKVFragment;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.Utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.androidannotations.annotations.EFragment;

@EFragment
public class ScanMediCardFragment extends DKVFragment implements ZXingScannerView.ResultHandler {

    /**
     * Receives the raw text of a decoded barcode.
     */
    interface Listener {
        void onBarcodeScanned(String code);
    }

    private TextView titleTextView;
    private ZXingScannerView scannerView;
    private Listener listener;

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity context = getActivity();

        // With no attached activity, no view is built and null is returned.
        if (context == null) {
            return null;
        }
        scannerView = new ZXingScannerView(context);
        // Only CODE_128 is decoded, so other barcode types are ignored.
        scannerView.setFormats(Collections.singletonList(BarcodeFormat.CODE_128));
        scannerView.setSquareViewFinder(false);

        titleTextView = new TextView(getContext());
        titleTextView.setText(R.string.place_barcode_here);
        titleTextView.setTextSize(16);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleTextView.setPadding(0, 0, 0, Utils.dpToPx(context, 12, true));
        // Kept invisible until the layout listener knows where the framing rectangle is, so the
        // label never appears at its default top position.
        titleTextView.setVisibility(View.INVISIBLE);

        scannerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = scannerView.getFramingRectInPreview(scannerView.getWidth(), scannerView.getHeight());
                        // The framing rectangle can be null on an early layout pass. The view is
                        // then invalidated and the listener stays registered, so the next pass
                        // tries again.
                        if (rect == null) {
                            scannerView.invalidate();
                        } else {
                            // The label sits at the top of the FrameLayout, so this translation
                            // becomes its top edge. For example, rect.top 400 and label height 50
                            // give y 300, which leaves a 50px gap between the label's bottom and
                            // the frame.
                            int y = rect.top - titleTextView.getMeasuredHeight() * 2;
                            titleTextView.setTranslationY(y);
                            titleTextView.setVisibility(View.VISIBLE);

                            // Removed after the first successful placement, so the label is
                            // positioned only once.
                            scannerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        FrameLayout contentLayout = new FrameLayout(context);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        contentLayout.addView(scannerView);
        // Added after the scanner so it draws on top of the camera preview.
        contentLayout.addView(titleTextView);

        return contentLayout;
    }

    protected ZXingScannerView getScannerView() {
        return scannerView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler is set again on every resume, before the camera starts.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        // The camera is stopped before the superclass pause runs.
        scannerView.stopCamera();
        super.onPause();
    }

    @Override
    public final void handleResult(Result result) {
        if (listener != null) {
            listener.onBarcodeScanned(result.getText());
        }
    }
}
