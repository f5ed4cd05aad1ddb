/*
 * Drives the card screens end to end under Robolectric against a local HTTPS StubServer: the card
 * list, adding a card by typed code or by scanned barcode, showing a card full size, editing it,
 * deleting it, and adding the first card at login. Each test signs a user in through the TestHost
 * rule, or through signInWithCards when two cards are needed, and then launches the drawer. It
 * moves between activities by hand: open builds the activity that the last one started from a
 * parcelled copy of its intent, and returnResult hands a finished activity's result back to its
 * caller. After each click, settle advances the main looper by 20 ms. Assertions check both the
 * views and the cards the server keeps for the user.
 */
package be.raldavex.dkvbelgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.raldavex.dkvbelgium.service.PostUserLoginResponse;
import be.raldavex.dkvbelgium.stubserver.StubMediCard;
import be.raldavex.dkvbelgium.stubserver.StubServer;
import be.raldavex.dkvbelgium.workflow.medicard.EnterMediCardCodeActivity_;
import be.raldavex.dkvbelgium.workflow.medicard.EnterMediCardDetailsActivity_;
import be.raldavex.dkvbelgium.workflow.medicard.ReadMediCardActivity_;
import be.raldavex.dkvbelgium.workflow.medicard.ScanMediCardActivity_;
import be.raldavex.dkvbelgium.workflow.medicard.ScanMediCardFragment;

