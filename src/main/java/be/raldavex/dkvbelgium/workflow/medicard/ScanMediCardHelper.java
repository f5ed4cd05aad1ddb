package be.raldavex.dkvbelgium.workflow.medicard;

import android.app.Activity;

import be.raldavex.dkvbelgium.DKVUser;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.Utils;

import org.androidannotations.annotations.EBean;

@EBean
class ScanMediCardHelper {

    /**
     * Adds a scanned medicard code to a user
     * If the user doesn't have a  main email / first name / last name already set,
     * a name/email picker dialog (form) will be shown, so the user can enter those details.
     * @param forcePicker will always display the name/email picker dialog (form)
     * @param addCardRequestCode request code used to scan another card when the scanned card already exists
     * @param enterCardDetailsRequestCode request code used for the form containing the medicard code and name
     */
    void handleScannedMedicardCode(Activity activity, DKVUser user, boolean forcePicker, String scannedCode, int addCardRequestCode, int enterCardDetailsRequestCode) {
        for (MediCard mediCard : user.getMedicards()) {
            // Existing codes are compared case-insensitively. A duplicate shows a dialog and stops
            // here, so no card is added.
            if (mediCard.getCode().equalsIgnoreCase(scannedCode)) {
                new android.support.v7.app.AlertDialog.Builder(activity, R.style.DKVDialogTheme)
                        .setMessage(R.string.card_exists_scan_another_card_message)
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            // Yes starts a new scan under addCardRequestCode. No only closes the
                            // dialog.
                            ScanMediCardActivity_.intent(activity).startForResult(addCardRequestCode);
                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
                return;
            }
        }

        // With forcePicker set, the form appears even when email and names are already filled.
        if (forcePicker
                || Utils.isBlank(user.getEmail(), user.getFirstName(), user.getLastName())) {

            showNameAndEmailPickerForCode(activity, user, scannedCode, enterCardDetailsRequestCode);
        } else {
            // The name is built as "First Last", with a single space between.
            String name = user.getFirstName() + " " + user.getLastName();
            String email = user.getEmail();
            addMedicard(activity, user, scannedCode, name, email, enterCardDetailsRequestCode);
        }
    }

    private void showNameAndEmailPickerForCode(Activity activity, DKVUser user, String scannedCode, int enterCardDetailsRequestCode) {
        NameAndEmailFormView namePickerView = NameAndEmailFormView_.build(activity);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.DKVDialogTheme);
        builder.setMessage(R.string.add_medicard_info_dialog_message);
        builder.setView(namePickerView);
        builder.setNegativeButton(R.string.cancel, null);
        // Cancel only closes the dialog. Done trims both fields, so whitespace-only input is
        // rejected by the blank checks in addMedicard.
        builder.setPositiveButton(R.string.done, (dialog, which) -> {
            dialog.dismiss();
            String name = namePickerView.nameEditText.getText().toString().trim();
            String email = namePickerView.emailEditText.getText().toString().trim();

            addMedicard(activity, user, scannedCode, name, email, enterCardDetailsRequestCode);
        });
        builder.show();
    }

    void addMedicard(Activity activity, DKVUser user, String scannedMediCardCode, String name, String email, int enterCardDetailsRequestCode) {
        MediCard mediCard = new MediCard();
        mediCard.setCode(scannedMediCardCode);
        mediCard.setName(name);
        mediCard.setEmail(email);
        // The card is marked as main only when the user has no cards yet.
        mediCard.setMainCard(user.getMedicards() == null || user.getMedicards().isEmpty());

        // Checks run in this order: code, name, email. Only the first failure is shown. The code
        // must be exactly 14 characters, and null is rejected.
        if (scannedMediCardCode == null || scannedMediCardCode.length() != 14) {
            new android.support.v7.app.AlertDialog.Builder(activity, R.style.DKVDialogTheme)
                    .setMessage(R.string.invalid_medicard_code_length)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }

        if (Utils.isBlank(name)) {
            new android.support.v7.app.AlertDialog.Builder(activity, R.style.DKVDialogTheme)
                    .setMessage(R.string.invalid_name)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }

        if (Utils.isBlank(email)) {
            new android.support.v7.app.AlertDialog.Builder(activity, R.style.DKVDialogTheme)
                    .setMessage(R.string.invalid_email)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }

        // Nothing is stored here. The card goes to the details screen flagged as new, and the
        // result comes back under enterCardDetailsRequestCode.
        EnterMediCardDetailsActivity_.intent(activity)
                .mediCard(mediCard)
                .newCard(true)
                .startForResult(enterCardDetailsRequestCode);
    }

}
