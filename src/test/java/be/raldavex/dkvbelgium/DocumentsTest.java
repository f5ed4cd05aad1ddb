/*
 * Drives the app's document screens end to end under Robolectric: sending scanned pages as one
 * PDF, listing, viewing, sharing, deleting and retrying stored documents, and closing an open row
 * by scrolling. The host rule signs a user in and gives access to a stub server, whose documents
 * the tests read back and whose next sends they can make fail. A shadow camera hands every picture
 * request the same blue JPEG, which setUp builds before each test. Each screen is reached by
 * clicking through the previous one and taking its next started intent, or built directly with the
 * intent extras it expects. The private helpers at the end do the clicking, dialog answering,
 * result passing and touch dragging that the tests share.
 */
package be.raldavex.dkvbelgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import be.raldavex.dkvbelgium.stubserver.StubDocument;
import be.raldavex.dkvbelgium.stubserver.StubUser;
import be.raldavex.dkvbelgium.workflow.document.ImportDocumentActivity_;
import be.raldavex.dkvbelgium.workflow.document.ReadyToSendScannedDocumentActivity_;
import be.raldavex.dkvbelgium.workflow.document.ScanDocumentActivity_;
import be.raldavex.dkvbelgium.workflow.document.ScannedDocumentActivity_;
import be.raldavex.dkvbelgium.workflow.document.VerifyScannedDocumentPageActivity_;

import com.github.barteksc.pdfviewer.PDFView;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DocumentsTest.ShadowScanningCamera.class)
public class DocumentsTest {

    /**
     * Card code every test signs in with; it is also a folder name in the path checked by
     * stored().
     */
    private static final String CARD = "07391234567801";
    /**
     * Seed for the ids of documents placed on the device by storedScan and storedPdf, raised by
     * one per document so ids within a run differ.
     */
    private static long nextId = System.currentTimeMillis();

    /**
     * Signs users in, launches activities and exposes the stub server that the tests read and make
     * fail.
     */
    @Rule
    public final TestHost host = new TestHost();

    /** The device's back camera: Robolectric's own hands over no picture bytes. */
    @Implements(Camera.class)
    public static class ShadowScanningCamera extends ShadowCamera {
        /**
         * Filled by setUp before each test and handed out unchanged on every takePicture call, so
         * all captured pages are the same image.
         */
        static byte[] picture;

        /**
         * The real Camera this shadow stands behind, passed back to the callback as the source of
         * the picture.
         */
        @RealObject
        private Camera camera;

