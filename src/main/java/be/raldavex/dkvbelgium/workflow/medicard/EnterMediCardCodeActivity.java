/*
 * Lets the user type a medical card code and pick a date of birth, then returns both to the
 * caller. afterViews sets up the toolbar, the two date formats and a masked input on the code
 * field, and prefills the field from the mediCardCode extra. doneClick removes non-digits,
 * requires exactly 14 digits and a chosen date, and puts the code and the date as yyyyMMdd text
 * into the launching intent, which it returns with RESULT_OK. The date picker is the only place
 * that sets dateOfBirth.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.EditText;

import be.raldavex.dkvbelgium.DKVActivity;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.MediCardListItemView;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.Utils;

import com.redmadrobot.inputmask.MaskedTextChangedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.enter_medicard_code)
public class EnterMediCardCodeActivity
        extends DKVActivity
{
    @ViewById
    Toolbar toolbar;
    @ViewById
    EditText codeEditText;
    @ViewById
    MediCardListItemView mediCardListItemView;
    @ViewById
    Button dateOfBirthButton;
    @ViewById
    EditText dateOfBirthEditText;

    /**
     * Both formats are created in afterViews; the display pattern comes from a string resource,
     * while the data pattern is fixed.
     */
    private DateFormat dateFormatInView;
    private DateFormat dateFormatInData;

    @Extra
    String mediCardCode;
    /**
     * Stays null until the user picks a date and is not kept across recreation.
     */
    private Date dateOfBirth;

    @AfterViews
    void afterViews()
    {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigateUp());
        getSupportActionBar().setTitle(R.string.enter_medicard_code_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Locale.US makes the formatted text independent of the device locale.
        dateFormatInView = new SimpleDateFormat(getString(R.string.date_of_birth_format), Locale.US);
        dateFormatInData = new SimpleDateFormat("yyyyMMdd", Locale.US);

        mediCardListItemView.mediCardView.withMedicard(MediCard.SAMPLE);

        // The mask has four fixed digits and a dash outside the brackets, then slots for eight
        // digits and two digits. Typing 12345678 and then 90 displays 0739-12345678-90, which
        // yields the 14 digits that doneClick requires.
        MaskedTextChangedListener listener = new MaskedTextChangedListener(
                "0739-[00000000]-[00]",
                true,
                codeEditText,
                null,
                null
        );
        codeEditText.addTextChangedListener(listener);
        // The same listener is registered as both text watcher and focus listener, because the
        // masking library handles both events.
        codeEditText.setOnFocusChangeListener(listener);
        codeEditText.setHint(listener.placeholder());
        // The prefilled text passes through the mask listener that was just attached, so it is
        // formatted like typed input.
        if (mediCardCode != null)
            codeEditText.setText(mediCardCode);
    }

    @Click(R.id.doneButton)
    void doneClick() {
        // For example, 0739-12345678-90 becomes 07391234567890, which is 14 digits; any other
        // count shows the length alert and stops.
        String code = codeEditText.getText().toString().replaceAll("\\D+", "");

        if (code.length() != 14) {
            new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                    .setMessage(R.string.invalid_medicard_code_length)
                    .setNegativeButton(R.string.ok, null)
                    .show();
            return;
        }

        if (dateOfBirth == null) {
            new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                    .setMessage(R.string.date_of_birth_info_message)
                    .setNegativeButton(R.string.ok, null)
                    .show();
            return;
        }

        // The result reuses the launching intent, so its other extras go back to the caller, and
        // the card code key is overwritten with the digits only.
        Intent result = getIntent();
        result.putExtra(EnterMediCardCodeActivity_.MEDI_CARD_CODE_EXTRA, code);
        // The date is returned as yyyyMMdd text under the key defined by ScanMediCardActivity_.
        result.putExtra(ScanMediCardActivity_.DATE_OF_BIRTH_EXTRA, dateOfBirth == null ? null : dateFormatInData.format(dateOfBirth));
        setResult(RESULT_OK, result);
        finish();
    }

    @Click(R.id.dateOfBirthInfoButton)
    void onDateOfBirthInfoTap()
    {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this, R.style.DKVDialogTheme);
        alertDialogBuilder.setMessage(R.string.date_of_birth_info_message);
        alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        alertDialogBuilder.show();
    }

    @Click(R.id.dateOfBirthButton)
    void showDatePicker()
    {
        // Without a chosen date, start from today minus 40 years; only a picked date is stored
        Date initialDate = dateOfBirth;
        boolean createdNewDate = false;
        if (initialDate == null) {
            initialDate = new Date();
            createdNewDate = true;
        }
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(initialDate);

        int initialYear = currentDate.get(Calendar.YEAR);
        int initialMonth = currentDate.get(Calendar.MONTH);
        int initialDay = currentDate.get(Calendar.DAY_OF_MONTH);

        // Only the year is shifted, so the picker opens on today's day and month 40 years earlier.
        if (createdNewDate)
            initialYear -= 40;

        DatePickerDialog.OnDateSetListener dateListener = (view, year, monthOfYear, dayOfMonth) -> {
            // The same calendar is reused, so the time of day from the initial date stays in
            // dateOfBirth. The month is zero-based in both the picker and Calendar.
            currentDate.set(year, monthOfYear, dayOfMonth);
            dateOfBirth = currentDate.getTime();
            dateOfBirthEditText.setText(dateFormatInView.format(dateOfBirth));
        };

        // On devices that Utils.isBrokenSamsungDevice flags, the picker is built on a Holo light
        // dialog theme wrapper instead of the activity itself.
        Context context = Utils.isBrokenSamsungDevice() ? new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog) : this;
        new DatePickerDialog(context, R.style.DKVDialogTheme, dateListener, initialYear, initialMonth, initialDay).show();
    }

}
