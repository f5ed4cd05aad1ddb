/*
 * Drives the sign-in screen. On creation it moves straight on when a user is already stored.
 * Otherwise it collects a user name and password, posts them through the shared spiceManager and,
 * on success, stores the resulting user and navigates. The create-account, forgot-username and
 * missing-card flows run in other activities started for a result, and their answers come back
 * through the request codes below into the same login or navigation path. gotoMainScreen is the
 * only place the main screen is started, and it first insists that the user has at least one card,
 * asking for a scan if none is stored.
 */
package be.raldavex.dkvbelgium;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import be.raldavex.dkvbelgium.service.PostUserForgotAccountBody;
import be.raldavex.dkvbelgium.service.PostUserForgotAccountRequest;
import be.raldavex.dkvbelgium.service.PostUserForgotPasswordBody;
import be.raldavex.dkvbelgium.service.PostUserForgotPasswordRequest;
import be.raldavex.dkvbelgium.service.PostUserLoginBody;
import be.raldavex.dkvbelgium.service.PostUserLoginRequest;
import be.raldavex.dkvbelgium.service.PostUserLoginResponse;
import be.raldavex.dkvbelgium.service.User;
import be.raldavex.dkvbelgium.workflow.medicard.ReadMediCardActivity_;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.login)
public class LoginActivity extends DKVActivity {

    /**
     * Holds the persisted user: read at startup and after a card scan, written after login and
     * after card changes.
     */
    @Bean UserManager userManager;
    @Bean AppLockManager lockManager;
    @Bean DKVTracking tracking;

    @ViewById EditText userNameEditText;
    @ViewById EditText passwordEditText;
    @ViewById ActionMenuView actionMenu;
    @ViewById Toolbar toolbar;

    /**
     * Request codes for activities started for a result. The onActivityResult dispatch in
     * LoginActivity_ switches on these same values, so changing one means changing both.
     */
    private static final int REQUEST_CODE_FORGOT_USERNAME = 1000;
    private static final int REQUEST_CODE_CREATE_ACCOUNT = 2000;
    private static final int REQUEST_CODE_MISSING_CARD = 3000;

    private static final int DIALOG_TAG_SCAN_ANOTHER_CARD = 5000;
    /**
     * Tag handed to createAlertDialog for the login failure alert.
     */
    private static final int DIALOG_TAG_LOGIN_FAILED = 5001;