import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.robohorse.pagerbullet.PagerBullet;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Robolectric runs every test on a simulated Android, so activities, dialogs and toasts are real
 * objects that are read back through their shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MediCardTest {

    // Known cards: Jan Peeters (born 15/01/1980), Marie Dubois, and Lukas Schmidt (born 30/06/1990,
    // an Assur-Pharma card with DKV assistance).
    private static final String CODE = "07391234567801";
    private static final String SECOND_CODE = "07398765432102";
    /**
     * The signed-in user does not hold this code, so the add tests can add it. The server only
     * finds it with the matching birth date: the refusal test picks a day earlier and gets
     * "unknown card".
     */
    private static final String NEW_CODE = "07390000000103";

    /**
     * A new TestHost is built for each test. It provides the server, the sign-in and the activity
     * launching, and the server's state is read back through host.server().
     */
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void listShowsEachCardWithBarcodeCodeAndHolder() throws Exception {
        // Gives the user both codes, with the first as the main card. host.signIn registers only
        // one card.
        signInWithCards(CODE, SECOND_CODE);
        MediCardsFragment cards = openCards(host.launch(DrawerActivity_.class).get());

        // Rows come in the order the cards were registered, main card first.
        assertEquals(2, cards.listView.getAdapter().getCount());
        // The row shows the code split 4-8-2 with dashes, and its barcode image must decode back
        // to the bare 14 digits.
        assertRow(cards, 0, CODE, "0739-12345678-01", "Jan Peeters");
        assertRow(cards, 1, SECOND_CODE, "0739-87654321-02", "Marie Dubois");
    }

    @Test
    public void addCardByTypingItsCode() throws Exception {
        // The user name is kept so this user's cards can be read from the server afterwards.
        String userName = host.signIn(CODE).getUserName();
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        MediCardsFragment cards = openCards(drawer);
        Activity read = startAdding(drawer, cards);

        click(read, R.id.manualEntryButton);
        Activity enter = open(read, EnterMediCardCodeActivity_.class);
        EditText code = enter.findViewById(R.id.codeEditText);
        // Once focused, the field already holds the 4-digit prefix and its dash, so the loop below
        // only supplies the other 10 digits.
        code.requestFocus();
        assertEquals("0739-", code.getText().toString());
        // Digits are inserted one at a time at the cursor, as a keyboard would, so the formatter
        // adds the second dash after the 8-digit middle group. Typing 00000001 then 03 gives
        // 0739-00000001-03.
        for (char key : "0000000103".toCharArray()) {
            code.getText().insert(code.getSelectionStart(), String.valueOf(key));
        }
        assertEquals("0739-00000001-03", code.getText().toString());
        // DatePicker months are zero-based: 5 is June, so the field reads 30/06/1990.
        pickDate(enter, 1990, 5, 30);
        assertEquals("30/06/1990", text(enter, R.id.dateOfBirthEditText));
        click(enter, R.id.doneButton);
        // After the code screen's result reaches it, the reader looks the card up and starts the
        // details screen later, which is why awaitDetails polls for it.
        returnResult(read, enter);

        EnterMediCardDetailsActivity_ details = awaitDetails(read);
        MediCard card = (MediCard) details.getIntent().getSerializableExtra("mediCard");
        // The card passed to the details screen stores the date as yyyyMMdd, so 30 June 1990
        // becomes 19900630.
        assertEquals("19900630", card.getDateOfBirth());
        assertEquals(MediCard.CardType.ASSUR_PHARMA, card.getCardType());
        assertEquals(MediCard.AssistanceType.DKV, card.getAssistanceType());
        assertEquals("0739-00000001-03", text(details, R.id.codeEditText));
        assertEquals("Lukas", text(details, R.id.firstNameEditText));
        assertEquals("Schmidt", text(details, R.id.lastNameEditText));
        // A card that is still being added has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.deleteButton).getVisibility());
        save(details);
        // The results travel back along the chain of screens: from details to the reader, then
        // from the reader to the drawer.
        returnResult(read, details);
        returnResult(drawer, read);

        assertEquals("Your card has been saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, cards.listView.getAdapter().getCount());
        assertRow(cards, 1, NEW_CODE, "0739-00000001-03", "Lukas Schmidt");
        // The new card is second on the server and is not the main card, because the user already
        // had one.
        StubMediCard saved = serverCards(userName).get(1);
        assertEquals(NEW_CODE + " 19900630 Lukas", saved.getCode() + " " + saved.getDateOfBirth() + " " + saved.getFirstName());
        assertFalse(saved.isMainCard());
    }

    @Test
    public void addCardByScanningItsBarcode() throws Exception {
        host.signIn(CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        Activity read = startAdding(drawer, openCards(drawer));

        // The permission is granted before the click, so the scan screen shows the live scanner
        // instead of asking for the camera.
        shadowOf(read.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(read, R.id.cameraEntryButton);
        ScanMediCardActivity_ scan = open(read, ScanMediCardActivity_.class);
        ScanMediCardFragment fragment = (ScanMediCardFragment) scan.getSupportFragmentManager().findFragmentById(R.id.scanMediCardFragment);
        assertTrue(((ViewGroup) fragment.getView()).getChildAt(0) instanceof ZXingScannerView);

        // What the camera's decoder hands over for the card's barcode.
        fragment.handleResult(new Result(NEW_CODE, null, null, BarcodeFormat.CODE_128));
        // Handling a result opens the code screen with the scanned code already formatted, so only
        // the date is still missing.
        Activity enter = open(scan, EnterMediCardCodeActivity_.class);
        assertEquals("0739-00000001-03", text(enter, R.id.codeEditText));
        pickDate(enter, 1990, 5, 30);
        click(enter, R.id.doneButton);
        // Two returns are needed: from the code screen to the scanner, then from the scanner to
        // the reader.
        returnResult(scan, enter);
        returnResult(read, scan);

        EnterMediCardDetailsActivity_ details = awaitDetails(read);
        assertEquals(NEW_CODE, ((MediCard) details.getIntent().getSerializableExtra("mediCard")).getCode());
        assertEquals("Lukas", text(details, R.id.firstNameEditText));
    }

    @Test
    public void showCardFullSizeWithItsBarcode() throws Exception {
        host.signIn(CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        // Lets the home pager lay out its card pages before the first one is tapped.
        settle();

        ((PagerBullet) drawer.findViewById(R.id.viewPager)).getViewPager().getChildAt(0).performClick();
        // The full-size screen's title carries the holder's first name.
        ShowMediCardActivity_ show = open(drawer, ShowMediCardActivity_.class);
        assertEquals("Medi-Card Jan", show.getSupportActionBar().getTitle().toString());
        assertEquals("Jan Peeters\n\n0739-12345678-01", text(show, R.id.nameAndCodeTextView));
        ImageView barcode = show.findViewById(R.id.barcodeImageView);
        // decode reads the rendered Code 128 image back to its digits.
        assertEquals(CODE, decode(barcode));
        // The barcode bitmap is 200 dp tall. The expected height is converted with the app's own
        // Utils.dpToPx, so the check holds at any screen density.
        assertEquals(Utils.dpToPx(show, 200, true), ((BitmapDrawable) barcode.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void editEveryDetailThenSeeItInTheListAndOnTheServer() throws Exception {
        String userName = host.signIn(CODE).getUserName();
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        MediCardsFragment cards = openCards(drawer);
        // Row 0 is the main card, so its details open with the holder's data filled in.
        EnterMediCardDetailsActivity_ details = openRow(drawer, cards, 0);
        // Of the eight fields counted, the names, the e-mail and the date of birth are filled.
        assertEquals("50% complete", text(details, R.id.progressTextView));

        // The trailing space must not reach the saved name, which reads with exactly one space
        // between the first and last name.
        type(details, R.id.firstNameEditText, "Johan ");
        type(details, R.id.lastNameEditText, "Claes");
        type(details, R.id.emailEditText, "johan@mail.example");
        type(details, R.id.allergiesEditText, "Penicillin");
        type(details, R.id.dailyMedicationEditText, "Aspirin");
        type(details, R.id.doctorNameEditText, "Dr Claes");
        type(details, R.id.doctorPhoneEditText, "+3221234567");
        // 6 of the 8 counted fields are now filled, which is 75%.
        assertEquals("75% complete", text(details, R.id.progressTextView));
        type(details, R.id.familyPhoneEditText, "+32470123456");
        // 7 of 8 is 87.5%, and it is shown truncated as 87.
        assertEquals("87% complete", text(details, R.id.progressTextView));
        // Height and weight are set through a dialog behind each button, not by typing into their
        // fields.
        click(details, R.id.heightButton);
        answer("182");
        click(details, R.id.weightButton);
        answer("75");
        assertEquals("182", text(details, R.id.heightEditText));
        assertEquals("75", text(details, R.id.weightEditText));
        click(details, R.id.bloodTypeButton);
        AlertDialog bloodTypes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 6 of the blood type list is O+. The click checks it, and Done applies the checked
        // item.
        bloodTypes.getListView().performItemClick(null, 6, 6);
        clickDone(bloodTypes);
        assertEquals("O+", text(details, R.id.bloodTypeEditText));
        // Blood type is the eighth counted field. The next test's 62% (5 of 8, i.e. 62.5%
        // truncated) shows that it counts.
        assertEquals("100% complete", text(details, R.id.progressTextView));

        save(details);
        // The details screen was started from the drawer, so its result goes straight back there.
        returnResult(drawer, details);
        assertEquals("Your card has been saved.", ShadowToast.getTextOfLatestToast());
        assertRow(cards, 0, CODE, "0739-12345678-01", "Johan Claes");
        // The drawer header shows the main card holder's name, so editing the main card changes
        // it.
        assertEquals("Johan Claes", headerName(drawer));
        StubMediCard saved = serverCards(userName).get(0);
        assertEquals("Johan Claes johan@mail.example O+ Dr Claes +3221234567 +32470123456", saved.getName() + " " + saved.getEmail()
                + " " + saved.getBloodType() + " " + saved.getDoctorName() + " " + saved.getDoctorPhone() + " " + saved.getFamilyPhone());
        assertEquals("182 75 Penicillin Aspirin", saved.getHeightCm() + " " + saved.getWeightKg() + " " + saved.getAllergy()
                + " " + saved.getDailyMedication());

        // Opened again, the screen shows all it kept.
        EnterMediCardDetailsActivity_ again = openRow(drawer, cards, 0);
        assertEquals("182 75 Penicillin Aspirin O+", text(again, R.id.heightEditText) + " " + text(again, R.id.weightEditText) + " "
                + text(again, R.id.allergiesEditText) + " " + text(again, R.id.dailyMedicationEditText) + " " + text(again, R.id.bloodTypeEditText));
    }

    @Test
    public void bloodTypeDialogStartsOnTheCardsTypeAndDoneWithoutChoiceKeepsIt() throws Exception {
        // The stored user is changed and persisted before launch, so the card already carries AB-
        // when the screen opens.
        String userName = host.signIn(CODE).getUserName();
        UserManager userManager = UserManager_.getInstance_(RuntimeEnvironment.getApplication());
        userManager.get().getMedicards().get(0).setBloodType("AB-");
        userManager.update(userManager.get());
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        EnterMediCardDetailsActivity_ details = openRow(drawer, openCards(drawer), 0);
        assertEquals("62% complete", text(details, R.id.progressTextView));

        click(details, R.id.bloodTypeButton);
        AlertDialog bloodTypes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog opens with the card's own type checked: AB- sits at index 5.
        assertEquals(5, bloodTypes.getListView().getCheckedItemPosition());
        // Pressing Done without a new choice keeps AB-: the progress stays the same and the saved
        // card still has it.
        clickDone(bloodTypes);
        assertEquals("62% complete", text(details, R.id.progressTextView));
        save(details);
        assertEquals("AB-", serverCards(userName).get(0).getBloodType());
    }

    @Test
    public void deleteCardThatIsNotTheMainCard() throws Exception {
        String userName = signInWithCards(CODE, SECOND_CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        MediCardsFragment cards = openCards(drawer);
        EnterMediCardDetailsActivity_ main = openRow(drawer, cards, 0);
        // The main card cannot be deleted, so its button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.deleteButton).getVisibility());
        // Back only finishes the screen; no result is passed to the drawer for this one.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        EnterMediCardDetailsActivity_ other = openRow(drawer, cards, 1);
        click(other, R.id.deleteButton);
        assertEquals("Are you sure you want to delete this card?", messageOf(ShadowDialog.getLatestDialog()));
        // The positive button confirms. The screen then finishes asynchronously, hence the wait
        // before its result is returned.
        clickDone((AlertDialog) ShadowDialog.getLatestDialog());
        TestHost.await(other::isFinishing);
        returnResult(drawer, other);

        assertEquals("Your card has been deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cards.listView.getAdapter().getCount());
        assertRow(cards, 0, CODE, "0739-12345678-01", "Jan Peeters");
        // Only the main card is left on the server.
        assertEquals(1, serverCards(userName).size());
        assertEquals(CODE, serverCards(userName).get(0).getCode());
    }

    @Test
    public void userWithoutCardAddsOneAtLoginAndItBecomesTheMainCard() throws Exception {
        // Built from the current user count, so it differs from the names registered earlier on
        // this server by the same scheme.
        String userName = "cardless" + (host.server().users().size() + 1);
        // The user is registered without cards and then confirmed, so the login succeeds but finds
        // no main card.
        post("/user", "{\"userName\":\"" + userName + "\",\"password\":\"" + TestHost.PASSWORD + "\",\"email\":\"a@mail.example\"}");
        host.server().confirmEmail(userName);
        // With nobody stored, launching the drawer leads to login. TestHost.next builds the
        // activity that was started.
        Activity login = TestHost.next(host.launch(DrawerActivity_.class).get(), LoginActivity_.class).get();

        type(login, R.id.userNameEditText, userName);
        type(login, R.id.passwordEditText, TestHost.PASSWORD);
        click(login, R.id.loginButton);
        String missing = login.getString(R.string.missing_main_medicard_message);
        // Login runs asynchronously, so the test polls until the dialog about the missing main
        // card is showing.
        TestHost.await(() -> missing.equals(messageOf(ShadowDialog.getLatestDialog())));
        // Confirming the dialog starts the card reader.
        clickDone((AlertDialog) ShadowDialog.getLatestDialog());

        Activity read = open(login, ReadMediCardActivity_.class);
        enterCode(read, NEW_CODE, 1990, 5, 30);
        EnterMediCardDetailsActivity_ details = awaitDetails(read);
        save(details);
        returnResult(read, details);
        returnResult(login, read);

        // Once the card is saved, the login screen moves on to the drawer.
        DrawerActivity_ drawer = open(login, DrawerActivity_.class);
        assertEquals("Lukas Schmidt", headerName(drawer));
        DKVUser stored = UserManager_.getInstance_(RuntimeEnvironment.getApplication()).get();
        assertEquals(1, stored.getMedicards().size());
        // The only card becomes the main card, both in the app's stored user and on the server.
        assertEquals(NEW_CODE, stored.getMainMediCard().getCode());
        assertEquals(NEW_CODE, serverCards(userName).get(0).getCode());
        assertTrue(serverCards(userName).get(0).isMainCard());
    }

    @Test
    public void addingRefusesAShortCodeAMissingDateACardTheUserHasAndAnUnknownCard() throws Exception {
        host.signIn(CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        Activity read = startAdding(drawer, openCards(drawer));
        click(read, R.id.manualEntryButton);
        Activity enter = open(read, EnterMediCardCodeActivity_.class);

        // Eight digits are too few: Done answers with the 14-digit message.
        type(enter, R.id.codeEditText, "07390000");
        click(enter, R.id.doneButton);
        assertEquals("A Medi-Card number has 14 digits.", messageOf(ShadowDialog.getLatestDialog()));
        // A code set in one go is formatted too.
        type(enter, R.id.codeEditText, CODE);
        assertEquals("0739-12345678-01", text(enter, R.id.codeEditText));
        click(enter, R.id.doneButton);
        // A full code with no date brings up the date-of-birth prompt.
        assertEquals(enter.getString(R.string.date_of_birth_info_message), messageOf(ShadowDialog.getLatestDialog()));
        // Month 0 is January. 15/01/1980 matches the card this user already holds.
        pickDate(enter, 1980, 0, 15);
        click(enter, R.id.doneButton);
        returnResult(read, enter);
        // The reader refuses a code that is already among the user's cards.
        assertEquals("This card has already been added. Please scan another card.", messageOf(ShadowDialog.getLatestDialog()));

        // One day off the known birth date, so the server finds no card.
        enterCode(read, NEW_CODE, 1990, 5, 29);
        String message = "No medicard is known with this number and date of birth.";
        TestHost.await(() -> message.equals(messageOf(ShadowDialog.getLatestDialog())));
        // After the refusal the reader stays open and starts nothing.
        assertFalse(read.isFinishing());
        assertNull(shadowOf(read).peekNextStartedActivity());
    }

    /**
     * Registers a user holding those two known cards (the first one main), logs in on the server
     * and stores the answer in the app as a login does, PIN set up: host.signIn for two cards.
     */
    private String signInWithCards(String main, String other) throws IOException {
        String userName = "cardholder" + (host.server().users().size() + 1);
        String credentials = "\"userName\":\"" + userName + "\",\"password\":\"" + TestHost.PASSWORD + "\"";
        // The JSON flags the first card as main; the second carries only its code.
        post("/user", "{" + credentials + ",\"email\":\"b@mail.example\",\"medicards\":[{\"code\":\"" + main
                + "\",\"mainCard\":true},{\"code\":\"" + other + "\"}]}");
        host.server().confirmEmail(userName);
        DKVUser user = new DKVUser();
        // The login answer, parsed with Gson, fills the user as the app's login would. The
        // password is set separately afterwards.
        user.populateFrom(new Gson().fromJson(post("/user/login", "{" + credentials + "}"), PostUserLoginResponse.class));
        user.setPassword(TestHost.PASSWORD);
        Application application = RuntimeEnvironment.getApplication();
        UserManager_.getInstance_(application).update(user);
        // The app's lock manager is created before the static LockManager is used to set the
        // passcode.
        AppLockManager_.getInstance_(application);
        LockManager.getInstance().getAppLock().setPasscode("123456");
        // With the passcode set, the lock marked active now and the pinCodeSet flag stored, the
        // drawer opens without asking for a PIN.
        LockManager.getInstance().getAppLock().setLastActiveMillis();
        new DKVPreferences_(application).edit().pinCodeSet().put(true).apply();
        return userName;
    }

    /**
     * POSTs the JSON as UTF-8 to the server, asserts status 200 and returns the response body as a
     * string.
     */
    private String post(String path, String json) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(host.server().url() + path).openConnection();
        // The connection uses the StubServer's own client SSL context for the handshake.
        connection.setSSLSocketFactory(StubServer.clientSslContext().getSocketFactory());
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    private List<StubMediCard> serverCards(String userName) {
        return host.server().user(userName).getMedicards();
    }

    private static String headerName(DrawerActivity_ drawer) {
        return ((TextView) drawer.findViewById(R.id.material_drawer_account_header_name)).getText().toString();
    }

    /**
     * Clicks the drawer row labelled with the cards string, among the rows currently laid out. It
     * then returns the MediCardsFragment found among the fragments, or fails with an
     * AssertionError if there is none.
     */
    private static MediCardsFragment openCards(DrawerActivity_ drawer) {
        settle();
        RecyclerView items = drawer.findViewById(R.id.material_drawer_recycler_view);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView label = items.getChildAt(i).findViewById(R.id.material_drawer_name);
            if (label != null && drawer.getString(R.string.drawer_item_medicards).contentEquals(label.getText())) {
                items.getChildAt(i).performClick();
                // Lets the fragment switch finish before the fragments are scanned.
                settle();
            }
        }
        for (Object fragment : drawer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MediCardsFragment) {
                return (MediCardsFragment) fragment;
            }
        }
        throw new AssertionError("the cards are not shown");
    }

    private static Activity startAdding(DrawerActivity_ drawer, MediCardsFragment cards) {
        cards.getView().findViewById(R.id.addButton).performClick();
        return open(drawer, ReadMediCardActivity_.class);
    }

    /**
     * The row view is built fresh from the adapter, since the list may have no laid-out children.
     * The click reaches the item listener with the position as its id.
     */
    private static EnterMediCardDetailsActivity_ openRow(DrawerActivity_ drawer, MediCardsFragment cards, int position) {
        ListView list = cards.listView;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return open(drawer, EnterMediCardDetailsActivity_.class);
    }

    /** Manual entry on the card reader: the whole code, the date picked, the result handed back. */
    private static void enterCode(Activity read, String code, int year, int month, int day) {
        click(read, R.id.manualEntryButton);
        Activity enter = open(read, EnterMediCardCodeActivity_.class);
        type(enter, R.id.codeEditText, code);
        pickDate(enter, year, month, day);
        click(enter, R.id.doneButton);
        returnResult(read, enter);
    }

    /**
     * The reader starts the details screen only after its lookup, so the test polls until some
     * activity has been started.
     */
    private static EnterMediCardDetailsActivity_ awaitDetails(Activity read) {
        TestHost.await(() -> shadowOf(read).peekNextStartedActivity() != null);
        return open(read, EnterMediCardDetailsActivity_.class);
    }

    /**
     * month is zero-based, as DatePickerDialog expects.
     */
    private static void pickDate(Activity activity, int year, int month, int day) {
        click(activity, R.id.dateOfBirthButton);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Types into the height or weight dialog and presses its Done. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        clickDone(dialog);
    }

    private static void clickDone(AlertDialog dialog) {
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void save(Activity details) {
        click(details, R.id.doneButton);
        TestHost.await(details::isFinishing);
    }

    /** Builds the activity that `from` started last, its intent parcelled as the system would. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started by " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the new activity through create, start and resume before it is returned.
        T activity = Robolectric.buildActivity(type, parcelled(intent)).setup().get();
        settle();
        return activity;
    }

    /**
     * Fails unless the callee has finished. Its result code and parcelled result intent go to the
     * caller's onActivityResult, and the callee's own intent identifies the request.
     */
    private static void returnResult(Activity caller, Activity callee) {
        assertTrue(callee + " did not finish", callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), parcelled(shadowOf(callee).getResultIntent()));
        settle();
    }

    /**
     * A null intent stays null. Writing the intent through a Parcel and reading it back gives a
     * copy, and setting the class loader lets the serialized card extra be read from it.
     */
    private static Intent parcelled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(MediCard.class.getClassLoader());
        return copy;
    }

    /**
     * Builds the row for the given position fresh from the adapter. It checks the formatted code
     * and the holder, and that the barcode decodes to the bare code.
     */
    private static void assertRow(MediCardsFragment cards, int position, String code, String formattedCode, String holder) throws Exception {
        MediCardView row = ((MediCardListItemView) cards.listView.getAdapter().getView(position, null, cards.listView)).mediCardView;
        assertEquals(formattedCode, row.cardNumberTextView.getText().toString());
        assertEquals(holder, row.cardHolderTextView.getText().toString());
        assertEquals(code, decode(row.barcodeImageView));
    }

    /** Reads the Code 128 barcode that the image shows. */
    private static String decode(ImageView image) throws Exception {
        // Pixels are read as ARGB ints row by row, with a stride equal to the width. The global
        // histogram binarizer turns their luminance into black and white for Code128Reader, which
        // throws if no barcode is found.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new Code128Reader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(source))).getText();
    }

    /**
     * Returns null when there is no dialog or the dialog has no standard message view, so it can
     * be polled before any dialog appears.
     */
    private static String messageOf(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Replaces the whole text at once, unlike the per-key inserts in addCardByTypingItsCode, and
     * does not settle afterwards.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the frames and posted work due, moving the clock too little for the PIN lock's 10 s. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
