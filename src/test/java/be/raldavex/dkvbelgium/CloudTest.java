package be.raldavex.dkvbelgium;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private static final String CARD = "07391234567801";
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\n".getBytes(UTF_8);
    private static final String SENT = "The document has been sent";
    private static StubDropbox dropbox;

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void startDropbox() throws IOException {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        if (dropbox == null) {
            dropbox = StubDropbox.start();
            System.setProperty("dropbox.api.url", dropbox.url());
        }
    }

    @After
    public void forgetDropboxSignIn() {
        AuthActivity.result = null;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void importsAPdfFromDropboxWithTheTokenItsSignInLeaves() throws Exception {
        StubUser user = host.signIn(CARD);
        String token = dropboxAccount();
        dropbox.put(token, "/Bills/Notes.txt", "notes".getBytes(UTF_8));
        dropbox.put(token, "/Bills/Doctor.pdf", PDF);
        ImportDocumentActivity_ importer = openImport();

        tapRow(importer, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(importer).getLastRequestedPermission();
        shadowOf(application()).grantPermissions(request.requestedPermissions);
        importer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        click(awaitDialog("Connect your Dropbox account"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(AuthActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
        // What AuthActivity leaves once the user has signed in.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token).putExtra(AuthActivity.EXTRA_UID, "42");

        tapRow(importer, 0);
        assertEquals(token, preferences().dropboxOauth2Token().get());
        shadowOf(importer).receiveResult(chooser(importer), Activity.RESULT_OK, picked(token, "/Bills/Notes.txt"));
        click(awaitDialog("Only PDF files can be sent."), DialogInterface.BUTTON_POSITIVE);
        shadowOf(importer).receiveResult(chooser(importer), Activity.RESULT_OK, picked(token, "/Bills/Doctor.pdf"));
        nameAndSend("Doctor visit");
        click(awaitDialog(SENT), DialogInterface.BUTTON_POSITIVE);

        assertTrue(importer.isFinishing());
        assertFalse(shadowOf(importer).getResultIntent().getBooleanExtra("scanNextDocument", true));
        StubDocument sent = onlyDocumentOf(user);
        assertEquals("Doctor visit", sent.getName());
        assertArrayEquals(PDF, sent.getPdf());
        PdfDocument stored = onlyStoredDocument();
        assertEquals(Document.Status.SENT, stored.getSentStatus());
        assertArrayEquals(PDF, FileUtils.readFileToByteArray(stored.getContentFile(application())));
    }

    @Test
    public void importsAPdfPickedInGoogleDrive() throws Exception {
        StubUser user = host.signIn(CARD);
        FileUtils.writeByteArrayToFile(driveFile("Scans/Invoice.pdf"), PDF);
        ImportDocumentActivity_ importer = openImport();

        pickInDrive(importer, "Scans/Invoice.pdf");
        nameAndSend("Invoice March");
        awaitDialog(SENT);

        StubDocument sent = onlyDocumentOf(user);
        assertEquals("Invoice March", sent.getName());
        assertArrayEquals(PDF, sent.getPdf());
        assertEquals(Document.Status.SENT, onlyStoredDocument().getSentStatus());
    }

    @Test
    public void anImportIsCopiedToGoogleDriveAndDropboxUnderTheFirstFreeName() throws Exception {
        StubUser user = host.signIn(CARD);
        String token = dropboxAccount();
        preferences().edit().dropboxOauth2Token().put(token).apply();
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
        String token = dropboxAccount();
        preferences().edit().dropboxOauth2Token().put(token).apply();
        enableCopies(true, true);
        ReadyToSendScannedDocumentActivity_ ready = scanOnePage();

        ready.findViewById(R.id.sendButton).performClick();
        nameAndSend("Pharmacy");
        awaitDialog(SENT);

        byte[] pdf = onlyDocumentOf(user).getPdf();
        assertTrue(new String(pdf, 0, 5, UTF_8).equals("%PDF-"));
        assertEquals(Collections.singletonList("Pharmacy.pdf"), dropbox.list(token, "/"));
        assertArrayEquals(pdf, dropbox.get(token, "/Pharmacy.pdf"));
        assertTrue(driveFile(driveFolder()).isDirectory());
        assertArrayEquals(pdf, FileUtils.readFileToByteArray(driveFile(driveFolder() + "/Pharmacy.pdf")));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void aScanWhoseGoogleDriveCopyFailsIsReportedSentButNotCopied() throws Exception {
        StubUser user = host.signIn(CARD);
        // A file holds the name of the documents folder.
        FileUtils.writeByteArrayToFile(driveFile(driveFolder()), new byte[] {1});
        enableCopies(false, true);
        ReadyToSendScannedDocumentActivity_ ready = scanOnePage();

        ready.findViewById(R.id.sendButton).performClick();
        nameAndSend("Dentist");

        awaitDialog("The document has been sent, but not copied to Google Drive");
        assertEquals("Dentist", onlyDocumentOf(user).getName());
    }

    @Test
    public void aDropboxCopyRefusedByDropboxIsListedWhileTheDriveCopyAndTheSendSucceed() throws Exception {
        StubUser user = host.signIn(CARD);
        preferences().edit().dropboxOauth2Token().put("revoked-token").apply();
        enableCopies(true, true);
        File local = new File(application().getCacheDir(), "Lab.pdf");
        FileUtils.writeByteArrayToFile(local, PDF);
        ImportDocumentActivity_ importer = openImport();
        grantStorage();

        // The Drive picker wasn't used: the Drive copy goes through a client connected at send.
        tapRow(importer, 0);
        shadowOf(importer).receiveResult(chooser(importer), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(local)).putExtra("name", "Lab.pdf"));
        nameAndSend("Lab");

        AlertDialog result = awaitDialog("The files in Dropbox could not be listed.");
        assertTrue(texts(result).contains("The document could not be sent"));
        assertArrayEquals(PDF, onlyDocumentOf(user).getPdf());
        assertEquals(Document.Status.SENT, onlyStoredDocument().getSentStatus());
        assertArrayEquals(PDF, FileUtils.readFileToByteArray(driveFile(driveFolder() + "/Lab.pdf")));
    }

    @Test
    public void aFailedSendIsStoredAsFailedAndMakesNoCopies() throws Exception {
        StubUser user = host.signIn(CARD);
        String token = dropboxAccount();
        preferences().edit().dropboxOauth2Token().put(token).apply();
        dropbox.put(token, "/Receipt.pdf", PDF);
        enableCopies(true, false);
        host.server().failNextDocuments(1);
        ImportDocumentActivity_ importer = openImport();
        grantStorage();

        tapRow(importer, 0);
        shadowOf(importer).receiveResult(chooser(importer), Activity.RESULT_OK, picked(token, "/Receipt.pdf"));
        nameAndSend("Receipt copy");

        awaitDialog("The document could not be sent");
        assertTrue(host.server().documents().stream().noneMatch(d -> d.getUserId().equals(user.getId())));
        PdfDocument stored = onlyStoredDocument();
        assertEquals(Document.Status.FAILED, stored.getSentStatus());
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
        click(awaitDialog("Connect your Dropbox account"), DialogInterface.BUTTON_NEGATIVE);

        assertFalse(preferences().dropboxUploadEnabled().get());
        assertNull(shadowOf(importer).getNextStartedActivityForResult());
    }

    @Test
    public void aCopyAbove16MiBGoesToDropboxInChunks() throws Exception {
        host.signIn(CARD);
        String token = dropboxAccount();
        preferences().edit().dropboxOauth2Token().put(token).apply();
        byte[] big = new byte[17 << 20];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 31 + (i >> 20));
        }
        System.arraycopy(PDF, 0, big, 0, PDF.length);
        File local = new File(application().getCacheDir(), "Big.pdf");
        FileUtils.writeByteArrayToFile(local, big);
        enableCopies(true, false);
        ImportDocumentActivity_ importer = openImport();
        grantStorage();

        tapRow(importer, 0);
        shadowOf(importer).receiveResult(chooser(importer), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(local)).putExtra("name", "Big.pdf"));
        nameAndSend("Scans 2023");

        awaitDialog(SENT);
        assertArrayEquals(big, dropbox.get(token, "/Scans 2023.pdf"));
    }

    // ------------------------------------------------------------------ helpers

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static DKVPreferences_ preferences() {
        return new DKVPreferences_(application());
    }

    private static String dropboxAccount() throws IOException {
        String token = "token-" + System.nanoTime();
        dropbox.addAccount(token);
        return token;
    }

    private static File driveFile(String path) {
        return new File(application().getFilesDir(), "gdrive/" + path);
    }

    private static String driveFolder() {
        return application().getString(R.string.google_drive_dkv_belgium_folder);
    }

    private static void grantStorage() {
        shadowOf(application()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Turns the copies on in the cloud settings screen. */
    private static void enableCopies(boolean toDropbox, boolean toGoogleDrive) {
        Activity settings = Robolectric.buildActivity(CloudSettingsActivity_.class).setup().get();
        assertTrue(settings.findViewById(R.id.dropboxEnabledSwitch).isEnabled());
        if (toDropbox) {
            settings.findViewById(R.id.dropboxEnabledSwitch).performClick();
        }
        if (toGoogleDrive) {
            settings.findViewById(R.id.googleDriveEnabledSwitch).performClick();
        }
        assertEquals(toDropbox, preferences().dropboxUploadEnabled().get());
        assertEquals(toGoogleDrive, preferences().googleDriveUploadEnabled().get());
    }

    private SelectDocumentTransferTypeActivity_ openTransferChoice() {
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        drawer.findViewById(R.id.buttonSubmitExpenses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView cards = drawer.findViewById(R.id.listView);
        cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
        return TestHost.next(drawer, SelectDocumentTransferTypeActivity_.class).get();
    }

    private ImportDocumentActivity_ openImport() {
        SelectDocumentTransferTypeActivity_ select = openTransferChoice();
        select.findViewById(R.id.importButton).performClick();
        return TestHost.next(select, ImportDocumentActivity_.class).get();
    }

    /**
     * Starts a scan from the transfer choice, puts one page in its document (as the camera would)
     * and opens the send screen as the pages screen does.
     */
    private ReadyToSendScannedDocumentActivity_ scanOnePage() throws IOException {
        SelectDocumentTransferTypeActivity_ select = openTransferChoice();
        select.findViewById(R.id.scanButton).performClick();
        Intent scan = shadowOf(select).getNextStartedActivity();
        ScannedDocument document = (ScannedDocument) scan.getSerializableExtra("scannedDocument");
        document.setPageIds(Collections.singletonList("page1"));
        BufferedImage page = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        page.setRGB(10, 10, 0xff0000);
        assertTrue(ImageIO.write(page, "jpg", new File(Uri.parse(document.getPageUriAt(application(), 0)).getPath())));
        return Robolectric.buildActivity(ReadyToSendScannedDocumentActivity_.class,
                ReadyToSendScannedDocumentActivity_.intent(application()).mediCard(select.mediCard)
                        .scannedDocument(document).get()).setup().get();
    }

    private static void tapRow(ImportDocumentActivity_ importer, int row) {
        ListView rows = importer.findViewById(R.id.listView);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Dropbox chooser the importer launched. */
    private static Intent chooser(Activity importer) {
        ShadowActivity.IntentForResult started = shadowOf(importer).getNextStartedActivityForResult();
        assertEquals("com.dropbox.android.intent.action.GET_CONTENT", started.intent.getAction());
        return started.intent;
    }

    /** What the Dropbox chooser returns for a file: its direct link, name and size. */
    private static Intent picked(String token, String path) throws IOException {
        return new Intent().setData(Uri.parse(dropbox.directLink(token, path)))
                .putExtra("name", path.substring(path.lastIndexOf('/') + 1))
                .putExtra("size", (long) dropbox.get(token, path).length);
    }

    /** Taps Google Drive and picks the file in its picker. */
    private static void pickInDrive(ImportDocumentActivity_ importer, String path) {
        grantStorage();
        tapRow(importer, 1);
        await(() -> shadowOf(importer).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(importer).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(OpenFileActivityBuilder.PickerActivity.class, request).setup().get();
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (files.getAdapter().getItem(i).equals(path)) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
            }
        }
        assertTrue(picker.isFinishing());
        shadowOf(importer).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void nameAndSend(String name) {
        AlertDialog dialog = awaitDialog("Name of the document");
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        assertNotNull(field);
        field.setText(name);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static AlertDialog awaitDialog(String text) {
        try {
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing()
                    && texts((AlertDialog) ShadowDialog.getLatestDialog()).stream().anyMatch(t -> t.contains(text)));
        } catch (AssertionError e) {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            System.out.println("DEBUG latest dialog " + d + " showing=" + (d != null && d.isShowing()) + " texts=" + (d == null ? null : views(d.getWindow().getDecorView()).stream().filter(v -> v instanceof TextView).map(v -> ((TextView) v).getText() + "/" + v.isShown()).collect(Collectors.toList())));
            throw e;
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** TestHost.await with more time: the cloud copies add several exchanges to a send. */
    private static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(AlertDialog dialog) {
        return views(dialog.getWindow().getDecorView()).stream().filter(v -> v instanceof TextView && v.isShown())
                .map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
    }

    private static <T extends View> T find(View root, Class<T> type) {
        return views(root).stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    private static List<View> views(View view) {
        List<View> all = new java.util.ArrayList<>(Collections.singletonList(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }

    private StubDocument onlyDocumentOf(StubUser user) {
        List<StubDocument> documents = host.server().documents().stream()
                .filter(d -> d.getUserId().equals(user.getId())).collect(Collectors.toList());
        assertEquals(1, documents.size());
        return documents.get(0);
    }

    private static PdfDocument onlyStoredDocument() {
        MediCard card = UserManager_.getInstance_(application()).get().getMedicards().get(0);
        List<Document> documents = Document.listForCard(application(), card);
        assertEquals(1, documents.size());
        return (PdfDocument) documents.get(0);
    }
}