        /**
         * Only the JPEG callback is called, synchronously on the caller's thread; the shutter and
         * raw callbacks are ignored.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    @Before
    public void setUp() {
        // Registers camera 0 as back-facing, so camera lookups in the scan screen find one back
        // camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // A 120 by 160 blue page compressed to JPEG at quality 90 becomes the bytes of every
        // picture taken in the test.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        page(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        ShadowScanningCamera.picture = out.toByteArray();
    }

    @Test
    public void submitExpensesListsTheCardsAndOpensTheTransferChoiceForTheTappedOne() {
        host.signIn(CARD);
        // Title and card show the transfer choice was opened for the signed-in user's only card.
        SelectDocumentTransferTypeActivity_ select = openTransferChoice();
        assertEquals(CARD, select.mediCard.getCode());
        assertEquals("Submit expenses for Jan", select.getSupportActionBar().getTitle());
    }

    @Test
    public void transferChoiceStartsAScanWithANewDocumentOrAnImport() {
        host.signIn(CARD);
        SelectDocumentTransferTypeActivity_ select = openTransferChoice();

        select.findViewById(R.id.scanButton).performClick();
        // started() consumes the next started intent, so the scan intent must be checked before
        // the import click adds another.
        Intent scan = started(select, ScanDocumentActivity_.class);
        assertEquals(CARD, cardOf(scan));
        ScannedDocument document = (ScannedDocument) scan.getSerializableExtra("scannedDocument");
        assertEquals(CARD, document.getMediCardCode());
        assertEquals("Medical expenses", document.getType());
        // A fresh document of type "Medical expenses" for this card with no pages yet.
        assertTrue(document.getPageIds().isEmpty());

        select.findViewById(R.id.importButton).performClick();
        assertEquals(CARD, cardOf(started(select, ImportDocumentActivity_.class)));
    }

    @Test
    public void scannedPagesAreSentToTheServerAsOnePdf() throws Exception {
        StubUser user = host.signIn(CARD);
        SelectDocumentTransferTypeActivity_ select = openTransferChoice();
        select.findViewById(R.id.scanButton).performClick();
        ScanDocumentActivity_ scan = TestHost.next(select, ScanDocumentActivity_.class).get();

        // The camera waits for its permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // Granting in the shadow application makes later permission checks pass; the result is
        // then delivered to the activity by hand.
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(scan, PackageManager.PERMISSION_GRANTED);

        capture(scan);
        // After a capture the right action button reads Validate, which leads to the page check.
        assertEquals("Validate", ((TextView) scan.findViewById(R.id.rightActionButton)).getText().toString());
        ScannedDocumentActivity_ pages = validateAndKeep(scan);
        // The pages screen receives the document through its intent, holding the page just kept.
        assertEquals(1, scannedDocument(pages).getPageIds().size());
        assertTrue(pages.findViewById(R.id.sendButton).isEnabled());

        // Another page, through the add tile of the pages screen.
        settle();
        pages.findViewById(R.id.addDocumentView).performClick();
        ScanDocumentActivity_ nextScan = TestHost.next(pages, ScanDocumentActivity_.class).get();
        capture(nextScan);
        pages = validateAndKeep(nextScan);
        assertEquals(2, scannedDocument(pages).getPageIds().size());
        // Three adapter items for two pages, so the grid holds one item more than the pages.
        assertEquals(3, ((RecyclerView) pages.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        pages.findViewById(R.id.sendButton).performClick();
        ReadyToSendScannedDocumentActivity_ ready = TestHost.next(pages, ReadyToSendScannedDocumentActivity_.class).get();
        ready.findViewById(R.id.sendButton).performClick();
        // The send asks for a name in a prompt; the name given here is the one the server must
        // record.
        name("Pharmacy May");
        Dialog sent = awaitDialog("The document has been sent");

        // The server's documents for this user, in server order; the first is the one just sent.
        StubDocument received = documentsOf(user).get(0);
        assertEquals("Pharmacy May", received.getName());
        assertEquals(CARD, received.getMedicardCode());
        assertEquals("Medical expenses", received.getType());
        // Two pages, one per captured picture, and the first page's resources hold an XObject, so
        // the image was embedded rather than left blank.
        PdfReader pdf = new PdfReader(received.getPdf());
        assertEquals(2, pdf.getNumberOfPages());
        assertNotNull(pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
        // After sending, the device keeps the document as a PDF marked SENT rather than as the
        // scan.
        Document stored = Document.listForCard(application(), card()).get(0);
        assertTrue(stored instanceof PdfDocument);
        assertEquals(Document.Status.SENT, stored.getSentStatus());

        confirm(sent);
        // Confirming the sent dialog returns to the drawer with FLAG_ACTIVITY_CLEAR_TOP and
        // finishes the send screen.
        assertTrue((started(ready, DrawerActivity_.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ready.isFinishing());
    }

    @Test
    public void myDocumentsListsTheCardsDocumentsAndDeletesOneBySwipe() throws Exception {
        host.signIn(CARD);
        // Three stored PDFs with sent dates of 2,000,000 ms, none and 1,000,000 ms, given in an
        // order different from the one expected on screen.
        storedPdf("Dentist", Document.Status.SENT, new Date(2000000));
        storedPdf("Glasses", Document.Status.FAILED, null);
        Document pharmacy = storedPdf("Pharmacy", Document.Status.QUEUED, new Date(1000000));
        SentDocumentsActivity_ sentDocuments = openMyDocuments();

        ListView list = sentDocuments.listView;
        // The rows come out as Dentist (newest sent date), then Pharmacy, then Glasses with no
        // date; only the sent row hides its retry button.
        assertEquals(3, list.getChildCount());
        assertRow(row(list, 0), "Dentist", "Sent", View.GONE);
        assertRow(row(list, 1), "Pharmacy", "Waiting", View.VISIBLE);
        assertRow(row(list, 2), "Glasses", "Failed", View.VISIBLE);

        // Opens the middle row by a swipe so its trash button shows, then deletes Pharmacy through
        // it.
        swipeOpen(list, 1);
        row(list, 1).findViewById(R.id.trashButton).performClick();
        assertFalse(stored(pharmacy));
        assertEquals("The document has been deleted.", ShadowToast.getTextOfLatestToast());
        // Lets the list lay out again after the deletion before counting children.
        settle();
        assertEquals(2, list.getChildCount());
        assertRow(row(list, 1), "Glasses", "Failed", View.VISIBLE);

        // The scan-and-send button opens the transfer choice for the same card and closes the
        // list.
        sentDocuments.findViewById(R.id.scanAndSendButton).performClick();
        assertEquals(CARD, cardOf(started(sentDocuments, SelectDocumentTransferTypeActivity_.class)));
        assertTrue(sentDocuments.isFinishing());
    }

    @Test
    public void storedScanOpensAsPdfAndIsSharedAndDeletedFromTheViewer() throws Exception {
        host.signIn(CARD);
        // A stored scan of two green pages, not a PDF, so the viewer must build a PDF from the
        // pages.
        ScannedDocument scan = storedScan("Hospital", 2);
        SentDocumentsActivity_ sentDocuments = openMyDocuments();

        row(sentDocuments.listView, 0).findViewById(R.id.itemClickTarget).performClick();
        PdfViewActivity_ viewer = TestHost.next(sentDocuments, PdfViewActivity_.class).get();
        assertEquals("Hospital", viewer.getSupportActionBar().getTitle());
        // The viewer's page count equals the scan's two pages.
        assertEquals(2, ((PDFView) viewer.findViewById(R.id.pdfView)).getPageCount());

        shadowOf(viewer).clickMenuItem(R.id.menuItemShare);
        // Share starts a chooser wrapping an ACTION_SEND of type application/pdf whose stream
        // extra is a content URI.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Registers DocumentFileProvider with Robolectric under the URI's authority, using the
        // provider info from the manifest, so the content resolver can open the shared stream.
        Robolectric.buildContentProvider(DocumentFileProvider.class).create(application().getPackageManager()
                .resolveContentProvider(stream.getAuthority(), PackageManager.GET_META_DATA));
        try (InputStream in = application().getContentResolver().openInputStream(stream)) {
            // The shared bytes are a PDF of the scan's two pages.
            assertEquals(2, new PdfReader(IOUtils.toByteArray(in)).getNumberOfPages());
        }

        shadowOf(viewer).clickMenuItem(R.id.menuItemDelete);
        // Deleting from the viewer needs a confirmation, then removes the stored document, closes
        // the viewer and shows a toast.
        confirm(awaitDialog("Delete this document?"));
        assertFalse(stored(scan));
        assertTrue(viewer.isFinishing());
        assertEquals("The document has been deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDocumentIsSentAgainByRetry() throws Exception {
        StubUser user = host.signIn(CARD);
        storedScan("Physiotherapy", 1);
        SentDocumentsActivity_ sentDocuments = openMyDocuments();

        // The next send to the stub server fails, so the first retry must end in the unavailable
        // dialog.
        host.server().failNextDocuments(1);
        row(sentDocuments.listView, 0).findViewById(R.id.retryButton).performClick();
        awaitDialog("The service is unavailable.").dismiss();
        assertTrue(documentsOf(user).isEmpty());
        // The scan became a PDF, stored as failed, and the list holds the failed PDF.
        Document failed = Document.listForCard(application(), card()).get(0);
        assertTrue(failed instanceof PdfDocument);
        assertEquals(Document.Status.FAILED, failed.getSentStatus());
        assertEquals(Document.Status.FAILED, ((Document) sentDocuments.listView.getItemAtPosition(0)).getSentStatus());

        // The second retry goes through, sending the one-page PDF under the scan's name and
        // marking it SENT.
        row(sentDocuments.listView, 0).findViewById(R.id.retryButton).performClick();
        Dialog sent = awaitDialog("The document has been sent");
        StubDocument received = documentsOf(user).get(0);
        assertEquals("Physiotherapy", received.getName());
        assertEquals(1, new PdfReader(received.getPdf()).getNumberOfPages());
        assertEquals(Document.Status.SENT, Document.listForCard(application(), card()).get(0).getSentStatus());
        confirm(sent);
        assertTrue(sentDocuments.isFinishing());
        // getBooleanExtra defaults to true here, so this passes only if the result carries
        // scanNextDocument set to false.
        assertFalse(shadowOf(sentDocuments).getResultIntent().getBooleanExtra("scanNextDocument", true));
    }

    @Test
    public void retakeDropsThePictureAndADeletedPageLeavesTheScanEmpty() {
        host.signIn(CARD);
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        ScannedDocument document = new ScannedDocument(CARD, "Medical expenses");
        // The scan screen is built directly with a document it can add pages to; the permission is
        // already granted.
        ScanDocumentActivity_ scan = scanScreen(document);

        capture(scan);
        // The left action after a capture is retake: the scanner shows again and the actions hide.
        scan.findViewById(R.id.leftActionButton).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scannerView).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.actionButtonContainer).getVisibility());

        capture(scan);
        // Validating writes the page to a file of the document, before the check screen opens.
        scan.findViewById(R.id.rightActionButton).performClick();
        File page = document.getPageFiles(application()).get(0);
        assertTrue(page.exists());
        VerifyScannedDocumentPageActivity_ verify = TestHost.next(scan, VerifyScannedDocumentPageActivity_.class).get();
        // Deleting in the check screen removes the page file once the scan screen gets the result.
        verify.findViewById(R.id.deleteButton).performClick();
        returnResult(scan, verify);
        assertFalse(page.exists());
        assertTrue(((ScannedDocument) shadowOf(verify).getResultIntent().getSerializableExtra("scannedDocument")).getPageIds().isEmpty());
        // Drains every intent the scan screen started; none may open the pages screen, since the
        // document is empty again.
        for (Intent next = shadowOf(scan).getNextStartedActivity(); next != null; next = shadowOf(scan).getNextStartedActivity()) {
            assertNotEquals(ScannedDocumentActivity_.class.getName(), next.getComponent().getClassName());
        }
        // With no page kept the scan screen offers the scan button again.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scanButton).getVisibility());
    }

    @Test
    public void refusedCameraPermissionClosesTheScanner() {
        host.signIn(CARD);
        ScanDocumentActivity_ scan = scanScreen(new ScannedDocument(CARD, "Medical expenses"));
        // A refusal shows a dialog; confirming it closes the scan screen.
        answerPermission(scan, PackageManager.PERMISSION_DENIED);
        confirm(ShadowDialog.getLatestDialog());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void failedSendOfAScanIsStoredAsFailedAndKeptForRetry() throws Exception {
        StubUser user = host.signIn(CARD);
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        ScanDocumentActivity_ scan = scanScreen(new ScannedDocument(CARD, "Medical expenses"));
        capture(scan);
        ScannedDocumentActivity_ pages = validateAndKeep(scan);
        pages.findViewById(R.id.sendButton).performClick();
        ReadyToSendScannedDocumentActivity_ ready = TestHost.next(pages, ReadyToSendScannedDocumentActivity_.class).get();

        host.server().failNextDocuments(1);
        // This send starts from sendDocumentView, a different view from the send button used in
        // the other send test.
        ready.findViewById(R.id.sendDocumentView).performClick();
        name("Lab");
        confirm(awaitDialog("The service is unavailable."));
        assertTrue(documentsOf(user).isEmpty());
        // The failed send is stored under the given name as FAILED with no sent date, and the send
        // screen stays open.
        Document stored = Document.listForCard(application(), card()).get(0);
        assertEquals("Lab", stored.getName());
        assertEquals(Document.Status.FAILED, stored.getSentStatus());
        assertEquals(null, stored.getSentDate());
        assertFalse(ready.isFinishing());

        // Leaving the scan keeps it in My documents, where the retry sends it.
        ready.onBackPressed();
        discard(scan, pages);
        assertTrue(stored(stored));
        SentDocumentsActivity_ sentDocuments = openMyDocuments();
        // The failed document appears in My documents with its retry button, and the retry reaches
        // the server.
        assertRow(row(sentDocuments.listView, 0), "Lab", "Failed", View.VISIBLE);
        row(sentDocuments.listView, 0).findViewById(R.id.retryButton).performClick();
        awaitDialog("The document has been sent");
        assertEquals("Lab", documentsOf(user).get(0).getName());
    }

    @Test
    public void discardingAScanNeverSentRemovesItsPages() {
        host.signIn(CARD);
        ScannedDocument document = new ScannedDocument(CARD, "Medical expenses");
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        ScanDocumentActivity_ scan = scanScreen(document);
        capture(scan);
        // A scan never sent leaves no document folder once discarded, and the scan screen closes.
        discard(scan, validateAndKeep(scan));
        assertFalse(stored(document));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scrollingTheListClosesTheRowOpenOnScreen() throws Exception {
        host.signIn(CARD);
        // Sent dates fall from 20,000,000 ms for Receipt 0 to 6,000,000 ms for Receipt 14, so list
        // position i shows Receipt i.
        for (int i = 0; i < 15; i++) {
            storedPdf("Receipt " + i, Document.Status.SENT, new Date(1000000L * (20 - i)));
        }
        // The list screen is built directly for the card, skipping the drawer.
        ListView list = Robolectric.buildActivity(SentDocumentsActivity_.class,
                SentDocumentsActivity_.intent(application()).mediCard(card()).get()).setup().get().listView;
        // Scrolls so position 5 is at the top, then the first child is that row.
        list.setSelection(5);
        settle();
        assertEquals(5, list.getFirstVisiblePosition());
        swipeOpen(list, 0);
        SentDocumentItem openRow = row(list, 0);
        View surface = openRow.findViewById(R.id.itemClickTarget);
        // An open row has its front surface moved left by a negative translation.
        assertTrue(surface.getTranslationX() < 0);

        // A drag down by half a row brings row 4 on top: the open row is the second child.
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        drag(list, x, y, x, y + openRow.getHeight() / 2f);
        // Half a row down brings position 4 back on top, so the open row becomes the second child.
        assertEquals(4, list.getFirstVisiblePosition());
        assertEquals(openRow, list.getChildAt(1));
        settle();
        // After the frames run, the scroll has closed the row and the surface is back at zero.
        assertEquals(0f, surface.getTranslationX(), 0f);
    }

    // ------------------------------------------------------------------ helpers

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static MediCard card() {
        // The first medical card of the signed-in user, the card every test works with.
        return UserManager_.getInstance_(application()).get().getMedicards().get(0);
    }

    private static String cardOf(Intent intent) {
        // Reads the card code from the mediCard extra that the document screens pass along.
        return ((MediCard) intent.getSerializableExtra("mediCard")).getCode();
    }

    private static boolean stored(Document document) {
        // True while an entry exists under Documents, the card code and the document id in the
        // app's files folder; tests use it to see storing and deleting.
        return new File(application().getFilesDir(), "Documents/" + CARD + "/" + document.getId()).exists();
    }

    private static Bitmap page(int color) {
        // A plain 120 by 160 page filled with one color, used as a scanned page or a captured
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A scan kept on the device with its pages. */
    private static ScannedDocument storedScan(String name, int pages) throws Exception {
        // Each scan gets a fresh id from nextId, so several can be stored for the same card.
        ScannedDocument scan = new ScannedDocument(CARD, "Medical expenses");
        scan.setId(String.valueOf(nextId++));
        scan.setName(name);
        for (int i = 0; i < pages; i++) {
            // Adds each green page through the document itself before saving it.
            scan.addPage(application(), page(Color.GREEN));
        }
        scan.save(application());
        return scan;
    }

