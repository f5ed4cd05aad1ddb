/*
 * Lets the user fill in or edit one MediCard, mirroring each change into the card model and a live
 * MediCardView, then either save it with a post request or delete it with a delete request. Extras
 * supply the card and whether it is new; onStart pre-fills the fields from the card through
 * updateControls, and afterwards text watchers and the picker dialogs write back into the same
 * card. Every edit sets hasBeenEdited, which decides whether leaving asks for confirmation, and
 * updateProgress recounts eight key fields after each change. On a successful save or delete the
 * activity finishes with RESULT_OK, carrying the saved card or a null card.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.raldavex.dkvbelgium.DKVActivity;
import be.raldavex.dkvbelgium.DKVUser;
import be.raldavex.dkvbelgium.EditTextAndMessageView;
import be.raldavex.dkvbelgium.EditTextAndMessageView_;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.MediCardView;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.UserManager;
import be.raldavex.dkvbelgium.Utils;
import be.raldavex.dkvbelgium.service.DeleteUserMedicardRequest;
import be.raldavex.dkvbelgium.service.PostUserMedicardBody;
import be.raldavex.dkvbelgium.service.PostUserMedicardRequest;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.redmadrobot.inputmask.MaskedTextChangedListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;

@EActivity(R.layout.enter_medicard_details)
public class EnterMediCardDetailsActivity extends DKVActivity {

    @Bean UserManager userManager;
    @DrawableRes(R.drawable.rounded_right) Drawable rightButtonBackground;
    @DrawableRes(R.drawable.rounded_x2) Drawable singleButtonBackground;

    @ViewById Toolbar toolbar;
    @ViewById Button deleteButton;
    @ViewById Button doneButton;
    @ViewById ProgressBar progressBar;
    @ViewById TextView progressTextView;
    @ViewById MediCardView mediCardView;
    @ViewById EditText codeEditText;
    @ViewById EditText firstNameEditText;
    @ViewById EditText lastNameEditText;
    @ViewById EditText emailEditText;
    @ViewById EditText dateOfBirthEditText;
    @ViewById EditText heightEditText;
    @ViewById EditText weightEditText;
    @ViewById EditText bloodTypeEditText;
    @ViewById EditText allergiesEditText;
    @ViewById EditText dailyMedicationEditText;
    @ViewById EditText doctorNameEditText;
    @ViewById EditText doctorPhoneEditText;
    @ViewById EditText familyPhoneEditText;
    @ViewById Button dateOfBirthButton;
    @ViewById Button heightButton;
    @ViewById Button weightButton;
    @ViewById Button bloodTypeButton;

    /**
     * Storage format for the card's date of birth, yyyyMMdd; all parsing and formatting of the
     * card's value goes through it.
     */
    private DateFormat dateFormatInData;
    /**
     * Display format read from the date_of_birth_format string resource, used only for the text
     * shown in dateOfBirthEditText.
     */
    private DateFormat dateFormatInView;
    /**
     * Serves as the code field's text watcher and focus listener, and updateControls also writes
     * through it, so text it sets gets the mask applied.
     */
    private MaskedTextChangedListener codeListener;

    /**
     * Kept in instance state as well as read from the extras, so edits made to the card survive
     * the activity being recreated.
     */
    @Extra @InstanceState MediCard mediCard;
    @Extra @InstanceState boolean newCard;
    /**
     * Becomes true only after the first updateControls in onStart, so the text watchers fired
     * while fields are pre-filled return early and do not count as user edits.
     */
    @InstanceState boolean hasStarted;
    /**
     * Set by every path that changes the card; when true, leaving the screen asks for confirmation
     * first.
     */
    @InstanceState boolean hasBeenEdited;
    /**
     * Pending blood type choice in the picker, seeded from the card in afterViews and copied into
     * the card only when Done is pressed.
     */
    private String selectedBloodType;

    @AfterExtras
    void afterExtras() {
        // Every later step reads mediCard, so without a card the activity is closed right away.
        if (mediCard == null) {
            finish();
        }
    }

    @AfterViews
    void afterViews() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigateUp());
        getSupportActionBar().setTitle(R.string.enter_medicard_details_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Both formats use Locale.US so the digits and field order do not depend on the device
        // language.
        dateFormatInView = new SimpleDateFormat(getString(R.string.date_of_birth_format), Locale.US);
        dateFormatInData = new SimpleDateFormat("yyyyMMdd", Locale.US);

        mediCardView.withMedicard(mediCard);
        selectedBloodType = mediCard.getBloodType();

        // Only existing cards that are not the main card can be deleted; new cards and the main
        // card hide the button.
        boolean isDeletable = !newCard && !mediCard.isMainCard();
        deleteButton.setVisibility(isDeletable ? View.VISIBLE : View.GONE);
        // The done button takes the rounded_right background when the delete button is shown and
        // the rounded_x2 background when it stands alone.
        doneButton.setBackground(isDeletable ? rightButtonBackground : singleButtonBackground);

        dateOfBirthEditText.setEnabled(newCard); // prevent users from modifying date of birth for existing cards
        // Mask from the input-mask library: a fixed 0739- prefix followed by eight digits, a dash
        // and two digits; the true flag lets the fixed prefix be filled in automatically.
        codeListener = new MaskedTextChangedListener("0739-[00000000]-[00]", true, codeEditText, null, null);
        codeEditText.addTextChangedListener(codeListener);
        codeEditText.setOnFocusChangeListener(codeListener);
        // The hint shows the mask's placeholder, so an empty field displays the expected layout.
        codeEditText.setHint(codeListener.placeholder());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pre-fill runs before hasStarted is set, which keeps afterTextChange from writing back or
        // marking the card as edited.
        updateControls();
        hasStarted = true;
    }

    @Override
    protected void onStop() {
        // Cleared so that text changes made while stopped are ignored by afterTextChange.
        hasStarted = false;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Unsaved changes need a yes/no confirmation; the message differs for adding a new card
        // and for editing an existing one.
        if (hasBeenEdited) {
            int messageId = newCard ? R.string.add_medicard_cancel_warning : R.string.edit_medicard_cancel_warning;
            new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                    .setMessage(messageId)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, (di, w) -> {
                        // Guards against calling the back handling again once the activity is
                        // already finishing.
                        if (!isFinishing()) {
                            super.onBackPressed();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Sends the toolbar arrow through the same unsaved-changes check as the back button;
        // returning true marks the event as handled.
        onBackPressed();
        return true;
    }

    /**
     * updates the progress bar and percentage label from the filled-in fields
     */
    private void updateProgress() {
        int progressValue = 0;
        int maxValue = 0;

        // Each of the eight counted fields adds one to progressValue when filled or to maxValue
        // when blank; height, weight, allergies, medication and code are not counted.
        if (Utils.isBlank(mediCard.getFirstName())) maxValue++;
        else progressValue++;
        if (Utils.isBlank(mediCard.getLastName())) maxValue++;
        else progressValue++;
        if (Utils.isBlank(mediCard.getEmail())) maxValue++;
        else progressValue++;
        if (Utils.isBlank(mediCard.getDateOfBirth())) maxValue++;
        else progressValue++;
        if (Utils.isBlank(mediCard.getBloodType())) maxValue++;
        else progressValue++;
        if (Utils.isBlank(mediCard.getDoctorName())) maxValue++;
        else progressValue++;
        if (Utils.isBlank(mediCard.getDoctorPhone())) maxValue++;
        else progressValue++;
        if (Utils.isBlank(mediCard.getFamilyPhone())) maxValue++;
        else progressValue++;

        // The two counters always add up to eight, so the bar's maximum is eight and the progress
        // stays within it.
        progressBar.setProgress(progressValue);
        progressBar.setMax(progressValue + maxValue);
        // Worked example: three filled fields give 3/8 = 0.375, times 100 is 37.5, floored to a
        // label of 37 percent.
        float progressRatio = 1f * progressBar.getProgress() / progressBar.getMax();
        int progressPercentage = (int) Math.floor(progressRatio * 100);
        progressTextView.setText(getString(R.string.medicard_progress_label, progressPercentage));
    }

    /**
     * fill the controls from the MediCard model
     */
    private void updateControls() {
        // A pending new code is shown instead of the saved code, so a changed but unsaved code
        // stays visible after refreshes.
        if (!Utils.isBlank(mediCard.getNewCode())) {
            codeListener.setText(mediCard.getNewCode());
        }
        else if (!Utils.isBlank(mediCard.getCode())) {
            codeListener.setText(mediCard.getCode());
        }
        // Blank card values leave the field untouched rather than clearing it.
        if (!Utils.isBlank(mediCard.getFirstName())) {
            firstNameEditText.setText(mediCard.getFirstName());
        }
        if (!Utils.isBlank(mediCard.getLastName())) {
            lastNameEditText.setText(mediCard.getLastName());
        }
        if (!Utils.isBlank(mediCard.getEmail())) {
            emailEditText.setText(mediCard.getEmail());
        }
        try {
            if (!Utils.isBlank(mediCard.getDateOfBirth())) {
                // The stored yyyyMMdd value is converted to the display format; if parsing fails
                // the error is logged and the field keeps its previous text.
                Date date = dateFormatInData.parse(mediCard.getDateOfBirth());
                dateOfBirthEditText.setText(dateFormatInView.format(date));
            }
        } catch (ParseException e) {
            Log.e("XXX", "unable to pre-fill date of birth", e);
        }
        // Height and weight are filled without a blank check, as these fields only change through
        // their pickers.
        heightEditText.setText(mediCard.getHeightCm());
        weightEditText.setText(mediCard.getWeightKg());
        if (!Utils.isBlank(mediCard.getBloodType())) {
            bloodTypeEditText.setText(mediCard.getBloodType());
        }
        if (!Utils.isBlank(mediCard.getAllergy())) {
            allergiesEditText.setText(mediCard.getAllergy());
        }
        if (!Utils.isBlank(mediCard.getDailyMedication())) {
            dailyMedicationEditText.setText(mediCard.getDailyMedication());
        }
        if (!Utils.isBlank(mediCard.getDoctorName())) {
            doctorNameEditText.setText(mediCard.getDoctorName());
        }
        if (!Utils.isBlank(mediCard.getDoctorPhone())) {
            doctorPhoneEditText.setText(mediCard.getDoctorPhone());
        }
        if (!Utils.isBlank(mediCard.getFamilyPhone())) {
            familyPhoneEditText.setText(mediCard.getFamilyPhone());
        }

        // Every refresh ends by recomputing the progress bar from the card.
        updateProgress();
    }

    @Click(R.id.dateOfBirthButton)
    void showDatePicker() {
        // Starts from today's date; this is also what is used, without any age offset, when a
        // stored date of birth cannot be parsed.
        Date initialDate = new Date();
        boolean fakeDate = false;
        // Only a null date of birth counts as a new card here.
        if (mediCard.getDateOfBirth() == null) {
            // for new MediCards
            // fake age = 40
            fakeDate = true;
        } else {
            // for existing MediCards
            // actual age
            try {
                initialDate = dateFormatInData.parse(mediCard.getDateOfBirth());
            } catch (ParseException e) {
                // noop
            }
        }
        Calendar initialCalendar = Calendar.getInstance();
        initialCalendar.setTime(initialDate);
        // For a new card the picker opens on today's month and day in the year forty years back;
        // otherwise it opens on the stored birth date.
        int year = initialCalendar.get(Calendar.YEAR) - (fakeDate ? 40 : 0);
        // Calendar.MONTH is zero-based, the same as the month argument of DatePickerDialog, so no
        // conversion is needed.
        int month = initialCalendar.get(Calendar.MONTH);
        int day = initialCalendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener onDateSetListener = (datePicker, selectedYear, selectedMonth, selectedDay) -> {
            // user clicked Ok Date Of Birth
            initialCalendar.set(selectedYear, selectedMonth, selectedDay);
            // initialCalendar is reused, so its time of day is kept, but only the date part
            // reaches the stored yyyyMMdd string.
            Date date = initialCalendar.getTime();
            mediCard.setDateOfBirth(dateFormatInData.format(date));
            hasBeenEdited = true;
            // Refreshing the controls shows the new date in display format and updates the
            // progress count.
            updateControls();
        };

        // on broken Samsung devices, use a Holo themed context
        Context context = this;
        // On devices flagged by Utils.isBrokenSamsungDevice, the dialog is built from a Holo Light
        // dialog themed context.
        if (Utils.isBrokenSamsungDevice()) {
            context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        }
        new DatePickerDialog(context, R.style.DKVDialogTheme, onDateSetListener, year, month, day).show();
    }

    @Click(R.id.heightButton)
    void showHeightPicker() {
        // A fresh view is built for each dialog, showing the card's current height as text with
        // the cursor at the end.
        EditTextAndMessageView editTextAndMessageView = EditTextAndMessageView_.build(this);
        editTextAndMessageView.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextAndMessageView.editText.setText(mediCard.getHeightCm());
        editTextAndMessageView.editText.setSelection(editTextAndMessageView.editText.getText().length());
        new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                .setMessage(R.string.enter_height_message)
                .setView(editTextAndMessageView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.done, (dialogInterface, i) -> {
                    // The keyboard is hidden before the dialog is dismissed, while the edit text
                    // is still attached.
                    Utils.hideKeyboardFor(editTextAndMessageView.editText, this);
                    dialogInterface.dismiss();
                    // The value is stored as the raw text from the numeric field; an empty entry
                    // stores an empty string.
                    mediCard.setHeightCm(editTextAndMessageView.editText.getText().toString());
                    hasBeenEdited = true;
                    updateControls();
                })
                .show();
        // Called right after show so the keyboard opens for the dialog's field.
        Utils.openKeyboardFor(editTextAndMessageView.editText, this);
    }

    @Click(R.id.weightButton)
    void showWeightPicker() {
        // Same flow as the height picker, applied to the card's weight in kilograms.
        EditTextAndMessageView editTextAndMessageView = EditTextAndMessageView_.build(this);
        editTextAndMessageView.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextAndMessageView.editText.setText(mediCard.getWeightKg());
        editTextAndMessageView.editText.setSelection(editTextAndMessageView.editText.getText().length());
        new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                .setMessage(R.string.enter_weight_message)
                .setView(editTextAndMessageView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.done, (dialogInterface, i) -> {
                    Utils.hideKeyboardFor(editTextAndMessageView.editText, this);
                    dialogInterface.dismiss();
                    // Stored as the raw text from the numeric field, as for height.
                    mediCard.setWeightKg(editTextAndMessageView.editText.getText().toString());
                    hasBeenEdited = true;
                    updateControls();
                })
                .show();
        Utils.openKeyboardFor(editTextAndMessageView.editText, this);
    }

    @Click(R.id.bloodTypeButton)
    void showBloodTypePicker() {
        // build a SingleChoice dialog from blood types
        String[] bloodTypes = getResources().getStringArray(R.array.blood_types);
        // -1 opens the list with nothing checked, which is the case when there is no pending type
        // or it is not found among the resource values.
        int selectedIndex = -1;
        if (selectedBloodType != null) {
            for (int i = 0; i < bloodTypes.length; i++) {
                if (selectedBloodType.equals(bloodTypes[i])) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                .setSingleChoiceItems(bloodTypes, selectedIndex, (dialog, which) -> {
                    // Tapping an item only updates the pending choice; the card is unchanged until
                    // Done is pressed.
                    selectedBloodType = getResources().getStringArray(R.array.blood_types)[which];
                })
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.done, (dialog, which) -> {
                    dialog.dismiss();
                    // Pressing done without any choice keeps the card's blood type.
                    mediCard.setBloodType(selectedBloodType);
                    hasBeenEdited = true;
                    updateControls();
                })
                .show();
    }

    /**
     * Update the various controls' data in the MediCard model.
     */
    @AfterTextChange({R.id.codeEditText, R.id.firstNameEditText, R.id.lastNameEditText, R.id.emailEditText,
            R.id.allergiesEditText, R.id.dailyMedicationEditText, R.id.doctorNameEditText,
            R.id.doctorPhoneEditText, R.id.familyPhoneEditText})
    void afterTextChange() {
        // Ignores the changes caused by pre-filling in onStart and any changes made while the
        // activity is stopped.
        if (!hasStarted) {
            return;
        }

        // keep only the digits of the Code
        if (!codeEditText.getText().toString().equals(mediCard.getCode())) {
            // Only the digits are kept as the new code, for example 0739-12345678-90 becomes
            // 07391234567890; text that equals the saved code leaves newCode as it was.
            mediCard.setNewCode(codeEditText.getText().toString().replaceAll("\\D+", ""));
        }

        // Every watched field is copied back, trimmed, on any single change, so the card always
        // matches all of these fields at once.
        mediCard.setFirstName(firstNameEditText.getText().toString().trim());
        mediCard.setLastName(lastNameEditText.getText().toString().trim());
        mediCard.setEmail(emailEditText.getText().toString().trim());
        mediCard.setAllergy(allergiesEditText.getText().toString().trim());
        mediCard.setDailyMedication(dailyMedicationEditText.getText().toString().trim());
        mediCard.setDoctorName(doctorNameEditText.getText().toString().trim());
        mediCard.setDoctorPhone(doctorPhoneEditText.getText().toString().trim());
        mediCard.setFamilyPhone(familyPhoneEditText.getText().toString().trim());

        // Refreshes the card preview right away so it tracks typing.
        mediCardView.withMedicard(mediCard);
        hasBeenEdited = true;
        updateProgress();
    }

    @Click(R.id.deleteButton)
    void deleteButtonClick() {
        // The user is read before the dialog, and the lambda and listener below use that same
        // object.
        DKVUser user = userManager.get();
        new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                .setMessage(R.string.are_you_sure_to_delete_this_item)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (di, w) -> {
                    // The delete request uses the card's saved code, not any pending new code.
                    final DeleteUserMedicardRequest request = new DeleteUserMedicardRequest(user.getId(), mediCard.getCode());
                    spiceManager.execute(request, new RequestListener<Void>() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            // build error message
                            AlertDialog.Builder builder = new AlertDialog.Builder(EnterMediCardDetailsActivity.this, R.style.DKVDialogTheme);
                            // On failure an alert shows the error text and the activity stays
                            // open.
                            builder.setMessage(Utils.getErrorMessage(spiceException));
                            builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dialogInterface.dismiss());
                            builder.show();
                        }

                        @Override
                        public void onRequestSuccess(Void result) {
                            // remove MediCard from the list of local DKVUser
                            for (Iterator<MediCard> iterator = user.getMedicards().iterator(); iterator.hasNext(); ) {
                                // This local variable shadows the field, so the field is reached
                                // through EnterMediCardDetailsActivity.this.
                                MediCard mediCard = iterator.next();
                                if (mediCard.getCode().equals(EnterMediCardDetailsActivity.this.mediCard.getCode())) {
                                    iterator.remove();
                                    userManager.update(user);
                                    break;
                                }
                            }
                            // setResult with a null MediCard to signal a deletion
                            Intent intent = new Intent();
                            intent.putExtra(EnterMediCardDetailsActivity_.MEDI_CARD_EXTRA, (MediCard) null);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                })
                .show();
    }

    @Click(R.id.doneButton)
    // user clicked ok to save medicard
    void doneButtonClick() {
        // The progress dialog cannot be cancelled, so the user waits until the request calls back.
        final ProgressDialog dialog = new ProgressDialog(this, R.style.DKVDialogTheme);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();

        // build a PostUserMedicardBody from the current MediCard
        DKVUser user = userManager.get();
        PostUserMedicardBody body = new PostUserMedicardBody();
        // Both the saved code and the pending new code are sent, alongside every other card field.
        body.setCode(mediCard.getCode());
        body.setNewCode(mediCard.getNewCode());
        body.setMainCard(mediCard.isMainCard());
        body.setFirstName(mediCard.getFirstName());
        body.setLastName(mediCard.getLastName());
        body.setEmail(mediCard.getEmail());
        body.setDateOfBirth(mediCard.getDateOfBirth());
        body.setBloodType(mediCard.getBloodType());
        body.setHeightCm(mediCard.getHeightCm());
        body.setWeightKg(mediCard.getWeightKg());
        body.setAllergy(mediCard.getAllergy());
        body.setDailyMedication(mediCard.getDailyMedication());
        body.setDoctorName(mediCard.getDoctorName());
        body.setDoctorPhone(mediCard.getDoctorPhone());
        body.setFamilyPhone(mediCard.getFamilyPhone());

        final PostUserMedicardRequest request = new PostUserMedicardRequest(user.getId(), body);
        spiceManager.execute(request, new RequestListener<Void>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // On failure the wait dialog is closed and an alert shows the error; the activity
                // stays open with its edits, so saving can be tried again.
                dialog.dismiss();
                // build error message
                AlertDialog.Builder builder = new AlertDialog.Builder(EnterMediCardDetailsActivity.this, R.style.DKVDialogTheme);
                builder.setTitle(R.string.your_card_has_not_been_saved);
                builder.setMessage(Utils.getErrorMessage(spiceException));
                builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dialogInterface.dismiss());
                builder.show();
            }

            @Override
            public void onRequestSuccess(Void result) {
                // successfully saved medicard
                // adopt the newly set code
                if (!Utils.isBlank(mediCard.getNewCode()) && !mediCard.getNewCode().equals(mediCard.getCode())) {
                    mediCard.setCode(mediCard.getNewCode());
                    mediCard.setNewCode(null);
                }
                dialog.dismiss();

                Intent intent = new Intent();
                // The saved card is returned as the result so the calling screen receives the
                // updated values.
                intent.putExtra(EnterMediCardDetailsActivity_.MEDI_CARD_EXTRA, mediCard);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
