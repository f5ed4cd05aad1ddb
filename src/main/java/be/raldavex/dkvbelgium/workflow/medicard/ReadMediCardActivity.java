/*
 * Lets the user get a MediCard code by camera scan, once the camera permission is held, or by
 * typing it in. Both routes are started for a result with request code 1111, so onMediCardCode
 * handles either one. That handler drops blank codes and codes already on the signed-in user's
 * list, then builds a new MediCard. If promptForDetails is false, the card is returned at once.
 * Otherwise the card's names and types are loaded from the server and a details screen opens, and
 * its result (1112) is passed back to the caller under MEDI_CARD_EXTRA.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import be.raldavex.dkvbelgium.DKVActivity;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.MediCardListItemView;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.UserManager;
import be.raldavex.dkvbelgium.Utils;
import be.raldavex.dkvbelgium.service.GetMedicardRequest;
import be.raldavex.dkvbelgium.service.GetMedicardResponse;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@EActivity(R.layout.read_medicard)
@RuntimePermissions
public class ReadMediCardActivity extends DKVActivity {

    /**
     * The camera and manual routes share this code, so both results land in onMediCardCode and are
     * checked the same way.
     */
    private static final int REQUEST_MEDICARD_CODE = 1111;
    /**
     * Result code of the details screen, which is opened only when promptForDetails is true.
     */
    private static final int REQUEST_MEDICARD_DETAILS = 1112;

    @Extra
    String title;

    @Extra
    boolean promptForDetails;

    @Extra
    MediCard mediCard;

    @ViewById
    Toolbar toolbar;

    @ViewById
    MediCardListItemView mediCardListItemView;

    @Bean
    UserManager userManager;

    @Bean
    ScanMediCardHelper scanMediCardHelper;

    @AfterViews
    void afterViews() {

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigateUp());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // When the caller passed no title extra, the default read-MediCard title is used.
        if (title == null) {
            getSupportActionBar().setTitle(R.string.read_medicard_title);
        } else {
            getSupportActionBar().setTitle(title);
        }

        // The list item always shows MediCard.SAMPLE, whatever card extra was passed in.
        mediCardListItemView.mediCardView.withMedicard(MediCard.SAMPLE);
    }

    @Click(R.id.cameraEntryButton)
    void cameraEntryButtonClick() {
        // ReadMediCardActivity_ overrides this call so that it goes through the camera permission
        // check first. The body below runs only once the permission is held.
        ensurePermissionAndScanCard();
    }

    @Click(R.id.manualEntryButton)
    void manualEntryButtonClick() {
        EnterMediCardCodeActivity_.intent(this).startForResult(REQUEST_MEDICARD_CODE);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    void ensurePermissionAndScanCard() {
        ScanMediCardActivity_.intent(this).startForResult(REQUEST_MEDICARD_CODE);
    }

    @OnActivityResult(REQUEST_MEDICARD_CODE)
    void onMediCardCode(int resultCode, @OnActivityResult.Extra(ScanMediCardActivity_.MEDI_CARD_CODE_EXTRA) String mediCardCode, @OnActivityResult.Extra(ScanMediCardActivity_.DATE_OF_BIRTH_EXTRA) String dateOfBirth) {
        // A cancelled or blank result leaves this screen open, so the user can pick either route
        // again.
        if (resultCode != Activity.RESULT_OK) return;
        if (Utils.isBlank(mediCardCode)) return;
        // The duplicate check runs only for a signed-in user. For example, if the user already has
        // card "123" and a scan returns "123", the dialog is shown and no card is returned.
        if (userManager.get() != null) {
            // Check for duplicates
            for (MediCard card : userManager.get().getMedicards()) {
                if (mediCardCode.equals(card.getCode())) {
                    // No dialog is shown while the activity is already closing.
                    if (!isFinishing()) {
                        new AlertDialog.Builder(ReadMediCardActivity.this, R.style.DKVDialogTheme).setMessage(R.string.card_exists_scan_another_card_message).setPositiveButton(R.string.ok, null).show();
                    }
                    return;
                }
            }
        }
        MediCard card = new MediCard();
        card.setCode(mediCardCode);
        // As in ScanMediCardHelper, a signed-in user's first card is the main card.
        card.setMainCard(userManager.get() != null && userManager.get().getMedicards().isEmpty());
        // The date is set only when the returning screen supplied one.
        if (dateOfBirth != null) {
            card.setDateOfBirth(dateOfBirth);
        }
        if (!promptForDetails) {
            // The launching intent is reused as the result data, so the caller gets its own extras
            // back with the card added.
            Intent intent = getIntent();
            intent.putExtra(ReadMediCardActivity_.MEDI_CARD_EXTRA, card);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Nothing is returned yet; the result is set later in onMediCardDetails.
            loadMediCardDetailsFromServer(card);
        }
    }

    private void loadMediCardDetailsFromServer(final MediCard mediCard) {
        final ProgressDialog dialog = new ProgressDialog(this, R.style.DKVDialogTheme);
        dialog.setMessage(getString(R.string.please_wait));
        // The dialog can't be cancelled, so the user can't act on the screen until a callback
        // dismisses it.
        dialog.setCancelable(false);
        dialog.show();
        // The server is asked using both the code and the date of birth, so a missing date is sent
        // as null.
        spiceManager.execute(new GetMedicardRequest(mediCard.getCode(), mediCard.getDateOfBirth()), new RequestListener<GetMedicardResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // On failure, the error is shown and this screen stays open, so the user can retry
                // by scanning or typing again.
                dialog.dismiss();
                final AlertDialog.Builder builder = new AlertDialog.Builder(ReadMediCardActivity.this, R.style.DKVDialogTheme);
                builder.setMessage(Utils.getErrorMessage(e));
                builder.setPositiveButton(R.string.dismiss, (dialogInterface, i) -> dialogInterface.dismiss());
                builder.show();
            }

            @Override
            public void onRequestSuccess(GetMedicardResponse result) {
                dialog.dismiss();
                MediCard serverCard = result.getMedicard();
                // Null names become empty strings so the trim() calls below can't throw.
                if (serverCard.getFirstName() == null) serverCard.setFirstName("");
                if (serverCard.getLastName() == null) serverCard.setLastName("");
                mediCard.setFirstName(serverCard.getFirstName().trim());
                mediCard.setLastName(serverCard.getLastName().trim());
                // Only names, assistance type and card type come from the server. Code, date of
                // birth and the main-card flag stay as they were set locally.
                mediCard.setAssistanceType(serverCard.getAssistanceType());
                mediCard.setCardType(serverCard.getCardType());
                EnterMediCardDetailsActivity_.intent(ReadMediCardActivity.this).mediCard(mediCard).newCard(true).startForResult(REQUEST_MEDICARD_DETAILS);
            }
        });
    }

    @OnActivityResult(REQUEST_MEDICARD_DETAILS)
    void onMediCardDetails(int resultCode, @OnActivityResult.Extra(ReadMediCardActivity_.MEDI_CARD_EXTRA) MediCard mediCard) {
        // If the details screen is cancelled or returns no card, this screen stays open and
        // nothing is returned.
        if (resultCode != Activity.RESULT_OK) return;
        if (mediCard == null) return;
        Intent intent = getIntent();
        intent.putExtra(ReadMediCardActivity_.MEDI_CARD_EXTRA, mediCard);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