    /** A PDF as a send leaves it. */
    private static PdfDocument storedPdf(String name, Document.Status status, Date sentDate) throws Exception {
        // The content is a copy of the legal_en.pdf asset; the status and sent date are whatever
        // the test passes, null included.
        PdfDocument pdf = new PdfDocument(CARD, "Medical expenses");
        pdf.setId(String.valueOf(nextId++));
        pdf.setName(name);
        pdf.setSentStatus(status);
        pdf.setSentDate(sentDate);
        try (InputStream in = application().getAssets().open("legal_en.pdf")) {
            FileUtils.copyInputStreamToFile(in, pdf.getContentFile(application()));
        }
        pdf.save(application());
        return pdf;
    }

    private List<StubDocument> documentsOf(StubUser user) {
        // Keeps only the server documents whose user id matches, in the server's order.
        return host.server().documents().stream().filter(d -> d.getUserId().equals(user.getId())).collect(Collectors.toList());
    }

    /** Home's submit-expenses button, then the card. */
    private SelectDocumentTransferTypeActivity_ openTransferChoice() {
        // Submit expenses on the home screen, then a settle so the card list fragment is attached
        // before it is read.
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        drawer.findViewById(R.id.buttonSubmitExpenses).performClick();
        settle();
        pickCard(fragment(drawer, SubmitExpensesFragment.class).listView, "Documents of Jan");
        return TestHost.next(drawer, SelectDocumentTransferTypeActivity_.class).get();
    }

