/*
 * Hosts a ZXing camera view limited to QR codes and passes each decoded string to the listener, if
 * one is set. The camera runs only between onResume and onPause, and the fragment registers itself
 * as result handler again on every resume.
 */
package be.raldavex.dkvbelgium;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera scanner that decodes only QR codes, the QR twin of ScanMediCardFragment. Each decoded
 * text goes to the listener if one is set.
 */
public class ScanQrCodeFragment extends Fragment implements ZXingScannerView.ResultHandler {

    interface Listener {
        void onQrCodeScanned(String qrCode);
    }

    private ZXingScannerView scannerView;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scannerView = new ZXingScannerView(getActivity());
        // A one-element list, so barcodes of any other format in view are not reported.
        scannerView.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        return scannerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before startCamera, so a handler is in place by the time frames are decoded.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        // Stopped before super.onPause, so the camera is released as the fragment leaves the
        // foreground.
        scannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void handleResult(Result result) {
        // Without a listener, the decoded text is dropped.
        if (listener != null) {
            listener.onQrCodeScanned(result.getText());
        }
    }
}
