package be.raldavex.dkvbelgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AppCompatActivity;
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
import be.raldavex.dkvbelgium.stubserver.StubUser;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class MediCardTest {

    /** Jan Peeters, born 15 January 1980. */
    private static final String CODE = "07391234567801";
    /** Marie Dubois, born 3 December 1975. */
    private static final String SECOND_CODE = "07398765432102";
    /** Lukas Schmidt, born 30 June 1990, an Assur-Pharma card with DKV assistance. */
    private static final String NEW_CODE = "07390000000103";

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void listShowsEachCardWithBarcodeCodeAndHolder() throws Exception {
        signInWithCards(CODE, SECOND_CODE);
        MediCardsFragment cards = openCards(host.launch(DrawerActivity_.class).get());

        assertEquals(2, cards.listView.getAdapter().getCount());
        assertRow(cards.listView, 0, CODE, "0739-12345678-01", "Jan Peeters");
        assertRow(cards.listView, 1, SECOND_CODE, "0739-87654321-02", "Marie Dubois");
    }

    @Test
    public void addCardByTypingItsCode() throws Exception {
        StubUser user = host.signIn(CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        MediCardsFragment cards = openCards(drawer);
        Activity read = startAdding(drawer, cards);

        read.findViewById(R.id.manualEntryButton).performClick();
        Activity enter = open(read, EnterMediCardCodeActivity_.class);
        EditText code = enter.findViewById(R.id.codeEditText);
        code.requestFocus();
        assertEquals("0739-", code.getText().toString());
        for (char key : "0000000103".toCharArray()) {
            code.getText().insert(code.getSelectionStart(), String.valueOf(key));
        }
        assertEquals("0739-00000001-03", code.getText().toString());
        pickDate(enter, 1990, 5, 30);
        assertEquals("30/06/1990", ((TextView) enter.findViewById(R.id.dateOfBirthEditText)).getText().toString());
        enter.findViewById(R.id.doneButton).performClick();
        returnResult(read, enter);

        TestHost.await(() -> shadowOf(read).peekNextStartedActivity() != null);
        EnterMediCardDetailsActivity_ details = open(read, EnterMediCardDetailsActivity_.class);
        MediCard card = (MediCard) details.getIntent().getSerializableExtra("mediCard");
        assertEquals("19900630", card.getDateOfBirth());
        assertEquals(MediCard.CardType.ASSUR_PHARMA, card.getCardType());
        assertEquals(MediCard.AssistanceType.DKV, card.getAssistanceType());
        assertEquals("0739-00000001-03", text(details, R.id.codeEditText));
        assertEquals("Lukas", text(details, R.id.firstNameEditText));
        assertEquals("Schmidt", text(details, R.id.lastNameEditText));
        assertEquals(View.GONE, details.findViewById(R.id.deleteButton).getVisibility());

        details.findViewById(R.id.doneButton).performClick();
        TestHost.await(details::isFinishing);
        returnResult(read, details);
        returnResult(drawer, read);

        assertEquals("Your card has been saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, cards.listView.getAdapter().getCount());
        assertRow(cards.listView, 1, NEW_CODE, "0739-00000001-03", "Lukas Schmidt");
        StubMediCard saved = host.server().user(user.getUserName()).getMedicards().get(1);
        assertEquals(NEW_CODE, saved.getCode());
        assertEquals("19900630", saved.getDateOfBirth());
        assertEquals("Lukas", saved.getFirstName());
    }

    @Test
    public void addCardByScanningItsBarcode() throws Exception {
        host.signIn(CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        Activity read = startAdding(drawer, openCards(drawer));

        read.findViewById(R.id.cameraEntryButton).performClick();
        assertEquals(13, shadowOf(read).getLastRequestedPermission().requestCode);
        shadowOf(read.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        read.onRequestPermissionsResult(13, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ScanMediCardActivity_ scan = open(read, ScanMediCardActivity_.class);
        ScanMediCardFragment fragment = (ScanMediCardFragment) scan.getSupportFragmentManager().findFragmentById(R.id.scanMediCardFragment);
        assertNotNull(find(fragment.getView(), ZXingScannerView.class));

        // What the camera's decoder hands over for the card's barcode.
        fragment.handleResult(new Result(NEW_CODE, null, null, BarcodeFormat.CODE_128));
        Activity enter = open(scan, EnterMediCardCodeActivity_.class);
        assertEquals("0739-00000001-03", text(enter, R.id.codeEditText));
        pickDate(enter, 1990, 5, 30);
        enter.findViewById(R.id.doneButton).performClick();
        returnResult(scan, enter);
        returnResult(read, scan);

        TestHost.await(() -> shadowOf(read).peekNextStartedActivity() != null);
        EnterMediCardDetailsActivity_ details = open(read, EnterMediCardDetailsActivity_.class);
        assertEquals(NEW_CODE, ((MediCard) details.getIntent().getSerializableExtra("mediCard")).getCode());
        assertEquals("Lukas", text(details, R.id.firstNameEditText));
    }

    @Test
    public void showCardFullSizeWithItsBarcode() throws Exception {
        host.signIn(CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        settle();

        find(drawer.findViewById(R.id.viewPager), MediCardListItemView.class).performClick();
        AppCompatActivity show = open(drawer, ShowMediCardActivity_.class);
        assertEquals("Medi-Card Jan", show.getSupportActionBar().getTitle().toString());
        assertEquals("Jan Peeters\n\n0739-12345678-01", text(show, R.id.nameAndCodeTextView));
        ImageView barcode = show.findViewById(R.id.barcodeImageView);
        assertEquals(CODE, decode(barcode));
        assertEquals(Utils.dpToPx(show, 200, true), ((BitmapDrawable) barcode.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void editEveryDetailThenSeeItInTheListAndOnTheServer() throws Exception {
        StubUser user = host.signIn(CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        MediCardsFragment cards = openCards(drawer);
        EnterMediCardDetailsActivity_ details = openRow(drawer, cards, 0);
        // Names, e-mail and date of birth of the eight counted fields.
        assertEquals("50% complete", text(details, R.id.progressTextView));

        type(details, R.id.firstNameEditText, "Johan ");
        type(details, R.id.lastNameEditText, "Peeters");
        type(details, R.id.emailEditText, "johan@mail.example");
        type(details, R.id.allergiesEditText, "Penicillin");
        type(details, R.id.dailyMedicationEditText, "Aspirin");
        type(details, R.id.doctorNameEditText, "Dr Claes");
        type(details, R.id.doctorPhoneEditText, "+3221234567");
        assertEquals("75% complete", text(details, R.id.progressTextView));
        type(details, R.id.familyPhoneEditText, "+32470123456");
        assertEquals("87% complete", text(details, R.id.progressTextView));

        details.findViewById(R.id.heightButton).performClick();
        answer(ShadowDialog.getLatestDialog(), "182");
        details.findViewById(R.id.weightButton).performClick();
        answer(ShadowDialog.getLatestDialog(), "75");
        assertEquals("182", text(details, R.id.heightEditText));
        assertEquals("75", text(details, R.id.weightEditText));
        details.findViewById(R.id.bloodTypeButton).performClick();
        android.support.v7.app.AlertDialog bloodTypes = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        bloodTypes.getListView().performItemClick(null, 6, 6);
        clickButton(bloodTypes, DialogInterface.BUTTON_POSITIVE);
        assertEquals("O+", text(details, R.id.bloodTypeEditText));
        assertEquals("100% complete", text(details, R.id.progressTextView));

        details.findViewById(R.id.doneButton).performClick();
        TestHost.await(details::isFinishing);
        returnResult(drawer, details);
        assertEquals("Your card has been saved.", ShadowToast.getTextOfLatestToast());
        assertRow(cards.listView, 0, CODE, "0739-12345678-01", "Johan Peeters");
        StubMediCard saved = host.server().user(user.getUserName()).getMedicards().get(0);
        assertEquals("Johan", saved.getFirstName());
        assertEquals("johan@mail.example", saved.getEmail());
        assertEquals("O+", saved.getBloodType());
        assertEquals("Dr Claes", saved.getDoctorName());
        assertEquals("+3221234567", saved.getDoctorPhone());
        assertEquals("+32470123456", saved.getFamilyPhone());

        // Opened again, the screen shows what it kept of the card, the details the server has no
        // field for included.
        EnterMediCardDetailsActivity_ again = openRow(drawer, cards, 0);
        assertEquals("182", text(again, R.id.heightEditText));
        assertEquals("75", text(again, R.id.weightEditText));
        assertEquals("Penicillin", text(again, R.id.allergiesEditText));
        assertEquals("Aspirin", text(again, R.id.dailyMedicationEditText));
        assertEquals("O+", text(again, R.id.bloodTypeEditText));
    }

    @Test
    public void bloodTypeDialogStartsOnTheCardsTypeAndDoneWithoutChoiceKeepsIt() throws Exception {
        StubUser user = host.signIn(CODE);
        DKVUser stored = UserManager_.getInstance_(RuntimeEnvironment.getApplication()).get();
        stored.getMedicards().get(0).setBloodType("AB-");
        UserManager_.getInstance_(RuntimeEnvironment.getApplication()).update(stored);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        EnterMediCardDetailsActivity_ details = openRow(drawer, openCards(drawer), 0);
        assertEquals("62% complete", text(details, R.id.progressTextView));

        details.findViewById(R.id.bloodTypeButton).performClick();
        android.support.v7.app.AlertDialog bloodTypes = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, bloodTypes.getListView().getCheckedItemPosition());
        clickButton(bloodTypes, DialogInterface.BUTTON_POSITIVE);
        assertEquals("62% complete", text(details, R.id.progressTextView));

        details.findViewById(R.id.doneButton).performClick();
        TestHost.await(details::isFinishing);
        assertEquals("AB-", host.server().user(user.getUserName()).getMedicards().get(0).getBloodType());
    }

    @Test
    public void deleteCardThatIsNotTheMainCard() throws Exception {
        String userName = signInWithCards(CODE, SECOND_CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        MediCardsFragment cards = openCards(drawer);
        EnterMediCardDetailsActivity_ main = openRow(drawer, cards, 0);
        assertEquals(View.GONE, main.findViewById(R.id.deleteButton).getVisibility());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        EnterMediCardDetailsActivity_ other = openRow(drawer, cards, 1);
        other.findViewById(R.id.deleteButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this card?", messageOf(confirm));
        clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        TestHost.await(other::isFinishing);
        returnResult(drawer, other);

        assertEquals("Your card has been deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cards.listView.getAdapter().getCount());
        assertRow(cards.listView, 0, CODE, "0739-12345678-01", "Jan Peeters");
        assertEquals(1, host.server().user(userName).getMedicards().size());
        assertEquals(CODE, host.server().user(userName).getMedicards().get(0).getCode());
    }

    @Test
    public void userWithoutCardAddsOneAtLoginAndItBecomesTheMainCard() throws Exception {
        String userName = "cardless" + (host.server().users().size() + 1);
        post("/user", "{\"userName\":\"" + userName + "\",\"password\":\"" + TestHost.PASSWORD
                + "\",\"email\":\"" + userName + "@mail.example\"}");
        host.server().confirmEmail(userName);
        Activity login = TestHost.next(host.launch(DrawerActivity_.class).get(), LoginActivity_.class).get();

        type(login, R.id.userNameEditText, userName);
        type(login, R.id.passwordEditText, TestHost.PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        String missing = login.getString(R.string.missing_main_medicard_message);
        TestHost.await(() -> ShadowDialog.getLatestDialog() != null && missing.equals(messageOf(ShadowDialog.getLatestDialog())));
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        Activity read = open(login, ReadMediCardActivity_.class);
        enterCode(read, NEW_CODE, 1990, 5, 30);
        TestHost.await(() -> shadowOf(read).peekNextStartedActivity() != null);
        EnterMediCardDetailsActivity_ details = open(read, EnterMediCardDetailsActivity_.class);
        details.findViewById(R.id.doneButton).performClick();
        TestHost.await(details::isFinishing);
        returnResult(read, details);
        returnResult(login, read);

        assertEquals(DrawerActivity_.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        DKVUser stored = UserManager_.getInstance_(RuntimeEnvironment.getApplication()).get();
        assertEquals(1, stored.getMedicards().size());
        assertEquals(NEW_CODE, stored.getMainMediCard().getCode());
        assertEquals(NEW_CODE, host.server().user(userName).getMedicards().get(0).getCode());
    }

    @Test
    public void codeScreenWantsFourteenDigitsAndADateOfBirth() throws Exception {
        host.signIn(CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        Activity read = startAdding(drawer, openCards(drawer));
        read.findViewById(R.id.manualEntryButton).performClick();
        Activity enter = open(read, EnterMediCardCodeActivity_.class);

        type(enter, R.id.codeEditText, "07390000");
        enter.findViewById(R.id.doneButton).performClick();
        assertEquals("A Medi-Card number has 14 digits.", messageOf(ShadowDialog.getLatestDialog()));
        type(enter, R.id.codeEditText, NEW_CODE);
        assertEquals("0739-00000001-03", text(enter, R.id.codeEditText));
        enter.findViewById(R.id.doneButton).performClick();
        assertEquals(enter.getString(R.string.date_of_birth_info_message), messageOf(ShadowDialog.getLatestDialog()));
        assertFalse(enter.isFinishing());
    }

    @Test
    public void codeAlreadyAmongTheUsersCardsIsRefused() throws Exception {
        host.signIn(CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        Activity read = startAdding(drawer, openCards(drawer));

        enterCode(read, CODE, 1980, 0, 15);
        assertEquals("This card has already been added. Please scan another card.", messageOf(ShadowDialog.getLatestDialog()));
        assertFalse(read.isFinishing());
        assertNull(shadowOf(read).peekNextStartedActivity());
    }

    @Test
    public void cardUnknownForThatDateOfBirthShowsTheServersMessage() throws Exception {
        host.signIn(CODE);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        Activity read = startAdding(drawer, openCards(drawer));

        enterCode(read, NEW_CODE, 1990, 5, 29);
        String message = "No medicard is known with this number and date of birth.";
        TestHost.await(() -> message.equals(messageOf(ShadowDialog.getLatestDialog())));
        assertFalse(read.isFinishing());
        assertNull(shadowOf(read).peekNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Registers a user holding those known cards (the first one main) on the server, logs in there
     * and stores the answer in the app as a login does, with the PIN set up, as host.signIn does
     * for a single card.
     */
    private String signInWithCards(String... codes) throws IOException {
        String userName = "cardholder" + (host.server().users().size() + 1);
        StringBuilder cards = new StringBuilder();
        for (int i = 0; i < codes.length; i++) {
            cards.append(i == 0 ? "" : ",").append("{\"code\":\"").append(codes[i]).append("\",\"mainCard\":").append(i == 0).append('}');
        }
        post("/user", "{\"userName\":\"" + userName + "\",\"password\":\"" + TestHost.PASSWORD + "\",\"email\":\""
                + userName + "@mail.example\",\"medicards\":[" + cards + "]}");
        host.server().confirmEmail(userName);
        String login = post("/user/login", "{\"userName\":\"" + userName + "\",\"password\":\"" + TestHost.PASSWORD + "\"}");
        DKVUser user = new DKVUser();
        user.populateFrom(new Gson().fromJson(login, PostUserLoginResponse.class));
        user.setPassword(TestHost.PASSWORD);
        Application application = RuntimeEnvironment.getApplication();
        UserManager_.getInstance_(application).update(user);
        AppLockManager_.getInstance_(application);
        LockManager.getInstance().getAppLock().setPasscode("123456");
        new DKVPreferences_(application).edit().pinCodeSet().put(true).apply();
        return userName;
    }

    private String post(String path, String json) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(host.server().url() + path).openConnection();
        connection.setSSLSocketFactory(StubServer.clientSslContext().getSocketFactory());
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static MediCardsFragment openCards(DrawerActivity_ drawer) {
        settle();
        String name = drawer.getString(R.string.drawer_item_medicards);
        RecyclerView items = drawer.findViewById(R.id.material_drawer_recycler_view);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView label = items.getChildAt(i).findViewById(R.id.material_drawer_name);
            if (label != null && name.contentEquals(label.getText())) {
                items.getChildAt(i).performClick();
                settle();
                for (Object fragment : drawer.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof MediCardsFragment) {
                        return (MediCardsFragment) fragment;
                    }
                }
            }
        }
        throw new AssertionError("no drawer item " + name);
    }

    private static Activity startAdding(DrawerActivity_ drawer, MediCardsFragment cards) {
        cards.getView().findViewById(R.id.addButton).performClick();
        return open(drawer, ReadMediCardActivity_.class);
    }

    private static EnterMediCardDetailsActivity_ openRow(DrawerActivity_ drawer, MediCardsFragment cards, int position) {
        ListView list = cards.listView;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return open(drawer, EnterMediCardDetailsActivity_.class);
    }

    /** Manual entry on the card reader: the whole code, the date picked, the result handed back. */
    private static void enterCode(Activity read, String code, int year, int month, int day) {
        read.findViewById(R.id.manualEntryButton).performClick();
        Activity enter = open(read, EnterMediCardCodeActivity_.class);
        type(enter, R.id.codeEditText, code);
        pickDate(enter, year, month, day);
        enter.findViewById(R.id.doneButton).performClick();
        returnResult(read, enter);
    }

    private static void pickDate(Activity activity, int year, int month, int day) {
        activity.findViewById(R.id.dateOfBirthButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        clickButton(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** Types into the height or weight dialog and presses its Done. */
    private static void answer(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Builds the activity that `from` started last, from its intent as it crosses the process
     * boundary (parcelled), as the system would.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started by " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, parcelled(intent)).setup().get();
        settle();
        return activity;
    }

    private static void returnResult(Activity caller, Activity callee) {
        assertTrue(callee + " did not finish", callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), parcelled(shadowOf(callee).getResultIntent()));
        settle();
    }

    private static Intent parcelled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(MediCard.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    private static void assertRow(ListView list, int position, String code, String formattedCode, String holder) throws Exception {
        MediCardView row = ((MediCardListItemView) list.getAdapter().getView(position, null, list)).mediCardView;
        assertEquals(formattedCode, row.cardNumberTextView.getText().toString());
        assertEquals(holder, row.cardHolderTextView.getText().toString());
        assertEquals(code, decode(row.barcodeImageView));
    }

    /** Reads the Code 128 barcode that the image shows. */
    private static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        return new Code128Reader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(source))).getText();
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String messageOf(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void clickButton(Dialog dialog, int which) {
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            fail("not an alert dialog: " + dialog);
        }
        settle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Lets the frames due run: layout passes and posted work. The clock moves little, so that the
     * PIN lock's timeout (10 s) never passes.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