    /** The drawer's "My documents" item, then the card. */
    private SentDocumentsActivity_ openMyDocuments() {
        // The settle lets the drawer lay out its menu before the search for the item text.
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        settle();
        View item = find(slider(drawer.getWindow().getDecorView()), "My documents");
        // Climbs from the matching text view to the first ancestor that takes clicks, which is the
        // menu item itself.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        settle();
        // The list fragment must show exactly one card with the subtitle "Documents of Jan";
        // picking it opens the documents list.
        pickCard(fragment(drawer, MyDocumentsFragment.class).listView, "Documents of Jan");
        SentDocumentsActivity_ sentDocuments = TestHost.next(drawer, SentDocumentsActivity_.class).get();
        settle();
        return sentDocuments;
    }

    /** The drawer's sliding panel: the DrawerLayout's child with a gravity. */
    private static View slider(View view) {
        // Depth first: among a DrawerLayout's children the first with a nonzero gravity is
        // returned, any other child is searched in turn.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            View found = view instanceof DrawerLayout && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != 0 ? child : slider(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void pickCard(ListView list, String subscript) {
        // Exactly one card, built fresh from the adapter at position 0, then clicked as item 0
        // with id 0.
        assertEquals(1, list.getAdapter().getCount());
        MediCardListItemView item = (MediCardListItemView) list.getAdapter().getView(0, null, list);
        assertEquals(subscript, item.mediCardView.emailTextView.getText().toString());
        list.performItemClick(item, 0, 0);
    }

