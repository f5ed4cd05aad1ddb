/*
 * Tests sending medical documents, imported from Dropbox or Google Drive or scanned, and the
 * optional copies the app makes to both services, under Robolectric. A StubDropbox is started once
 * and kept in a static field, so every test shares it and keeps its accounts apart with tokens
 * made from System.nanoTime; Google Drive is modelled by files under the app's files directory, in
 * "gdrive/". Each test signs in, may turn on copies in the cloud settings screen, reaches the
 * import or scan send screen from the drawer, picks a file, names it in a dialog, then waits for
 * the result dialog. It then checks the server's documents, the app's stored Document records and
 * the copies.
 */
package be.raldavex.dkvbelgium;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import be.raldavex.dkvbelgium.stubserver.StubDocument;
import be.raldavex.dkvbelgium.stubserver.StubDropbox;
import be.raldavex.dkvbelgium.stubserver.StubUser;
import be.raldavex.dkvbelgium.workflow.document.ImportDocumentActivity_;
import be.raldavex.dkvbelgium.workflow.document.ReadyToSendScannedDocumentActivity_;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * The card code the signed-in user is created with; it is not read for meaning.
     */
    private static final String CARD = "07391234567801";
    /**
     * A small PDF whose bytes must arrive unchanged at the server, the stored record and the
     * copies.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\n".getBytes(UTF_8);
    /**
     * A prefix of the success messages; it also matches "The document has been sent, but not
     * copied to Google Drive".
     */
    private static final String SENT = "The document has been sent";
    /**
     * The action of the Dropbox chooser that the importer starts for a result; chooser() and the
     * negative-button test look for it.
     */
    private static final String CHOOSER = "com.dropbox.android.intent.action.GET_CONTENT";
    private static StubDropbox dropbox;

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void startDropbox() throws IOException {
        // The server is started only on the first test and then reused, but the property is set
        // before every test.
        if (dropbox == null) {
            dropbox = StubDropbox.start();
        }
        System.setProperty("dropbox.api.url", dropbox.url());
    }

    @After
    public void forgetDropboxSignIn() {
        // The sign-in result is a static field, so it is cleared after each test so it cannot leak
        // into the next one.
        AuthActivity.result = null;
    }

    @Test
    public void importsAPdfFromDropboxWithTheTokenItsSignInLeaves() throws Exception {
        StubUser user = host.signIn(CARD);
        // A fresh token gives this test its own account in the shared Dropbox server.
        String token = "token-" + System.nanoTime();
        dropbox.addAccount(token);
        dropbox.put(token, "/Bills/Notes.txt", "notes".getBytes(UTF_8));
        dropbox.put(token, "/Bills/Doctor.pdf", PDF);
        ImportDocumentActivity_ importer = openImport();

        // Without storage permission, the first tap only asks for it, so the grant is applied and
        // its result handed to the importer by hand.
        tapRow(importer, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(importer).getLastRequestedPermission();
        shadowOf(application()).grantPermissions(request.requestedPermissions);
        importer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With no token stored, tapping Dropbox asks to connect, and accepting starts
        // AuthActivity.
        click(awaitDialog("Connect your Dropbox account"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(started(importer).stream().anyMatch(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(AuthActivity.class.getName())));
        // What AuthActivity leaves once the user has signed in.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token).putExtra(AuthActivity.EXTRA_UID, "42");

        // The next tap reads the sign-in result, stores the token and starts the chooser.
        tapRow(importer, 0);
        assertEquals(token, preferences().dropboxOauth2Token().get());
        // A .txt pick is refused with a dialog; dismissing it allows a second pick, here the PDF.
        shadowOf(importer).receiveResult(chooser(importer), Activity.RESULT_OK, picked(token, "/Bills/Notes.txt"));
        click(awaitDialog("Only PDF files can be sent."), DialogInterface.BUTTON_POSITIVE);
        shadowOf(importer).receiveResult(chooser(importer), Activity.RESULT_OK, picked(token, "/Bills/Doctor.pdf"));
        nameAndSend("Doctor visit");
        click(awaitDialog(SENT), DialogInterface.BUTTON_POSITIVE);

        assertTrue(importer.isFinishing());
        // The default of true means the check also fails if the extra is missing.
        assertFalse(shadowOf(importer).getResultIntent().getBooleanExtra("scanNextDocument", true));
        StubDocument sent = onlyDocumentOf(user);
        assertEquals("Doctor visit", sent.getName());
        assertArrayEquals(PDF, sent.getPdf());
        // The local record is marked SENT and its content file holds the same bytes.
        PdfDocument stored = onlyStoredDocument();
        assertEquals(Document.Status.SENT, stored.getSentStatus());
        assertArrayEquals(PDF, FileUtils.readFileToByteArray(stored.getContentFile(application())));
    }

    @Test
    public void importsAPdfPickedInGoogleDrive() throws Exception {
        StubUser user = host.signIn(CARD);
        // The file the Drive picker offers by this relative path.
        FileUtils.writeByteArrayToFile(driveFile("Scans/Invoice.pdf"), PDF);
        ImportDocumentActivity_ importer = openImport();

        pickInDrive(importer, "Scans/Invoice.pdf");
        nameAndSend("Invoice March");
        awaitDialog(SENT);

        StubDocument sent = onlyDocumentOf(user);
        assertEquals("Invoice March", sent.getName());
        assertArrayEquals(PDF, sent.getPdf());
    }

    @Test
    public void anImportIsCopiedToGoogleDriveAndDropboxUnderTheFirstFreeName() throws Exception {
        StubUser user = host.signIn(CARD);
        // Bill.pdf already exists in both places, so a document named "Bill" is copied as
        // Bill(1).pdf and the older file stays.
        String token = storedDropboxToken();
        dropbox.put(token, "/Bill.pdf", "older".getBytes(UTF_8));
        FileUtils.writeByteArrayToFile(driveFile(driveFolder() + "/Bill.pdf"), "older".getBytes(UTF_8));
        FileUtils.writeByteArrayToFile(driveFile("Inbox/Scan 12.pdf"), PDF);
        enableCopies(true, true);
        ImportDocumentActivity_ importer = openImport();

        // The Dropbox chooser wasn't used: the Dropbox copy goes through a client made from the
        // stored token.
        pickInDrive(importer, "Inbox/Scan 12.pdf");
        nameAndSend("Bill");
        awaitDialog(SENT);

        assertArrayEquals(PDF, onlyDocumentOf(user).getPdf());
        assertEquals(Arrays.asList("Bill(1).pdf", "Bill.pdf"), dropbox.list(token, "/"));
        assertArrayEquals(PDF, dropbox.get(token, "/Bill(1).pdf"));
        assertArrayEquals(PDF, FileUtils.readFileToByteArray(driveFile(driveFolder() + "/Bill(1).pdf")));
    }

    @Test
    public void aScanIsCopiedToGoogleDriveAndDropboxOnSend() throws Exception {
        StubUser user = host.signIn(CARD);
        String token = storedDropboxToken();
        enableCopies(true, true);
        ReadyToSendScannedDocumentActivity_ ready = scanOnePage().get();

        ready.findViewById(R.id.sendButton).performClick();
        nameAndSend("Pharmacy");
        awaitDialog(SENT);

        assertEquals("Pharmacy", onlyDocumentOf(user).getName());
        byte[] pdf = FileUtils.readFileToByteArray(onlyStoredDocument().getContentFile(application()));
        assertEquals("%PDF-", new String(pdf, 0, 5, UTF_8));
        assertEquals(Collections.singletonList("Pharmacy.pdf"), dropbox.list(token, "/"));
        assertArrayEquals(pdf, dropbox.get(token, "/Pharmacy.pdf"));
        assertArrayEquals(pdf, FileUtils.readFileToByteArray(driveFile(driveFolder() + "/Pharmacy.pdf")));
    }

    @Test
    public void aScanWhoseGoogleDriveCopyFailsIsReportedSentButNotCopied() throws Exception {
        StubUser user = host.signIn(CARD);
        // Writing one byte at the Drive folder's path makes a file where the folder should be, so
        // the Drive copy cannot be written.
        FileUtils.writeByteArrayToFile(driveFile(driveFolder()), new byte[] {1});
        enableCopies(false, true);
        ReadyToSendScannedDocumentActivity_ ready = scanOnePage().get();

        ready.findViewById(R.id.sendButton).performClick();
        nameAndSend("Dentist");

        awaitDialog("The document has been sent, but not copied to Google Drive");
        assertEquals("Dentist", onlyDocumentOf(user).getName());
    }

    @Test
    public void aDropboxCopyRefusedByDropboxIsListedWhileTheDriveCopyAndTheSendSucceed() throws Exception {
        StubUser user = host.signIn(CARD);
        // This token has no account in the Dropbox server, so Dropbox refuses it while the send
        // still takes place.
        preferences().edit().dropboxOauth2Token().put("revoked-token").apply();
        enableCopies(true, true);
        ImportDocumentActivity_ importer = openImport();

        // The Drive picker wasn't used: the Drive copy goes through a client connected at send.
        pickInDropbox(importer, localFile("Lab.pdf", PDF));
        nameAndSend("Lab");

        // The dialog lists the Dropbox failure, while the server holds the PDF and the Drive copy
        // is written.
        AlertDialog result = awaitDialog("The files in Dropbox could not be listed.");
        assertTrue(texts(result).contains("The document could not be sent"));
        assertArrayEquals(PDF, onlyDocumentOf(user).getPdf());
        assertEquals(Document.Status.SENT, onlyStoredDocument().getSentStatus());
        assertArrayEquals(PDF, FileUtils.readFileToByteArray(driveFile(driveFolder() + "/Lab.pdf")));
    }

    @Test
    public void aFailedSendIsStoredAsFailedAndMakesNoCopies() throws Exception {
        StubUser user = host.signIn(CARD);
        String token = storedDropboxToken();
        dropbox.put(token, "/Receipt.pdf", PDF);
        enableCopies(true, false);
        // The server refuses the next document, so the send fails.
        host.server().failNextDocuments(1);
        ImportDocumentActivity_ importer = openImport();

        pickInDropbox(importer, picked(token, "/Receipt.pdf"));
        nameAndSend("Receipt copy");

        awaitDialog("The document could not be sent");
        assertTrue(host.server().documents().stream().noneMatch(d -> d.getUserId().equals(user.getId())));
        PdfDocument stored = onlyStoredDocument();
        assertEquals(Document.Status.FAILED, stored.getSentStatus());
        // A failed send keeps no sent date, and the Dropbox folder holds only the file that was
        // there before, so no copy was made.
        assertNull(stored.getSentDate());
        assertEquals(Collections.singletonList("Receipt.pdf"), dropbox.list(token, "/"));
    }

    @Test
    public void decliningToConnectDropboxTurnsItsCopiesOff() {
        host.signIn(CARD);
        enableCopies(true, false);
        ImportDocumentActivity_ importer = openImport();
        grantStorage();

        tapRow(importer, 0);
        // Declining the connection turns Dropbox copies off and starts no chooser.
        click(awaitDialog("Connect your Dropbox account"), DialogInterface.BUTTON_NEGATIVE);

        assertFalse(preferences().dropboxUploadEnabled().get());
        assertTrue(started(importer).stream().noneMatch(intent -> CHOOSER.equals(intent.getAction())));
    }

    @Test
    public void aCopyAbove16MiBGoesToDropboxInChunks() throws Exception {
        host.signIn(CARD);
        String token = storedDropboxToken();
        // 17 << 20 is 17 MiB (17,825,792 bytes), above 16 MiB (16,777,216). The fixed seed makes
        // the random content the same on every run.
        byte[] big = new byte[17 << 20];
        new Random(17).nextBytes(big);
        enableCopies(true, false);
        ImportDocumentActivity_ importer = openImport();

        pickInDropbox(importer, localFile("Big.pdf", big));
        nameAndSend("Scans 2023");

        awaitDialog(SENT);
        assertArrayEquals(big, dropbox.get(token, "/Scans 2023.pdf"));
    }

    @Test
    public void aFailedChunkedCopyIsReported() throws Exception {
        StubUser user = host.signIn(CARD);
        String token = storedDropboxToken();
        enableCopies(true, false);
        // The Dropbox server drops the next upload session, so the chunked copy fails after the
        // server has the document.
        dropbox.expireNextSessions(1);
        ImportDocumentActivity_ importer = openImport();

        pickInDropbox(importer, localFile("Huge.pdf", new byte[17 << 20]));
        nameAndSend("Huge");

        awaitDialog(application().getString(R.string.dropbox_error_uploading_file));
        assertEquals("Huge", onlyDocumentOf(user).getName());
        assertTrue(dropbox.list(token, "/").isEmpty());
    }

    @Test
    public void aChunkedCopyRefusedAtItsFinishIsReported() throws Exception {
        host.signIn(CARD);
        String token = storedDropboxToken();
        // Dropbox compares names without case, so the free name "X-ray.pdf" is refused at the finish.
        dropbox.put(token, "/x-ray.pdf", PDF);
        enableCopies(true, false);
        ImportDocumentActivity_ importer = openImport();

        pickInDropbox(importer, localFile("Scan.pdf", new byte[17 << 20]));
        nameAndSend("X-ray");

        awaitDialog(application().getString(R.string.dropbox_error_uploading_file));
        // The refused upload leaves only the file that was there before.
        assertEquals(Collections.singletonList("x-ray.pdf"), dropbox.list(token, "/"));
    }

    @Test
    public void leavingAnImportWhileItIsCopiedStillEndsInItsResult() throws Exception {
        host.signIn(CARD);
        String token = storedDropboxToken();
        enableCopies(true, false);
        ActivityController<ImportDocumentActivity_> importer = importScreen();

        pickInDropbox(importer.get(), localFile("Eyes.pdf", PDF));
        nameAndSend("Eyes");
        // The Dropbox stand-in answers nobody while it is held, so the copy is still running.
        synchronized (dropbox) {
            TestHost.await(() -> onlyStoredDocument().getSentStatus() == Document.Status.SENT);
            importer.pause().stop();
        }
        // Leaving the block lets the copy finish; the restarted screen must still show the result.
        restart(importer);

        awaitDialog(SENT);
        assertArrayEquals(PDF, dropbox.get(token, "/Eyes.pdf"));
    }

    @Test
    public void aDropboxSignInFromTheSendScreenIsResumedOnce() throws Exception {
        host.signIn(CARD);
        String token = "token-" + System.nanoTime();
        dropbox.addAccount(token);
        enableCopies(true, false);
        ActivityController<ReadyToSendScannedDocumentActivity_> ready = scanOnePage();

        ready.get().findViewById(R.id.sendButton).performClick();
        click(awaitDialog("Connect your Dropbox account"), DialogInterface.BUTTON_POSITIVE);
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token).putExtra(AuthActivity.EXTRA_UID, "42");
        // Restarting runs the screen's resume, which reads the sign-in result and continues to the
        // naming dialog.
        restart(ready.pause().stop());
        nameAndSend("Optician");
        awaitDialog(SENT);
        assertEquals(Collections.singletonList("Optician.pdf"), dropbox.list(token, "/"));

        // Back on the screen later: nothing asks for a name again.
        restart(ready.pause().stop());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aScanThatCannotBeConvertedShowsWhyAndFreesTheScreen() throws Exception {
        host.signIn(CARD);
        ReadyToSendScannedDocumentActivity_ ready = scanOnePage().get();
        ScannedDocument document = (ScannedDocument) ready.getIntent().getSerializableExtra("scannedDocument");
        // Deleting the page image makes the PDF conversion fail.
        assertTrue(new File(Uri.parse(document.getPageUriAt(application(), 0)).getPath()).delete());

        ready.findViewById(R.id.sendButton).performClick();
        nameAndSend("Torn");

        awaitDialog("could not be turned into a PDF");
        // After the failure, no progress dialog may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Shows the stopped screen again, once its requests' manager has let go. */
    private static void restart(ActivityController<? extends DKVActivity> screen) {
        // Polls until the stopped screen's spiceManager has stopped, so restart starts it again
        // rather than finding it still running.
        TestHost.await(() -> !screen.get().spiceManager.isStarted());
        screen.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static DKVPreferences_ preferences() {
        // A new wrapper on each call, reading the app's current stored preferences.
        return new DKVPreferences_(application());
    }

    /** A Dropbox account whose token the app holds from an earlier sign-in. */
    private static String storedDropboxToken() throws IOException {
        // Registers an account and stores its token, so the app connects without going through
        // AuthActivity.
        String token = "token-" + System.nanoTime();
        dropbox.addAccount(token);
        preferences().edit().dropboxOauth2Token().put(token).apply();
        return token;
    }

    private static File driveFile(String path) {
        // Where Drive files live: the app's files directory under "gdrive/".
        return new File(application().getFilesDir(), "gdrive/" + path);
    }

    private static String driveFolder() {
        return application().getString(R.string.google_drive_dkv_belgium_folder);
    }

    private static void grantStorage() {
        // Both storage permissions, granted up front so tapping a source goes straight to its
        // picker.
        shadowOf(application()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Turns the copies on in the cloud settings screen. */
    private static void enableCopies(boolean toDropbox, boolean toGoogleDrive) {
        // Each click toggles its switch, so a switch that is already on would be turned off.
        Activity settings = Robolectric.buildActivity(CloudSettingsActivity_.class).setup().get();
        if (toDropbox) {
            settings.findViewById(R.id.dropboxEnabledSwitch).performClick();
        }
        if (toGoogleDrive) {
            settings.findViewById(R.id.googleDriveEnabledSwitch).performClick();
        }
    }

    private SelectDocumentTransferTypeActivity_ openTransferChoice() {
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        // Submitting expenses lists the user's cards; tapping the first opens the choice between
        // importing and scanning.
        drawer.findViewById(R.id.buttonSubmitExpenses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView cards = drawer.findViewById(R.id.listView);
        cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
        return TestHost.next(drawer, SelectDocumentTransferTypeActivity_.class).get();
    }

    private ImportDocumentActivity_ openImport() {
        return importScreen().get();
    }

    private ActivityController<ImportDocumentActivity_> importScreen() {
        SelectDocumentTransferTypeActivity_ select = openTransferChoice();
        select.findViewById(R.id.importButton).performClick();
        // The controller is returned so callers can also stop and restart the import screen.
        return TestHost.next(select, ImportDocumentActivity_.class);
    }

    /** Starts a scan, adds a page to its document as the camera would, opens the send screen. */
    private ActivityController<ReadyToSendScannedDocumentActivity_> scanOnePage() throws IOException {
        SelectDocumentTransferTypeActivity_ select = openTransferChoice();
        select.findViewById(R.id.scanButton).performClick();
        // The scanner is never run: the document is taken from its intent and the page written by
        // hand.
        Intent scan = shadowOf(select).getNextStartedActivity();
        ScannedDocument document = (ScannedDocument) scan.getSerializableExtra("scannedDocument");
        document.setPageIds(Collections.singletonList("page1"));
        BufferedImage page = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        page.setRGB(10, 10, 0xff0000);
        // A 60 by 80 JPEG with one red pixel, written where the document expects page 0.
        assertTrue(ImageIO.write(page, "jpg", new File(Uri.parse(document.getPageUriAt(application(), 0)).getPath())));
        // The send screen is built directly from an intent carrying the card and the one-page
        // document.
        return Robolectric.buildActivity(ReadyToSendScannedDocumentActivity_.class,
                ReadyToSendScannedDocumentActivity_.intent(application()).mediCard(select.mediCard)
                        .scannedDocument(document).get()).setup();
    }

    private static void tapRow(ImportDocumentActivity_ importer, int row) {
        ListView rows = importer.findViewById(R.id.listView);
        // Row 0 is Dropbox and row 1 Google Drive, as pickInDropbox and pickInDrive use them.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities started since the last look (the PIN screen among them, at times). */
    private static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // Each call removes an intent from Robolectric's queue, so a second call sees only
        // activities started after the first.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
                intent = shadowOf(activity).getNextStartedActivity()) {
            intents.add(intent);
        }
        return intents;
    }

    /** The Dropbox chooser the importer launched. */
    private static Intent chooser(Activity importer) {
        // Requests before the chooser are consumed and skipped; the test fails if none has the
        // chooser action.
        for (ShadowActivity.IntentForResult started = shadowOf(importer).getNextStartedActivityForResult();
                started != null; started = shadowOf(importer).getNextStartedActivityForResult()) {
            if (CHOOSER.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        throw new AssertionError("the Dropbox chooser was not launched");
    }

    /** Taps Dropbox (the app holds a token) and picks a file in its chooser. */
    private static void pickInDropbox(ImportDocumentActivity_ importer, Intent picked) {
        // Storage is granted first, so the tap needs no permission round and goes straight to the
        // chooser.
        grantStorage();
        tapRow(importer, 0);
        shadowOf(importer).receiveResult(chooser(importer), Activity.RESULT_OK, picked);
    }

    private static Intent localFile(String name, byte[] content) throws IOException {
        File file = new File(application().getCacheDir(), name);
        FileUtils.writeByteArrayToFile(file, content);
        // The result carries a file URI and a name, but no size.
        return new Intent().setData(Uri.fromFile(file)).putExtra("name", name);
    }

    /** What the Dropbox chooser returns for a file: its direct link, name and size. */
    private static Intent picked(String token, String path) throws IOException {
        // The name is the part after the last slash ("/Bills/Doctor.pdf" gives "Doctor.pdf") and
        // the size is the stored file's length.
        return new Intent().setData(Uri.parse(dropbox.directLink(token, path)))
                .putExtra("name", path.substring(path.lastIndexOf('/') + 1))
                .putExtra("size", (long) dropbox.get(token, path).length);
    }

    /** Taps Google Drive and picks the file in its picker. */
    private static void pickInDrive(ImportDocumentActivity_ importer, String path) {
        grantStorage();
        tapRow(importer, 1);
        // The picker is started through an IntentSender after a connection, so its request is
        // polled for.
        TestHost.await(() -> shadowOf(importer).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(importer).getLastIntentSenderRequest();
        PendingIntent sender = ((RoboIntentSender) request.intentSender).getPendingIntent();
        // The picker activity is built from the intent saved in the PendingIntent behind the
        // sender.
        Activity picker = Robolectric.buildActivity(OpenFileActivityBuilder.PickerActivity.class,
                shadowOf(sender).getSavedIntent()).setup().get();
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (files.getAdapter().getItem(i).equals(path)) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
            }
        }
        // The picker finishes only when a row matched the path, so an unknown path fails here.
        assertTrue(picker.isFinishing());
        // The picker's result goes back under the request's code, as the system would deliver it.
        shadowOf(importer).callOnActivityResult(request.requestCode, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    private static void nameAndSend(String name) {
        AlertDialog dialog = awaitDialog("Name of the document");
        // The name is typed into the first EditText in the dialog's view tree.
        views(dialog.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText)
                .map(v -> (EditText) v).findFirst().get().setText(name);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static AlertDialog awaitDialog(String text) {
        // The dialog must be the latest one, still showing and with a visible text containing the
        // given part.
        TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && texts((AlertDialog) ShadowDialog.getLatestDialog()).stream().anyMatch(t -> t.contains(text)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(AlertDialog dialog) {
        // Only texts that are shown count, so hidden views in the dialog cannot make a match.
        return views(dialog.getWindow().getDecorView()).stream().filter(v -> v instanceof TextView && v.isShown())
                .map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
    }

    private static List<View> views(View view) {
        // The view first, then its descendants depth-first.
        List<View> all = new ArrayList<>(Collections.singletonList(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }

    private StubDocument onlyDocumentOf(StubUser user) {
        // The server is shared across tests, so only this user's documents are counted, and there
        // must be exactly one.
        List<StubDocument> documents = host.server().documents().stream()
                .filter(d -> d.getUserId().equals(user.getId())).collect(Collectors.toList());
        assertEquals(1, documents.size());
        return documents.get(0);
    }

    private static PdfDocument onlyStoredDocument() {
        // The stored documents are listed for the signed-in user's first card, the one
        // openTransferChoice picks; there must be exactly one.
        MediCard card = UserManager_.getInstance_(application()).get().getMedicards().get(0);
        List<Document> documents = Document.listForCard(application(), card);
        assertEquals(1, documents.size());
        return (PdfDocument) documents.get(0);
    }
}