    /**
     * Runs once the views are bound. The toolbar's action menu forwards its clicks to
     * onOptionsItemSelected, which handles the language items. With no stored user the login form
     * stays up. A user still awaiting registration confirmation goes to the confirmation screen,
     * and any other user goes through gotoMainScreen.
     */
    @AfterViews void afterViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        actionMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);

        DKVUser user = userManager.get();
        if (user == null) {return;}

        if (user.isPendingRegistrationConfirmation()) {
            gotoRegistrationConfirmationScreen(user);
        } else {
            gotoMainScreen(user);
        }
    }

    /**
     * Each language item passes a fixed Language value, together with the shared preferences, to
     * Utils.changeLanguage.
     */
    @OptionsItem(R.id.menuItemDefaultLanguage) void menuItemDefaultLanguageClick() {
        Utils.changeLanguage(this, preferences, Language.SYSTEM);
    }

    @OptionsItem(R.id.menuItemEnglish) void menuItemEnglishClick() {
        Utils.changeLanguage(this, preferences, Language.ENGLISH);
    }

    @OptionsItem(R.id.menuItemFrench) void menuItemFrenchClick() {
        Utils.changeLanguage(this, preferences, Language.FRENCH);
    }

    @OptionsItem(R.id.menuItemDutch) void menuItemDutchClick() {
        Utils.changeLanguage(this, preferences, Language.DUTCH);
    }

    @OptionsItem(R.id.menuItemGerman) void menuItemGermanClick() {
        Utils.changeLanguage(this, preferences, Language.GERMAN);
    }

    @Override protected void onStart() {
        super.onStart();
        // Turns the app lock off every time this screen becomes visible.
        lockManager.disableLock();
    }

    /**
     * Shows a non-cancelable progress dialog and posts the trimmed user name and password. The
     * dialog is dismissed in both callbacks, so it does not stay up after the request ends.
     */
    @Click(R.id.loginButton) void onLoginButtonTap() {
        ProgressDialog dialog = new ProgressDialog(this, R.style.DKVDialogTheme);
        dialog.setMessage(getString(R.string.contacting_server));
        dialog.setCancelable(false);
        dialog.show();

        // Read once here and kept final, so the success callback can store the same value on the
        // new user.
        final String password = passwordEditText.getText().toString().trim();

        PostUserLoginBody body = new PostUserLoginBody();
        body.setUserName(userNameEditText.getText().toString().trim());
        body.setPassword(password);

        PostUserLoginRequest request = new PostUserLoginRequest(body);
        spiceManager.execute(request, new RequestListener<PostUserLoginResponse>() {
            @Override public void onRequestFailure(SpiceException exception) {
                dialog.dismiss();
                createAlertDialog(DIALOG_TAG_LOGIN_FAILED)
                    .setTitle(R.string.login_failure_message).setMessage(R.string.login_failure_details)
                    .setPositiveButton(R.string.ok)
                    .show(LoginActivity.this);
            }

            @Override public void onRequestSuccess(PostUserLoginResponse response) {
                dialog.dismiss();

                // Builds the stored user from the response plus the typed password and persists
                // it. It then resets the stored screen index to 0, registers the user for tracking
                // and navigates.
                DKVUser user = new DKVUser();
                user.populateFrom(response);
                user.setPassword(password);
                userManager.update(user);

                preferences.edit().screenIndex().put(0).apply();
                tracking.registerUser(user);
                gotoMainScreen(user);
            }
        });
    }

    /**
     * Passes whatever has been typed, trimmed, to the create-account screen so it need not be
     * retyped; the result arrives in onCreateAccountResult.
     */
    @Click(R.id.createAccountButton) void onCreateButtonTap() {
        CreateAccountActivity_
            .intent(this)
            .userName(userNameEditText.getText().toString().trim())
            .password(passwordEditText.getText().toString().trim())
            .startForResult(REQUEST_CODE_CREATE_ACCOUNT);
    }

    /**
     * A cancelled result, or one without a user extra, leaves the form untouched.
     */
    @OnActivityResult(REQUEST_CODE_CREATE_ACCOUNT) void onCreateAccountResult(int resultCode, @OnActivityResult.Extra("user") User user) {
        if (resultCode != RESULT_OK) {return;}
        if (user == null) {return;}

        // Execute login:
        userNameEditText.setText(user.getUserName());
        // The fields must be filled before onLoginButtonTap, because that method reads the user
        // name and password from these two fields rather than taking arguments.
        passwordEditText.setText(user.getPassword());
        onLoginButtonTap();
    }

    @Click(R.id.forgotUsernameButton) void onForgotUsernameTap() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DKVDialogTheme);
        builder.setTitle(R.string.forgot_username_dialog_title);
        builder.setMessage(R.string.forgot_username_dialog_message);
        builder.setNegativeButton(R.string.cancel, null);
        // Scan starts the card reader without the details prompt; the card comes back in
        // onForgotUsernameResult under request code 1000.
        builder.setPositiveButton(R.string.scan, (DialogInterface dialog, int which) -> {
            ReadMediCardActivity_.intent(this)
                .promptForDetails(false)
                .title("")
                .startForResult(REQUEST_CODE_FORGOT_USERNAME);
        });
        builder.show();
    }

    @Click(R.id.forgotPasswordButton) void onForgotPasswordTap() {
        // inflate edit text layout:
        View view = getLayoutInflater().inflate(R.layout.edit_text_and_message, null);
        final EditText text = view.findViewById(R.id.editText);
        // Prefills the login user name and places the cursor at its end, so a 6-character name
        // gives selection 6.
        text.setText(userNameEditText.getText());
        text.setSelection(userNameEditText.getText().length());

        // build alert dialog:
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DKVDialogTheme);
        builder.setTitle(R.string.forgot_password_dialog_title);
        builder.setMessage(R.string.forgot_password_dialog_message);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);

        // Kept so the nested listener and request callbacks can reach the activity and its
        // spiceManager.
        final LoginActivity activity = this;
        builder.setPositiveButton(R.string.done, (DialogInterface dialogPopUpInstance, int whichButton) -> {
            ProgressDialog dialog = new ProgressDialog(activity, R.style.DKVDialogTheme);
            dialog.setMessage(activity.getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();

            PostUserForgotPasswordBody body = new PostUserForgotPasswordBody();
            // Sent as typed in the dialog, without the trim that login applies.
            body.setUserName(text.getText().toString());

            PostUserForgotPasswordRequest request = new PostUserForgotPasswordRequest(body);
            activity.spiceManager.execute(request, new RequestListener<Void>() {
                @Override public void onRequestFailure(SpiceException e) {
                    dialog.dismiss();
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(activity, R.style.DKVDialogTheme);
                    builder1.setMessage(Utils.getErrorMessage(e));
                    builder1.setPositiveButton(R.string.dismiss, (DialogInterface dialogPopUp, int id) -> dialogPopUp.dismiss());
                    builder1.show();
                }
                @Override public void onRequestSuccess(Void v) {
                    dialog.dismiss();
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(activity, R.style.DKVDialogTheme);
                    builder1.setMessage(R.string.forgot_password_sent_message);
                    builder1.setPositiveButton(R.string.dismiss, (DialogInterface di, int i) -> di.dismiss());
                    builder1.show();
                }
            });
        });

        builder.show();
    }

    @Click(R.id.userNameInfoButton) void onUsernameInfoTap() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DKVDialogTheme);
        builder.setMessage(R.string.username_info_message);
        builder.setPositiveButton(R.string.ok, (DialogInterface di, int i) -> {
            di.dismiss();
        });
        builder.show();
    }

    @Click(R.id.passwordInfoButton) void onPasswordInfoTap() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DKVDialogTheme);
        builder.setMessage(R.string.password_info_message);
        builder.setPositiveButton(R.string.ok, (DialogInterface dialog, int i) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * A null or empty card list means there is no main card, so the user is asked to scan one;
     * Cancel just closes the dialog and leaves this screen up. Otherwise the user is saved and the
     * main screen starts in a fresh, cleared task, so Back cannot return here, and this activity
     * finishes.
     */
    private void gotoMainScreen(DKVUser user) {
        if (user.getMedicards() == null || user.getMedicards().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DKVDialogTheme);
            builder.setMessage(R.string.missing_main_medicard_message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, (DialogInterface dialog, int i) -> {
                dialog.dismiss();
                ReadMediCardActivity_
                    .intent(this)
                    .promptForDetails(true)
                    .startForResult(REQUEST_CODE_MISSING_CARD);
            });
            builder.show();

        } else {
            userManager.update(user);
            DrawerActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
            finish();
        }
    }

    /**
     * Starts the confirmation screen in a cleared new task, passing the user converted by toUser,
     * then finishes this activity.
     */
    private void gotoRegistrationConfirmationScreen(DKVUser user) {
        CreateAccountConfirmationActivity_
            .intent(this)
            .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .user(user.toUser())
            .start();
        finish();
    }

    /**
     * Appends the scanned card as the main card, copies its date of birth to the stored user,
     * saves, and calls gotoMainScreen again. Starting from an empty card list, the list now has
     * one entry, so the second call takes the main-screen branch instead of asking again.
     */
    @OnActivityResult(REQUEST_CODE_MISSING_CARD) void onMissingCardResult(int resultCode, @OnActivityResult.Extra("mediCard") MediCard card) {
        if (resultCode != RESULT_OK) {return;}
        if (card == null) {return;}

        // Make this card the new main card:
        card.setMainCard(true);
        DKVUser user = userManager.get();
        user.setDateOfBirth(card.getDateOfBirth());
        user.getMedicards().add(card);
        userManager.update(user);

        gotoMainScreen(user);
    }

    /**
     * Sends the scanned card's code and date of birth to the forgot-account endpoint. Success is
     * reported with a short toast, and failure with the message from Utils.getErrorMessage.
     */
    @OnActivityResult(REQUEST_CODE_FORGOT_USERNAME) void onForgotUsernameResult(int resultCode, @OnActivityResult.Extra("mediCard") MediCard card) {
        if (resultCode != RESULT_OK) {return;}

        ProgressDialog progressDialog = new ProgressDialog(this, R.style.DKVDialogTheme);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        PostUserForgotAccountBody body = new PostUserForgotAccountBody();
        body.setMedicardCode(card.getCode());
        body.setDateOfBirth(card.getDateOfBirth());

        PostUserForgotAccountRequest request = new PostUserForgotAccountRequest(body);
        final LoginActivity activity = this;
        spiceManager.execute(request, new RequestListener<Void>() {
            @Override public void onRequestFailure(SpiceException exception) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DKVDialogTheme);
                builder.setMessage(Utils.getErrorMessage(exception));
                builder.setPositiveButton(R.string.dismiss, (DialogInterface dialogInterface, int i) -> dialogInterface.dismiss());
                builder.show();
            }
            @Override public void onRequestSuccess(Void result) {
                progressDialog.dismiss();
                Toast.makeText(activity, R.string.forgot_username_sent_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates into the toolbar's ActionMenuView rather than into the menu passed in, so the
        // language items appear there and reach onOptionsItemSelected through the listener set in
        // afterViews.
        getMenuInflater().inflate(R.menu.login_menu, actionMenu.getMenu());
        return true;
    }
}
