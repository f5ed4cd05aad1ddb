/*
 * Drives the app's account screens end to end under Robolectric, against the stub server that the
 * TestHost rule provides: logging in, signing up and confirming, recovering a password or user
 * name, editing the profile and its picture, logging out, and the sign-up form's checks. Each test
 * launches DrawerActivity_ and follows the activities it starts with TestHost.next. It types into
 * fields and clicks views, then drains the main looper with idle() so queued UI work has run
 * before anything is asserted. Results that arrive from requests are polled with TestHost.await.
 * Server state is read through server(), and the user the app keeps locally through UserManager_.
 */
package be.raldavex.dkvbelgium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import be.raldavex.dkvbelgium.stubserver.StubMail;
import be.raldavex.dkvbelgium.stubserver.StubServer;
import be.raldavex.dkvbelgium.stubserver.StubUser;
import be.raldavex.dkvbelgium.workflow.medicard.EnterMediCardCodeActivity_;
import be.raldavex.dkvbelgium.workflow.medicard.ReadMediCardActivity_;

import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Every test runs on a 400dp wide, 1200dp tall screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class AccountTest {

    /**
     * Two different card codes, so a test can tell which user's card came back; neither is read
     * for meaning.
     */
    private static final String CODE = "07391234567801";
    private static final String OTHER_CODE = "07398765432102";

    /**
     * A new TestHost for each test supplies the server, launch, signIn and the static await and
     * next helpers used throughout.
     */
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void logInStoresTheUserAndOpensTheDrawer() {
        StubUser user = addUser("logintest", CODE);
        LoginActivity login = launchLogin();
        // The padded user name shows that the login trims it: only then does the server match the
        // user whose id is checked below.
        type(login, R.id.userNameEditText, " " + user.getUserName() + " ");
        type(login, R.id.passwordEditText, TestHost.PASSWORD);
        click(login, R.id.loginButton);

        // The login request completes off the main looper, so the test polls until the next
        // activity has been started.
        TestHost.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The drawer is started with NEW_TASK and CLEAR_TASK, so back cannot return to the login
        // screen, which also finishes.
        assertClearsTask(shadowOf(login).peekNextStartedActivity());
        assertTrue(login.isFinishing());
        assertEquals(user.getId(), storedUser().getId());
        assertEquals(TestHost.PASSWORD, storedUser().getPassword());
        assertEquals(CODE, storedUser().getMainMediCard().getCode());
        TestHost.next(login, DrawerActivity_.class);
    }

    @Test
    public void wrongPasswordShowsLoginFailure() {
        StubUser user = addUser("wrongpass", CODE);
        LoginActivity login = launchLogin();
        type(login, R.id.userNameEditText, user.getUserName());
        type(login, R.id.passwordEditText, "Wrong1234");
        click(login, R.id.loginButton);

        // The fragment is found before its dialog exists, so both conditions are polled; only then
        // can the dialog's text be read.
        TestHost.await(() -> login.getSupportFragmentManager().findFragmentByTag("5001") != null
                && ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("5001")).getDialog() != null);
        Dialog dialog = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("5001")).getDialog();
        assertTrue(text(dialog).contains(login.getString(R.string.login_failure_message)));
        // A refused login stores no user and starts nothing.
        assertNull(storedUser());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void createAccountSendsTheFormAndShowsTheConfirmation() {
        String name = fresh("newmember");
        CreateAccountConfirmationActivity confirmation = register(name);

        // The confirmation screen shows the address that register typed into the form.
        assertEquals(name + "@mail.example", ((TextView) confirmation.findViewById(R.id.emailTextView)).getText().toString());
        StubUser user = server().user(name);
        assertTrue(user.isEmailConfirmationPending());
        // register picks year 1980, month 0 and day 15; DatePicker months count from zero, so
        // month 0 is January and the stored date is 19800115.
        assertEquals("19800115", user.getDateOfBirth());
        assertEquals(CODE, user.getMedicards().get(0).getCode());
        assertEquals("Ann", user.getFirstName());
        assertEquals(StubMail.Type.CONFIRMATION, lastMail().getType());
        assertEquals(name + "@mail.example", lastMail().getTo());
        // This locally stored flag is what lets the confirmation come back when the app is opened
        // again.
        assertTrue(storedUser().isPendingRegistrationConfirmation());
    }

    @Test
    public void doneOnTheConfirmationLogsInAndOpensTheDrawer() {
        String name = fresh("finishing");
        register(name);
        server().confirmEmail(name);

        // The app is opened again later: the stored registration brings back its confirmation.
        Activity drawer = host.launch(DrawerActivity_.class).get();
        // With a registration pending, the drawer immediately replaces itself with the
        // confirmation screen in a cleared task.
        assertClearsTask(shadowOf(drawer).peekNextStartedActivity());
        CreateAccountConfirmationActivity confirmation = TestHost.next(drawer, CreateAccountConfirmationActivity_.class).get();
        click(confirmation, R.id.loginButton);

        TestHost.await(() -> shadowOf(confirmation).peekNextStartedActivity() != null);
        assertClearsTask(shadowOf(confirmation).peekNextStartedActivity());
        assertTrue(confirmation.isFinishing());
        // Done logs in with the registered credentials and clears the pending flag, so the next
        // launch opens the drawer itself.
        assertFalse(storedUser().isPendingRegistrationConfirmation());
        assertEquals(server().user(name).getId(), storedUser().getId());
        assertEquals(TestHost.PASSWORD, storedUser().getPassword());
        TestHost.next(confirmation, DrawerActivity_.class);
    }

    @Test
    public void resendSendsTheConfirmationToTheTypedAddressUntilConfirmed() {
        String name = fresh("resending");
        CreateAccountConfirmationActivity confirmation = register(name);
        // The surrounding spaces check that the typed address is trimmed: the mail goes to the
        // address without them.
        type(confirmation, R.id.emailEditText, " other" + name + "@mail.example ");
        click(confirmation, R.id.sendButton);

        awaitDialog(confirmation.getString(R.string.resend_confirmation_success_message));
        assertEquals(StubMail.Type.CONFIRMATION, lastMail().getType());
        assertEquals("other" + name + "@mail.example", lastMail().getTo());

        // Once confirmed, the server refuses, and its reason is shown.
        server().confirmEmail(name);
        click(confirmation, R.id.sendButton);
        // The match is on part of the server's refusal text, which the dialog shows as it is.
        awaitDialog("already confirmed");
    }

    @Test
    public void forgotPasswordAsksTheServerToMailTheUser() {
        StubUser user = addUser("forgotpwd", CODE);
        LoginActivity login = launchLogin();
        type(login, R.id.userNameEditText, user.getUserName());
        click(login, R.id.forgotPasswordButton);

        // The forgot-password dialog is prefilled with the user name already typed on the login
        // screen.
        assertEquals(user.getUserName(), ((EditText) dialog().findViewById(R.id.editText)).getText().toString());
        positive(dialog());
        awaitDialog(login.getString(R.string.forgot_password_sent_message));
        assertEquals(StubMail.Type.PASSWORD_RESET, lastMail().getType());
        assertEquals(user.getEmail(), lastMail().getTo());

        // An unknown user name: the server's reason is shown.
        click(login, R.id.forgotPasswordButton);
        ((EditText) dialog().findViewById(R.id.editText)).setText("nobody-" + user.getUserName());
        positive(dialog());
        awaitDialog("no account with this user name");
    }

    @Test
    public void forgotUserNameSendsTheCardTypedOnTheCodeScreen() {
        addUser("forgotname", OTHER_CODE);
        // The mail count is taken first, so exactly one new mail can be checked afterwards.
        int mails = server().mails().size();
        LoginActivity login = launchLogin();
        click(login, R.id.forgotUsernameButton);
        // Confirming the first dialog makes the login screen start the card reader that
        // readCardByHand walks through; month 11 below is December.
        positive(dialog());
        readCardByHand(login, OTHER_CODE, 1975, 11, 3);

        // This outcome is a toast, not a dialog, so the latest toast's text is polled.
        TestHost.await(() -> login.getString(R.string.forgot_username_sent_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mails + 1, server().mails().size());
        assertEquals(StubMail.Type.USER_NAME, lastMail().getType());
        // The mail names a user, and that user must own the card typed on the code screen.
        assertTrue(server().user(lastMail().getUserName()).getMedicards().stream().anyMatch(c -> OTHER_CODE.equals(c.getCode())));
    }

    @Test
    public void editProfileInMyAccount() {
        StubUser user = host.signIn(CODE);
        Activity drawer = openMyAccount();
        assertEquals(user.getUserName(), ((EditText) drawer.findViewById(R.id.userNameEditText)).getText().toString());
        for (int id : new int[]{R.id.firstNameEditText, R.id.lastNameEditText, R.id.emailEditText}) {
            // Masking with TYPE_MASK_CLASS compares only the input class, so variation and flag
            // bits such as capitalisation do not matter.
            assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) drawer.findViewById(id)).getInputType() & InputType.TYPE_MASK_CLASS);
        }
        // A new user name lets the renamed account be looked up on the server by that name.
        String name = fresh("renamed");
        type(drawer, R.id.userNameEditText, name);
        type(drawer, R.id.firstNameEditText, "Johanna");
        type(drawer, R.id.lastNameEditText, "Peeters-Smit");
        type(drawer, R.id.passwordEditText, "Changed987");
        click(drawer, R.id.updateButton);

        awaitDialog(drawer.getString(R.string.success_updating_profile_message));
        StubUser changed = server().user(name);
        assertEquals(user.getId(), changed.getId());
        assertEquals("Johanna", changed.getFirstName());
        assertEquals("Changed987", changed.getPassword());
        assertEquals("Changed987", storedUser().getPassword());
        // The main card's name is built from the two edited fields: "Johanna" and "Peeters-Smit"
        // give "Johanna Peeters-Smit".
        assertEquals("Johanna Peeters-Smit", storedUser().getMainMediCard().getName());
        // What the form does not hold is kept.
        String json = drawer.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user", null);
        assertEquals("19800115", JsonParser.parseString(json).getAsJsonObject().get("dateOfBirth").getAsString());
    }

    @Test
    public void myAccountRefusesAWeakNewPasswordAndShowsAWrongSignature() {
        host.signIn(CODE);
        // The stored password is changed locally only, so the next update request carries
        // credentials the server does not hold.
        DKVUser stale = storedUser();
        stale.setPassword("NotTheServers1");
        UserManager_.getInstance_(RuntimeEnvironment.getApplication()).update(stale);
        Activity drawer = openMyAccount();
        type(drawer, R.id.userNameEditText, fresh("signature"));
        // "abc" is under eight characters, so the form refuses it in a dialog before any request
        // is made.
        type(drawer, R.id.passwordEditText, "abc");
        click(drawer, R.id.updateButton);
        assertTrue(text(dialog()).contains(drawer.getString(R.string.password_8_characters_or_more)));

        // An empty password passes the local check, so the request is sent and the server's
        // refusal is shown.
        type(drawer, R.id.passwordEditText, "");
        click(drawer, R.id.updateButton);
        awaitDialog("signature is not valid");
        assertTrue(text(dialog()).contains(drawer.getString(R.string.problem_updating_profile_message)));
    }

    @Test
    public void profilePictureFromTheDrawerHeader() throws Exception {
        StubUser user = host.signIn(CODE);
        Activity drawer = host.launch(DrawerActivity_.class).get();
        // The header image of the drawer's account header; clicking it starts the picture flow.
        ImageView header = drawer.findViewById(R.id.material_drawer_account_header_current);
        header.performClick();
        // performClick is called directly here, so the looper is drained by hand, as click() would
        // do.
        idle();
        assertTrue(text(dialog()).contains(drawer.getString(R.string.about_to_select_profile_picture)));
        positive(dialog());

        File picture = pickPicture(drawer, 7, 5);
        TestHost.await(() -> storedUser().getPictureUrl() != null);
        // The stored picture URL starts with the server URL, then /picture/ and the user's id.
        assertTrue(storedUser().getPictureUrl().startsWith(server().url() + "/picture/" + user.getId()));
        // The server stored exactly the bytes of the picked PNG, saved under the user's id with a
        // .jpg name.
        assertArrayEquals(Files.readAllBytes(picture.toPath()),
                Files.readAllBytes(server().storageDir().resolve("pictures").resolve(user.getId() + ".jpg")));
        // Polls until the header shows a bitmap of the picked size, 7 by 5, and not a placeholder.
        awaitImage(header, 7, 5);
    }

    @Test
    public void profilePictureFromMyAccount() throws Exception {
        StubUser user = host.signIn(OTHER_CODE);
        Activity drawer = openMyAccount();
        ImageView picture = drawer.findViewById(R.id.imageView);
        assertNotNull(picture.getImageTintList());
        click(drawer, R.id.imageView);

        pickPicture(drawer, 6, 9);
        TestHost.await(() -> storedUser().getPictureUrl() != null);
        assertTrue(storedUser().getPictureUrl().startsWith(server().url() + "/picture/" + user.getId()));
        awaitImage(picture, 6, 9);
        assertNull(picture.getImageTintList());
    }

    @Test
    public void myAccountShowsAPendingEmailConfirmation() {
        StubUser user = host.signIn(CODE);
        Activity drawer = openMyAccount();
        TextView banner = drawer.findViewById(R.id.emailConfirmationPendingTextView);
        // With a confirmed address the pending banner is hidden.
        assertEquals(View.GONE, banner.getVisibility());

        // A new address has to be confirmed.
        type(drawer, R.id.userNameEditText, fresh("confirming"));
        // Changing the address makes the server ask for its confirmation, so the banner shows and
        // the address turns red.
        type(drawer, R.id.emailEditText, "new" + user.getEmail());
        click(drawer, R.id.updateButton);
        TestHost.await(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(drawer.getColor(R.color.red), ((EditText) drawer.findViewById(R.id.emailEditText)).getCurrentTextColor());
        assertTrue(storedUser().isEmailConfirmationPending());

        server().confirmEmail(storedUser().getUserName());
        // Going home and back rebuilds the My account view, so the banner is looked up again below
        // rather than reusing the old view.
        openDrawerItem(drawer, R.string.drawer_item_home);
        openDrawerItem(drawer, R.string.drawer_item_my_account);
        TextView reopened = drawer.findViewById(R.id.emailConfirmationPendingTextView);
        // Both conditions are polled because the refreshed profile arrives from the server after
        // the view is built.
        TestHost.await(() -> reopened.getVisibility() == View.GONE && !storedUser().isEmailConfirmationPending());
    }

    @Test
    public void logOutFromSettings() {
        host.signIn(CODE);
        Activity drawer = host.launch(DrawerActivity_.class).get();
        openDrawerItem(drawer, R.string.drawer_item_settings);
        click(drawer, R.id.logoutTextView);
        // Confirming the logout dialog clears the stored user and sends the app back to the login
        // screen in a cleared task.
        positive(dialog());

        assertNull(storedUser());
        assertTrue(drawer.isFinishing());
        assertClearsTask(shadowOf(drawer).peekNextStartedActivity());
        TestHost.next(drawer, LoginActivity_.class);
    }

    @Test
    public void createAccountShowsTheFirstFailedRule() {
        LoginActivity login = launchLogin();
        click(login, R.id.createAccountButton);
        CreateAccountActivity create = TestHost.next(login, CreateAccountActivity_.class).get();
        // Each row holds a user name, email, password and expected string resource name, and only
        // one field breaks a rule: "short" has 5 characters (fewer than 8), the next name has 33
        // (more than 32), "Secret1" has 7, "SecretPass" has no digit and "secret123" has no
        // capital.
        String[][] cases = {
                {"short", "a@b.example", "Secret123", "username_8_characters_or_more"},
                {"abcdefghijklmnopqrstuvwxyz0123456", "a@b.example", "Secret123", "username_32_characters_or_less"},
                {"longenough", " ", "Secret123", "email_empty"},
                {"longenough", "a@b.example", " ", "password_empty"},
                {"longenough", "a@b.example", "Secret1", "password_8_characters_or_more"},
                {"longenough", "a@b.example", "SecretPass", "password_alphanumeric"},
                {"longenough", "a@b.example", "secret123", "password_mixed_case"},
        };
        // All three fields are retyped on each pass because the form keeps earlier values between
        // clicks.
        for (String[] c : cases) {
            type(create, R.id.userNameEditText, c[0]);
            type(create, R.id.emailEditText, c[1]);
            type(create, R.id.passwordEditText, c[2]);
            click(create, R.id.createAccountButton);
            // The resource name is turned into its id so the expected message can be loaded; a
            // failure reports the resource name.
            int id = create.getResources().getIdentifier(c[3], "string", create.getPackageName());
            assertEquals(c[3], create.getString(id), messageOf(dialog()));
        }
    }

    // ---------------------------------------------------------------- helpers

    private StubServer server() {
        return host.server();
    }

    /**
     * The suffix is the server's user count plus one: with four users, "renamed" becomes
     * "renamed5".
     */
    private String fresh(String prefix) {
        return prefix + (server().users().size() + 1);
    }

    private StubUser addUser(String prefix, String code) {
        String name = fresh(prefix);
        // Every added user shares TestHost.PASSWORD and gets an address made from its name.
        return server().addUser(name, TestHost.PASSWORD, name + "@mail.example", code);
    }

    private StubMail lastMail() {
        List<StubMail> mails = server().mails();
        // Fails with an index error if the server has sent no mail yet.
        return mails.get(mails.size() - 1);
    }

    private static DKVUser storedUser() {
        // Returns null when no user is stored, which the login-failure and logout tests rely on.
        return UserManager_.getInstance_(RuntimeEnvironment.getApplication()).get();
    }

    private LoginActivity launchLogin() {
        // With no stored user, the drawer starts the login screen in a cleared task.
        Activity drawer = host.launch(DrawerActivity_.class).get();
        assertClearsTask(shadowOf(drawer).peekNextStartedActivity());
        return TestHost.next(drawer, LoginActivity_.class).get();
    }

    private Activity openMyAccount() {
        Activity drawer = host.launch(DrawerActivity_.class).get();
        openDrawerItem(drawer, R.string.drawer_item_my_account);
        return drawer;
    }

    /** Signs up from the login screen, the card typed by hand, up to the confirmation screen. */
    private CreateAccountConfirmationActivity register(String userName) {
        LoginActivity login = launchLogin();
        // The user name typed on the login screen carries into the sign-up form; its space makes
        // the first submit fail with the no-whitespace message.
        type(login, R.id.userNameEditText, "my name");
        type(login, R.id.passwordEditText, TestHost.PASSWORD);
        click(login, R.id.createAccountButton);
        CreateAccountActivity create = TestHost.next(login, CreateAccountActivity_.class).get();
        readCardByHand(create, CODE, 1980, 0, 15);
        // The birth date comes from the card read, so the form hides its own date field.
        assertEquals(View.GONE, create.findViewById(R.id.dateOfBirthLayout).getVisibility());
        type(create, R.id.emailEditText, userName + "@mail.example");
        type(create, R.id.firstNameEditText, "Ann");
        type(create, R.id.lastNameEditText, "Peeters");
        click(create, R.id.createAccountButton);
        assertEquals(create.getString(R.string.username_no_whitespace), messageOf(dialog()));

        // With a name that has no space, the second submit reaches the server and starts the
        // confirmation screen.
        type(create, R.id.userNameEditText, userName);
        click(create, R.id.createAccountButton);
        TestHost.await(() -> shadowOf(create).peekNextStartedActivity() != null);
        return TestHost.next(create, CreateAccountConfirmationActivity_.class).get();
    }

    /** The reader the caller started: code and date typed on the code screen, results handed back. */
    private static void readCardByHand(Activity caller, String code, int year, int month, int day) {
        // Robolectric does not pass results between activities on its own, so each finished
        // screen's result is handed to the screen that started it: first the code screen's to the
        // reader, then the reader's to the caller.
        Activity read = TestHost.next(caller, ReadMediCardActivity_.class).get();
        click(read, R.id.manualEntryButton);
        Activity enter = TestHost.next(read, EnterMediCardCodeActivity_.class).get();
        type(enter, R.id.codeEditText, code);
        click(enter, R.id.dateOfBirthButton);
        ((DatePickerDialog) dialog()).updateDate(year, month, day);
        positive(dialog());
        click(enter, R.id.doneButton);
        assertTrue(enter.isFinishing());
        shadowOf(read).receiveResult(enter.getIntent(), shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
        idle();
        assertTrue(read.isFinishing());
        shadowOf(caller).receiveResult(read.getIntent(), shadowOf(read).getResultCode(), shadowOf(read).getResultIntent());
        idle();
    }

    /** Answers the gallery pick that the activity started with a small PNG of that size. */
    private static File pickPicture(Activity activity, int width, int height) throws Exception {
        // The activity must have asked for a pick from the external image store.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        // A black image of the requested size, written as PNG to a temp file removed when the JVM
        // exits.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        // The pick result carries the file's URI, as a gallery would return it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return file;
    }

    private static void awaitImage(ImageView view, int width, int height) {
        // Only a BitmapDrawable of the exact size proves that the picked picture, not a
        // placeholder, is shown.
        TestHost.await(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() == height);
    }

    private static void openDrawerItem(Activity drawer, int nameId) {
        // Only rows the RecyclerView has laid out are searched, and the test fails if no label
        // matches.
        RecyclerView list = drawer.findViewById(R.id.material_drawer_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.material_drawer_name);
            // contentEquals is used because getText returns a CharSequence that need not be a
            // String.
            if (label != null && drawer.getString(nameId).contentEquals(label.getText())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail("no drawer item " + drawer.getString(nameId));
    }

    private static void assertClearsTask(Intent intent) {
        // Only the two task flags are compared, so any other flags on the intent are ignored.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, intent.getFlags() & flags);
    }

    /**
     * Always the most recently shown dialog, whether or not it is still open.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void awaitDialog(String part) {
        TestHost.await(() -> dialog() != null && text(dialog()).contains(part));
    }

    private static String messageOf(Dialog dialog) {
        // The message view of a platform-styled AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Every text of the dialog's window, title and message included. */
    private static String text(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Walks the view tree depth-first and appends each TextView's text on its own line; the
     * ViewGroup check in the loop condition guards the casts.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static void positive(Dialog dialog) {
        // android.R.id.button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /**
     * setText takes effect at once, so, unlike click(), no looper drain follows.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs the main looper's queued tasks only; work on other threads still needs
        // TestHost.await.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
