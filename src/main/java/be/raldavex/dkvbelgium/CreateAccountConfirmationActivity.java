/*
 * Shows the address of a just-registered user and lets them log in or ask for the confirmation
 * mail again. The user comes as an extra and is also kept in instance state; without it the screen
 * closes at once. A successful login replaces the local DKVUser with the server's data, clears the
 * pending flag and opens the drawer screen in a fresh task. Resend posts the edited email with the
 * user name and reports the outcome in a dialog.
 */
package be.raldavex.dkvbelgium;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import be.raldavex.dkvbelgium.service.PostUserConfirmationResendBody;
import be.raldavex.dkvbelgium.service.PostUserConfirmationResendRequest;
import be.raldavex.dkvbelgium.service.PostUserLoginBody;
import be.raldavex.dkvbelgium.service.PostUserLoginRequest;
import be.raldavex.dkvbelgium.service.PostUserLoginResponse;
import be.raldavex.dkvbelgium.service.User;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.create_account_confirmation)
public class CreateAccountConfirmationActivity extends DKVActivity {

    /**
     * Supplies the user name and password that the login uses, and the user name for a resend.
     */
    @Extra
    @InstanceState
    User user;

    @ViewById
    Toolbar toolbar;

    @ViewById
    TextView emailTextView;

    @ViewById
    EditText emailEditText;

    @Bean
    UserManager userManager;

    @AfterViews
    void initComponents() {

        setSupportActionBar(toolbar);

        // A null user closes the screen before any field is filled; both click handlers read user
        // without a null check.
        if (user == null) {

            finish();

            return;

        }

        emailTextView.setText(user.getEmail());
        // The edit field starts with the registered address and can be changed before a resend.
        emailEditText.setText(user.getEmail());

    }

    @Click(R.id.loginButton)
    void onDoneButtonTapped() {

        // Try to log in the user
        PostUserLoginBody credentials = new PostUserLoginBody();

        credentials.setUserName(user.getUserName());
        credentials.setPassword(user.getPassword());

        PostUserLoginRequest request = new PostUserLoginRequest(credentials);

        CreateAccountConfirmationActivity context = this;

        spiceManager.execute(request, new RequestListener<PostUserLoginResponse>() {

            @Override
            public void onRequestFailure(SpiceException ex) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DKVDialogTheme);

                builder.setMessage(Utils.getErrorMessage(ex));

                builder.setPositiveButton(R.string.dismiss, (dialogInterface, i) -> dialogInterface.dismiss());

                builder.show();

            }

            @Override
            public void onRequestSuccess(PostUserLoginResponse result) {

                // Update local user
                DKVUser user = new DKVUser();

                // The stored user takes its data from the login response, but its password from
                // the credentials sent, set right after.
                user.populateFrom(result);

                user.setPassword(credentials.getPassword());

                user.setPendingRegistrationConfirmation(false);

                userManager.update(user);

                // Start main activity
                DrawerActivity_
                    .intent(context)
                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .start();

                finish();

            }

        });

    }

    @Click(R.id.sendButton)
    void onSendButtonTapped() {

        // Get the email address
        String email = emailEditText.getText().toString().trim();

        // Send request
        PostUserConfirmationResendBody body = new PostUserConfirmationResendBody();

        // The typed address is sent, so a corrected email can receive the new mail; the user name
        // still comes from the registered user.
        body.setEmail(email);
        body.setUserName(user.getUserName());

        PostUserConfirmationResendRequest request = new PostUserConfirmationResendRequest(body);

        CreateAccountConfirmationActivity context = this;

        spiceManager.execute(request, new RequestListener<Void>() {

            @Override
            public void onRequestFailure(SpiceException ex) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DKVDialogTheme);

                builder.setMessage(Utils.getErrorMessage(ex));

                builder.setPositiveButton(R.string.dismiss, (dialogInterface, i) -> dialogInterface.dismiss());

                builder.show();

            }

            @Override
            public void onRequestSuccess(Void result) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DKVDialogTheme);

                // Success only shows a message; the screen stays open so the user can log in
                // afterwards.
                builder.setMessage(R.string.resend_confirmation_success_message);

                builder.setPositiveButton(R.string.dismiss, (dialogInterface, i) -> dialogInterface.dismiss());

                builder.show();

            }

        });

    }

}
