/*
 * Runs account registration. On start it opens the card reader for a result unless a card is
 * already held. It fills the user name and password from extras, and it updates three
 * password-rule checkboxes as the password changes. A create tap must pass validateInput. The card
 * read earlier is then marked as the main card, given the form's name and email, attached to the
 * registration body and posted through spiceManager. On success it stores a local DKVUser flagged
 * as pending confirmation and opens the confirmation screen with the registration body.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import be.raldavex.dkvbelgium.service.PostUserRegistrationBody;
import be.raldavex.dkvbelgium.service.PostUserRegistrationRequest;
import be.raldavex.dkvbelgium.workflow.medicard.ReadMediCardActivity_;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.HtmlRes;

@EActivity(R.layout.create_account)
public class CreateAccountActivity extends DKVActivity {

    /**
     * Ties the reader launch in onStart to onMediCardRead; the subclass's onActivityResult
     * compares the incoming code with the same value, 3000.
     */
    private static final int REQUEST_CODE_READ_CARD = 3000;

    /**
     * Optional prefill values from the launching intent; afterViews copies each one into the form
     * only when it is not blank.
     */
    @Extra
    String userName;
    @Extra
    String password;

    @ViewById
    Toolbar toolbar;

    @HtmlRes(R.string.confirm_terms_and_conditions)
    Spanned termsAndConditionsLabel;

    @ViewById
    Button dateOfBirthButton;

    @ViewById
    Button createAccountButton;

    @ViewById
    EditText userNameEditText;

    @ViewById
    EditText emailEditText;

    @ViewById
    EditText firstNameEditText;

    @ViewById
    EditText lastNameEditText;

    @ViewById
    EditText passwordEditText;

    @ViewById
    EditText dateOfBirthEditText;

    @ViewById
    CheckBox min8CharactersCheckBox;

    @ViewById
    CheckBox alphanumericCheckBox;

    @ViewById
    CheckBox mixedCaseCheckBox;

    @ViewById
    RelativeLayout dateOfBirthLayout;

    /**
     * Card returned by the reader, null until a successful read; a null here is what makes onStart
     * launch the reader. It is kept across recreation, and onCreateButtonTap changes it before
     * sending it.
     */
    @InstanceState
    MediCard mediCard;

    /**
     * The view format uses a pattern from resources for display; the data format gives the compact
     * form sent to the server, e.g. day 5 of month 3 of year 1984 becomes 19840305. Both are built
     * in afterViews, so they are null before views are bound.
     */
    private DateFormat dateFormatInView;
    private DateFormat dateFormatInData;

    /**
     * Set only by the date picker; null means no date was picked, and the request then carries a
     * null date of birth.
     */
    private Date dateOfBirth;

    @Bean
    UserManager userManager;

    @Override
    protected void onStart() {

        super.onStart();

        // Start read card activity
        if (mediCard == null) {
            // The reader's outcome comes back in onMediCardRead under REQUEST_CODE_READ_CARD.
            ReadMediCardActivity_
                .intent(this)
                .startForResult(REQUEST_CODE_READ_CARD);
        }

    }

    @AfterViews
    void afterViews() {

        setSupportActionBar(toolbar);
        // The toolbar's up arrow goes through onNavigateUp, the same path as the action bar's home
        // button enabled below.
        toolbar.setNavigationOnClickListener(view -> onNavigateUp());
        getSupportActionBar().setTitle(R.string.create_account_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Locale.US keeps digits and month names independent of the device locale in both formats.
        dateFormatInView = new SimpleDateFormat(getString(R.string.date_of_birth_format), Locale.US);
        dateFormatInData = new SimpleDateFormat("yyyyMMdd", Locale.US);

        // Focus moves past prefilled fields: a given user name sends focus to the password, and a
        // given password then moves it on to the email.
        if (!Utils.isBlank(userName)) {
            userNameEditText.setText(userName);
            passwordEditText.requestFocus();
        }

        if (!Utils.isBlank(password)) {
            passwordEditText.setText(password);
            emailEditText.requestFocus();
        }

        // Starting with no date makes the first picker open 40 years back.
        dateOfBirth = null;

    }

    @OnActivityResult(REQUEST_CODE_READ_CARD)
    void onMediCardRead(int resultCode, @OnActivityResult.Extra("mediCard") MediCard mediCard) {

        // A cancelled or empty read ends registration and hands the reader's result code back to
        // the screen that started this one; later steps rely on mediCard being non-null.
        if ((resultCode != Activity.RESULT_OK) || (mediCard == null)) {

            setResult(resultCode);
            finish();

        } else {

            this.mediCard = mediCard;

            // Hide date of birth selector if the medi card has a date of birth
            if (this.mediCard.getDateOfBirth() != null) {
                // With the card's own date of birth the picker is hidden, so dateOfBirth stays
                // null and the request sends no date.
                dateOfBirthLayout.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Each info button shows a one-button dialog; the three handlers differ only in the message
     * resource.
     */
    @Click(R.id.userNameInfoButton)
    void onUsernameInfoTap() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DKVDialogTheme);

        builder.setMessage(R.string.username_info_message);

        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());

        builder.show();

    }

    @Click(R.id.passwordInfoButton)
    void onPasswordInfoTap() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DKVDialogTheme);

        builder.setMessage(R.string.password_info_message);

        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());

        builder.show();

    }

    @Click(R.id.dateOfBirthInfoButton)
    void onDateOfBirthInfoTap() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DKVDialogTheme);

        builder.setMessage(R.string.date_of_birth_info_message);

        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());

        builder.show();

    }

    @Click(R.id.createAccountButton)
    void onCreateButtonTap() {

        // Validate input
        int errorCode = validateInput();

        // -1 means valid; any other value is a string resource id used as the message, e.g. a
        // 7-character user name gives username_8_characters_or_more.
        if (errorCode != -1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DKVDialogTheme);

            builder.setCancelable(false);

            builder.setMessage(errorCode);

            builder.setPositiveButton(R.string.dismiss, (dialogInterface, i) -> dialogInterface.dismiss());

            builder.show();

            return;

        }

        // Show progress dialog
        ProgressDialog dialog = new ProgressDialog(this, R.style.DKVDialogTheme);

        // The progress dialog cannot be cancelled and is dismissed only in the request callbacks,
        // which blocks further taps while the request runs.
        dialog.setMessage(getString(R.string.creating_account));
        dialog.setCancelable(false);
        dialog.show();

        // Build registration request
        PostUserRegistrationBody newUser = new PostUserRegistrationBody();

        // Fields are trimmed the same way as in validateInput, so the values checked are the
        // values sent.
        newUser.setUserName(userNameEditText.getText().toString().trim());
        newUser.setEmail(emailEditText.getText().toString().trim());
        newUser.setPassword(passwordEditText.getText().toString().trim());
        newUser.setFirstName(firstNameEditText.getText().toString().trim());
        newUser.setLastName(lastNameEditText.getText().toString().trim());

        newUser.setDateOfBirth(dateOfBirth == null ? null : dateFormatInData.format(dateOfBirth));

        // This changes the held mediCard itself, so after a failed request it keeps the name,
        // email and main flag set here.
        mediCard.setMainCard(true);
        mediCard.setName(newUser.getFirstName() + " " + newUser.getLastName());
        mediCard.setEmail(newUser.getEmail());

        newUser.getMedicards().add(mediCard);

        PostUserRegistrationRequest request = new PostUserRegistrationRequest(newUser);

        // Setup the request callback
        CreateAccountActivity context = this;

        // On failure the dialog shows the message Utils.getErrorMessage derives from the
        // exception, and the form stays open for another try.
        spiceManager.execute(request, new RequestListener<Void>() {

            @Override
            public void onRequestFailure(SpiceException ex) {

                dialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DKVDialogTheme);

                builder.setMessage(Utils.getErrorMessage(ex));

                builder.setPositiveButton(R.string.dismiss, (dialogInterface, i) -> dialogInterface.dismiss());

                builder.show();

            }

            @Override
            public void onRequestSuccess(Void result) {

                dialog.dismiss();

                // Update local user
                DKVUser user = new DKVUser();

                user.populateFrom(newUser);

                // The pending flag stays set until the confirmation screen's login succeeds and
                // stores a user with it cleared.
                user.setPendingRegistrationConfirmation(true);

                userManager.update(user);

                // Start confirm user activity
                CreateAccountConfirmationActivity_
                    .intent(context)
                    .user(newUser)
                    .start();

            }

        });

    }

    // Returns the string resource of the first validation error, or -1 when the input is valid
    private int validateInput() {

        // Validate user name
        String userName = userNameEditText.getText().toString().trim();

        // Checks run in order and the first failure wins: "john doe" fails on whitespace before
        // length, and a 40-character name passes the minimum but fails the 32 maximum.
        if (userName.matches(".*\\s.*"))
            return R.string.username_no_whitespace;

        if (userName.length() < 8)
            return R.string.username_8_characters_or_more;

        if (userName.length() > 32)
            return R.string.username_32_characters_or_less;

        // Validate email
        String email = emailEditText.getText().toString().trim();

        if (Utils.isBlank(email))
            return R.string.email_empty;

        // Validate password
        String password = passwordEditText.getText().toString().trim();

        if (Utils.isBlank(password))
            return R.string.password_empty;

        // The password rules are read from the checkboxes that afterPasswordChange keeps in step
        // with the text, not tested again here.
        if (!min8CharactersCheckBox.isChecked())
            return R.string.password_8_characters_or_more;

        if (!alphanumericCheckBox.isChecked())
            return R.string.password_alphanumeric;

        if (!mixedCaseCheckBox.isChecked())
            return R.string.password_mixed_case;

        // Everything is valid
        return -1;

    }

    @Click(R.id.dateOfBirthButton)
    void showDatePicker() {

        // Create date if it is not yet set
        boolean justSet = false;

        // Until a date is picked, the picker starts from the current moment. Later opens start from
        // the last picked date.
        Date initialDate = dateOfBirth;
        if (initialDate == null) {

            initialDate = new Date();

            justSet = true;

        }

        // Date setter
        DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {

            // getInstance starts at the current moment and set replaces only year, month and day,
            // so the stored date keeps the current time of day.
            Calendar calendar = Calendar.getInstance();

            calendar.set(year, monthOfYear, dayOfMonth);

            dateOfBirth = calendar.getTime();
            dateOfBirthEditText.setText(dateFormatInView.format(dateOfBirth));

            Utils.openKeyboardFor(emailEditText, this);

        };

        // Show date picker dialog
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(initialDate);

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same convention DatePickerDialog takes and returns.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Context themedContext;

        if (Utils.isBrokenSamsungDevice()) {

            // Some Samsung devices do not follow the theme, so force the theme manually
            themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);

        } else {

            themedContext = this;  // This does not work on broken Samsung devices

        }

        // Only a first open is shifted: with no date yet, a current year Y shows Y minus 40 on
        // today's day and month; once a date is picked it is shown unchanged.
        if (justSet) {

            // Show a date of birth that is 40 years ago
            year -= 40;

        }

        new DatePickerDialog(themedContext, R.style.DKVDialogTheme, dateSetListener, year, month, day).show();

    }

    @AfterTextChange(R.id.passwordEditText)
    void afterPasswordChange(Editable editable) {


        // Validate password
        String text = editable.toString().trim();

        // Runs after every edit; trimmed text "abcDEF12" checks all three boxes, while "abcdefgh"
        // checks only the length box.
        min8CharactersCheckBox.setChecked(text.length() >= 8);
        alphanumericCheckBox.setChecked(validate(text, "[a-zA-Z]") && validate(text, "[0-9]"));
        mixedCaseCheckBox.setChecked(validate(text, "[a-z]") && validate(text, "[A-Z]"));

    }

    /**
     * True when the expression matches anywhere in the string, because find looks for a substring
     * rather than a full match; the pattern is compiled again on each call.
     */
    private boolean validate(String string, String expression) {

        Pattern pattern = Pattern.compile(expression);

        Matcher matcher = pattern.matcher(string);

        return (matcher.find());

    }

}