    private static <T> T fragment(DrawerActivity_ drawer, Class<T> type) {
        // The first attached fragment of the type; get() throws when the drawer holds none.
        return type.cast(drawer.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    private static ScanDocumentActivity_ scanScreen(ScannedDocument document) {
        // Builds the scan screen directly with the card and the given document, without the
        // transfer choice.
        return Robolectric.buildActivity(ScanDocumentActivity_.class,
                ScanDocumentActivity_.intent(application()).mediCard(card()).scannedDocument(document).get()).setup().get();
    }

    /** Back on the pages screen, Yes to discarding them, and the scan screen gets the result. */
    private static void discard(ScanDocumentActivity_ scan, ScannedDocumentActivity_ pages) {
        // Back on the pages screen asks before discarding; the scan screen then gets the pages
        // screen's result.
        pages.onBackPressed();
        confirm(awaitDialog("Discard the scanned pages?"));
        returnResult(scan, pages);
    }

    private static void answerPermission(ScanDocumentActivity_ scan, int grant) {
        // Uses the request code of the last permission request, so the activity matches the answer
        // to its own request.
        scan.onRequestPermissionsResult(shadowOf(scan).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{grant});
    }

    /** The first text view in the tree whose text holds that text, or null. */
    private static View find(View view, String text) {
        // Pre-order search by substring, so a longer text that contains the given text also
        // matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the frames due run: layout passes and animations. */
    private static void settle() {
        // Advances the main looper clock by 500 ms and runs each task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static Intent started(Activity from, Class<?> expected) {
        // Pops the next started intent and checks its target class before returning it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Dialog awaitDialog(String text) {
        // Waits until the latest dialog is showing and holds the text anywhere in its window.
        TestHost.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the name prompt of a send. */
    private static void name(String name) {
        // The prompt's edit text gets the name before the positive button is clicked.
        Dialog prompt = awaitDialog("Name of the document");
        ((EditText) prompt.findViewById(R.id.editText)).setText(name);
        confirm(prompt);
    }

    /** Takes a picture and waits until it shows in the crop view with its actions. */
    private static void capture(ScanDocumentActivity_ scan) {
        // The shadow camera answers at once, yet the crop view and its actions show later, hence
        // the wait.
        scan.findViewById(R.id.scanButton).performClick();
        TestHost.await(() -> scan.findViewById(R.id.actionButtonContainer).getVisibility() == View.VISIBLE);
    }

    /** Validates the captured picture, keeps the page, and returns the pages screen. */
    private static ScannedDocumentActivity_ validateAndKeep(ScanDocumentActivity_ scan) {
        // Validate, keep the page in the check screen, pass the result back, then follow to the
        // pages screen it opens.
        scan.findViewById(R.id.rightActionButton).performClick();
        VerifyScannedDocumentPageActivity_ verify = TestHost.next(scan, VerifyScannedDocumentPageActivity_.class).get();
        verify.findViewById(R.id.keepButton).performClick();
        returnResult(scan, verify);
        return TestHost.next(scan, ScannedDocumentActivity_.class).get();
    }

    private static void returnResult(Activity caller, Activity callee) {
        // The callee must already be finishing; the caller then receives the callee's result code
        // and data, with the callee's intent as the request.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    private static ScannedDocument scannedDocument(Activity pages) {
        // The document as handed to the screen in its intent, not as it stands inside the screen.
        return (ScannedDocument) pages.getIntent().getSerializableExtra("scannedDocument");
    }

    private static SentDocumentItem row(ListView list, int child) {
        // The index is a child of the list view, not an adapter position, so it shifts with
        // scrolling.
        return (SentDocumentItem) list.getChildAt(child);
    }

    private static void assertRow(SentDocumentItem row, String name, String status, int retryVisibility) {
        // Checks the row's name, status label and retry button visibility.
        assertEquals(name, row.nameTextView.getText().toString());
        assertEquals(status, row.statusTextView.getText().toString());
        assertEquals(retryVisibility, row.retryButton.getVisibility());
    }

    /** Drags the row at that child index to the left, which opens its bottom view. */
    private static void swipeOpen(ListView list, int child) {
        SentDocumentItem row = row(list, child);
        // Drags across the row's vertical middle from 10 px inside the right edge to 10 px from
        // the left, then checks its trash button shows.
        float y = row.getTop() + row.getHeight() / 2f;
        drag(list, list.getWidth() - 10, y, 10, y);
        settle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.trashButton).getVisibility());
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // A down event, ten moves 10 ms apart along a straight line, and an up 110 ms after the
        // down; at step 3 of a drag from x 0 to x 100, x is 30.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
