/*
 * Hosts the QR code scanning fragment under a toolbar and returns the first code it reports to the
 * caller as an activity result. The layout must contain the fragment with id scanQrCodeFragment,
 * since afterViews casts it and sets the listener without a null check.
 */
package be.raldavex.dkvbelgium;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.scan_qrcode)
public class ScanQrCodeActivity extends DKVActivity {

    /**
     * Key under which the result intent carries the scanned code.
     */
    static final String EXTRA_QR_CODE = "qrCode";

    @ViewById
    Toolbar toolbar;

    @StringRes
    String scan_qrcode_title;

    @AfterViews
    void afterViews() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(V -> onNavigateUp());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.scan_qrcode_title);

        ScanQrCodeFragment scanQrCodeFragment = (ScanQrCodeFragment)
                getSupportFragmentManager().findFragmentById(R.id.scanQrCodeFragment);
        // Each reported code sets RESULT_OK with the code and finishes, so the activity ends after
        // the first report.
        scanQrCodeFragment.setListener(qrCode -> {
            Intent result = new Intent();
            result.putExtra(EXTRA_QR_CODE, qrCode);
            setResult(RESULT_OK, result);
            finish();
        });
    }

}
