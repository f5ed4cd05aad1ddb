/*
 * Shows and edits the stored user's profile: username, email, first and last name, an optional new
 * password, and the profile picture. afterViews fills the fields from the user held by
 * userManager, preferring the main medicard's email and names when one exists. onStart logs in
 * again with the stored credentials to learn whether email confirmation is still pending, and
 * shows or hides a notice to match. The update button validates the input, sends a registration
 * update, copies the sent values into the stored user and its main medicard, posts
 * ProfileChangedEvent and checks confirmation again. Tapping the image opens a picker, and the
 * chosen image is Base64-encoded, uploaded, stored and shown.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import be.raldavex.dkvbelgium.service.PostUserLoginBody;
import be.raldavex.dkvbelgium.service.PostUserLoginRequest;
import be.raldavex.dkvbelgium.service.PostUserLoginResponse;
import be.raldavex.dkvbelgium.service.PutUserPictureBody;
import be.raldavex.dkvbelgium.service.PutUserPictureRequest;
import be.raldavex.dkvbelgium.service.PutUserPictureResponse;
import be.raldavex.dkvbelgium.service.PutUserRegistrationBody;
import be.raldavex.dkvbelgium.service.PutUserRegistrationRequest;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.InputStream;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DrawableRes;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.my_account)
public class MyAccountFragment extends DKVFragment {

    /**
     * Routes the picker result to onPictureSelected; the subclass's onActivityResult switches on
     * the literal 1122, so the two must stay equal.
     */
    private static final int SELECT_PICTURE_REQUEST_CODE = 1122;

    @ViewById
    View checkBoxView;

    @ViewById
    Button updateButton;

    @ViewById
    ImageView imageView;

    @ViewById
    CheckBox min8CharactersCheckBox;

    @ViewById
    CheckBox alphanumericCheckBox;

    @ViewById
    CheckBox mixedCaseCheckBox;

    @ViewById
    TextInputEditText userNameEditText;

    @ViewById
    TextInputEditText emailEditText;

    @ViewById
    TextInputEditText firstNameEditText;

    @ViewById
    TextInputEditText lastNameEditText;

    @ViewById
    TextInputEditText passwordEditText;

    @ViewById
    TextView emailConfirmationPendingTextView;

    /**
     * Shown with noProfilePictureTint whenever the user has no picture URL; the tint is cleared
     * before a real picture is loaded.
     */
    @DrawableRes(R.drawable.default_avatar)
    Drawable defaultAvatar;

    /**
     * Applied to the email field while confirmation is pending; defaultTextColor is applied
     * otherwise.
     */
    @ColorRes(R.color.red)
    int highlightedTextColor;

    @ColorRes(R.color.text_green_dark)
    int defaultTextColor;

    @ColorRes(R.color.text_green_dark)
    int noProfilePictureTint;

    @Bean
    UserManager userManager;

    @AfterViews
    void afterViews() {
        // With no stored user every field stays empty and the password panel stays visible,
        // because the method returns before it hides that panel.
        DKVUser user = userManager.get();

        if (user == null) {
            return;
        }

        if (Utils.isBlank(user.getPictureUrl())) {
            imageView.setImageDrawable(defaultAvatar);
            imageView.setImageTintList(ColorStateList.valueOf(noProfilePictureTint));
        } else {
            ImageLoader.getInstance().displayImage(user.getPictureUrl(), imageView);
        }

        // A main medicard overrides the user's own email and names as the values shown for
        // editing.
        MediCard mainMediCard = user.getMainMediCard();

        if (mainMediCard == null) {
            emailEditText.setText(user.getEmail());
            firstNameEditText.setText(user.getFirstName());
            lastNameEditText.setText(user.getLastName());
        } else {
            emailEditText.setText(mainMediCard.getEmail());

            String[] firstAndLastNames;

            // When the card has only a combined name, it is split at the first run of whitespace:
            // "Jan Van Damme" gives first "Jan" and last "Van Damme".
            if (Utils.isBlank(mainMediCard.getFirstName()) && Utils.isBlank(mainMediCard.getLastName())) {
                firstAndLastNames = mainMediCard.getName().split("\\s+", 2);
            } else {
                firstAndLastNames = new String[]{mainMediCard.getFirstName(), mainMediCard.getLastName()};
            }

            firstNameEditText.setText(firstAndLastNames[0]);
            // A one-word name such as "Jan" gives a single element, so the last name field is
            // cleared.
            lastNameEditText.setText(firstAndLastNames.length > 1 ? firstAndLastNames[1] : null);
        }

        userNameEditText.setText(user.getUserName());
        firstNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        lastNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // The password rule panel stays hidden until text is typed; afterPasswordChange shows it
        // again.
        checkBoxView.setVisibility(View.GONE);

        // Uses the cached flag for now; onStart replaces it with the server's answer.
        refreshEmailConfirmationPendingComponents(user.isEmailConfirmationPending());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs every time the fragment becomes visible, so a confirmation completed elsewhere is
        // picked up on return.
        reloadEmailConfirmationPendingInfo();
    }

    /**
     * Reads the pending flag from a fresh login response; with no user the notice is hidden at
     * once and no request is sent.
     */
    private void reloadEmailConfirmationPendingInfo() {
        DKVUser user = userManager.get();

        if (user == null) {
            refreshEmailConfirmationPendingComponents(false);
            return;
        }

        PostUserLoginBody body = new PostUserLoginBody();

        body.setUserName(user.getUserName());
        body.setPassword(user.getPassword());

        getSpiceManager().execute(new PostUserLoginRequest(body), new RequestListener<PostUserLoginResponse>() {
            // A failed request leaves the last known flag and view as they are.
            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }

            @Override
            public void onRequestSuccess(PostUserLoginResponse result) {
                if (result == null) {
                    return;
                }

                // An unchanged flag causes no store write and no view update.
                if (user.isEmailConfirmationPending() == result.isEmailConfirmationPending()) {
                    return;
                }

                user.setEmailConfirmationPending(result.isEmailConfirmationPending());

                // The new flag is stored before the view is refreshed, so afterViews sees it the
                // next time the views are built.
                userManager.update(user);

                refreshEmailConfirmationPendingComponents(user.isEmailConfirmationPending());
            }
        });
    }

    /**
     * True shows the notice and colors the email red; false hides it and restores the normal
     * color.
     */
    private void refreshEmailConfirmationPendingComponents(boolean visible) {
        emailConfirmationPendingTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        emailEditText.setTextColor(visible ? highlightedTextColor : defaultTextColor);
    }

    @Click(R.id.updateButton)
    void onUpdateButtonTap() {
        final DKVActivity activity = (DKVActivity) getActivity();
        // Either -1 when all rules pass or the string resource id of the first rule that fails.
        int errorMessageId = validateInput();

        if (errorMessageId != -1) {
            new AlertDialog.Builder(activity, R.style.DKVDialogTheme)
                    .setCancelable(false)
                    .setMessage(errorMessageId)
                    .setPositiveButton(R.string.dismiss, (dialogInterface, i) -> dialogInterface.dismiss())
                    .show();

            return;
        }

        final ProgressDialog dialog = new ProgressDialog(activity, R.style.DKVDialogTheme);

        dialog.setMessage(getString(R.string.updating_account));
        dialog.setCancelable(false);
        dialog.show();

        PutUserRegistrationBody body = new PutUserRegistrationBody();

        // All values are trimmed, matching the trimmed values that validateInput checked.
        body.setUserName(userNameEditText.getText().toString().trim());
        body.setEmail(emailEditText.getText().toString().trim());
        body.setFirstName(firstNameEditText.getText().toString().trim());
        body.setLastName(lastNameEditText.getText().toString().trim());

        final DKVUser user = userManager.get();
        final String password = passwordEditText.getText().toString().trim();

        // A new password is sent together with the stored old one; otherwise the stored password
        // is sent as the password.
        if (password.length() > 0) {
            body.setOldPassword(user.getPassword());
            body.setPassword(password);
        } else {
            body.setPassword(user.getPassword());
        }

        PutUserRegistrationRequest request = new PutUserRegistrationRequest(user.getId(), body);

        activity.spiceManager.execute(request, new RequestListener<Void>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The progress dialog is closed before the isAdded check, so it closes even when
                // the fragment has left its activity.
                dialog.dismiss();

                if (!isAdded()) {
                    return;
                }

                new AlertDialog.Builder(activity, R.style.DKVDialogTheme)
                        .setTitle(R.string.problem_updating_profile_message)
                        .setMessage(Utils.getErrorMessage(spiceException))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }

            @Override
            public void onRequestSuccess(Void result) {
                // Copies from the body, so the stored user receives the same trimmed values the
                // server received.
                user.setUserName(body.getUserName());
                user.setFirstName(body.getFirstName());
                user.setLastName(body.getLastName());
                user.setEmail(body.getEmail());

                // The stored password is replaced only when a new one was entered.
                if (password.length() > 0) {
                    user.setPassword(body.getPassword());
                }

                MediCard mainMediCard = user.getMainMediCard();

                if (mainMediCard != null) {
                    // The combined name is first + " " + last, such as "Jan" and "Peeters" giving
                    // "Jan Peeters", which the split in afterViews can take apart again.
                    mainMediCard.setName(user.getFirstName() + " " + user.getLastName());
                    mainMediCard.setFirstName(user.getFirstName());
                    mainMediCard.setLastName(user.getLastName());
                    mainMediCard.setEmail(user.getEmail());
                }

                // The update is stored and announced before the isAdded check, so it persists even
                // when the fragment is detached.
                userManager.update(user);
                eventBus.post(new ProfileChangedEvent());

                dialog.dismiss();

                if (!isAdded()) {
                    return;
                }

                new AlertDialog.Builder(activity, R.style.DKVDialogTheme)
                        .setMessage(R.string.success_updating_profile_message)
                        .setPositiveButton(R.string.ok, null)
                        .show();

                // The email may have changed, so the pending flag is fetched again.
                reloadEmailConfirmationPendingInfo();
            }
        });
    }

    /**
     * Applies the rules in a fixed order and returns the first failure: username without
     * whitespace, username length 8 to 32, non-blank email, then the password rules only when a
     * password was typed. "john doe" fails on whitespace before length is checked.
     */
    private int validateInput() {
        String userName = userNameEditText.getText().toString().trim();

        // Only inner whitespace can match here, because the ends were already trimmed.
        if (userName.matches(".*\\s.*")) {
            return R.string.username_no_whitespace;
        }

        if (userName.length() < 8) {
            return R.string.username_8_characters_or_more;
        }

        if (userName.length() > 32) {
            return R.string.username_32_characters_or_less;
        }

        String email = emailEditText.getText().toString().trim();

        if (Utils.isBlank(email)) {
            return R.string.email_empty;
        }

        String password = passwordEditText.getText().toString().trim();

        if (!Utils.isBlank(password)) {
            // The password rules read the checkbox states set by afterPasswordChange rather than
            // testing the text again.
            if (!min8CharactersCheckBox.isChecked()) {
                return R.string.password_8_characters_or_more;
            }

            if (!alphanumericCheckBox.isChecked()) {
                return R.string.password_alphanumeric;
            }

            if (!mixedCaseCheckBox.isChecked()) {
                return R.string.password_mixed_case;
            }
        }

        return -1;
    }

    @AfterTextChange(R.id.passwordEditText)
    void afterPasswordChange(Editable editable) {
        // "abcDEF12" ticks all three boxes, "abcdefgh" ticks only the length box, and "ABCDEFG1"
        // ticks only the letter-and-digit box.
        String text = editable.toString().trim();

        // Empty text hides the panel, but the boxes are still set to false below.
        checkBoxView.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
        min8CharactersCheckBox.setChecked(text.length() >= 8);
        alphanumericCheckBox.setChecked(validate(text, "[a-zA-Z]") && validate(text, "[0-9]"));
        mixedCaseCheckBox.setChecked(validate(text, "[a-z]") && validate(text, "[A-Z]"));
    }

    private boolean validate(String text, String regex) {
        // find() succeeds if the class occurs anywhere in the text; it is not a whole-string
        // match.
        return Pattern.compile(regex).matcher(text).find();
    }

    @Click(R.id.imageView)
    void imageViewClick() {
        // Asks any picker app for an image from shared storage; the result comes back through
        // onPictureSelected.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PICTURE_REQUEST_CODE);
    }

    @OnActivityResult(SELECT_PICTURE_REQUEST_CODE)
    void onPictureSelected(int resultCode, Intent data) {
        // The result can arrive after the fragment is detached; views and dialogs are then
        // skipped.
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        final DKVUser user = userManager.get();

        if (user == null) {
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(getContext(), R.style.DKVDialogTheme);

        dialog.setMessage(getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();

        InputStream inputStream = null;
        PutUserPictureBody body = new PutUserPictureBody();

        try {
            // The whole image is read into memory before encoding; Base64.DEFAULT inserts a line
            // break every 76 output characters.
            inputStream = getActivity().getContentResolver().openInputStream(data.getData());

            byte[] bytes = IOUtils.toByteArray(inputStream);
            String encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);

            body.setPicture(encodedString);
        } catch (Exception e) {
            // Any failure while reading or encoding closes the dialog, logs the error and shows a
            // message, and no upload is sent.
            dialog.dismiss();

            Log.e("XXX", "Unable to process selected profile picture", e);

            new AlertDialog.Builder(getContext(), R.style.DKVDialogTheme)
                    .setMessage(getString(R.string.error_processing_profile_picture, "mobile@app.example"))
                    .setPositiveButton(R.string.ok, null)
                    .show();

            return;
        } finally {
            // Runs on success and on failure; closeQuietly accepts a null stream when opening
            // failed.
            IOUtils.closeQuietly(inputStream);
        }

        getSpiceManager().execute(new PutUserPictureRequest(user.getId(), body), new RequestListener<PutUserPictureResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                dialog.dismiss();

                Log.e("XXX", "Unable to upload selected profile picture to your DKV account", spiceException);

                if (!isAdded()) {
                    return;
                }

                new AlertDialog.Builder(getContext(), R.style.DKVDialogTheme)
                        .setMessage(getString(R.string.error_uploading_profile_picture, "mobile@app.example"))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }

            @Override
            public void onRequestSuccess(PutUserPictureResponse result) {
                // Dismissed first, so the dialog closes even when the fragment is already
                // detached.
                dialog.dismiss();

                // Timestamp parameter makes the image loader fetch the new picture instead of a cached one
                user.setPictureUrl(StringUtils.isBlank(result.getPictureUrl()) ? null : result.getPictureUrl() + "?t=" + System.currentTimeMillis());

                // The new URL is stored and announced before the isAdded check, so other screens
                // update even without this view.
                userManager.update(user);
                eventBus.post(new ProfileChangedEvent());

                if (!isAdded()) {
                    return;
                }

                // A blank URL from the server means there is no picture, so the tinted default
                // avatar is shown instead.
                if (StringUtils.isNotBlank(result.getPictureUrl())) {
                    // Only the default avatar is tinted.
                    imageView.setImageTintList(null);
                    ImageLoader.getInstance().displayImage(user.getPictureUrl(), imageView);
                } else {
                    imageView.setImageDrawable(defaultAvatar);
                    imageView.setImageTintList(ColorStateList.valueOf(noProfilePictureTint));
                }
            }
        });
    }
}
