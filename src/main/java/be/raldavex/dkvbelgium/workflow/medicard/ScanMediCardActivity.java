/*
 * Hosts the card-scanning fragment. When the fragment reports a code, EnterMediCardCodeActivity_
 * opens with that code filled in. If that screen returns OK, the code and date of birth it
 * returned are handed back to this screen's caller as its result, and this screen closes.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import be.raldavex.dkvbelgium.DKVActivity;
import be.raldavex.dkvbelgium.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.scan_medicard)
public class ScanMediCardActivity extends DKVActivity {

    /**
     * Request codes are checked per activity, so sharing 1111 with ReadMediCardActivity causes no
     * clash.
     */
    private static final int REQUEST_MEDICARD_DATE = 1111;

    @StringRes
    String scan_medicard_title;

    @ViewById
    Toolbar toolbar;

    @AfterViews
    void afterViews() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigateUp());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.scan_medicard_title);
        // The layout must declare this fragment id; if it is missing, the cast yields null and
        // setListener throws.
        ScanMediCardFragment scanMediCardFragment = (ScanMediCardFragment) getSupportFragmentManager().findFragmentById(R.id.scanMediCardFragment);
        scanMediCardFragment.setListener((String mediCardCode) -> EnterMediCardCodeActivity_.intent(ScanMediCardActivity.this).mediCardCode(mediCardCode).startForResult(REQUEST_MEDICARD_DATE));
    }

    @OnActivityResult(REQUEST_MEDICARD_DATE)
    void onMediCardCode(int resultCode, @OnActivityResult.Extra(ScanMediCardActivity_.MEDI_CARD_CODE_EXTRA) String mediCardCode, @OnActivityResult.Extra(ScanMediCardActivity_.DATE_OF_BIRTH_EXTRA) String dateOfBirth) {
        // If the entry screen is cancelled, this screen stays open so the fragment can report
        // another code.
        if (resultCode != Activity.RESULT_OK) return;
        // The result carries only the code and date, under the keys ReadMediCardActivity reads for
        // request 1111.
        Intent intent = new Intent();
        intent.putExtra(ScanMediCardActivity_.MEDI_CARD_CODE_EXTRA, mediCardCode);
        intent.putExtra(ScanMediCardActivity_.DATE_OF_BIRTH_EXTRA, dateOfBirth);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
