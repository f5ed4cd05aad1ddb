/*
 * Robolectric tests drive the settings screen through the drawer and check stored preferences,
 * action bar titles, started intents and the headers the stub server logged. Tests that inspect
 * headers first save the server's request count in since, so lastHeader scans only requests made
 * during the test, newest first. openSettings signs in with CARD, opens Settings from the drawer
 * and drains the intents started so far, so each later getNextStartedActivity returns only what
 * the test's own clicks started. The lock and cloud tests move on to their own activities with
 * TestHost.next and compare each switch with its DKVPreferences_ value.
 */
package be.raldavex.dkvbelgium;

import static be.raldavex.dkvbelgium.DrawerTest.assertScreen;
import static be.raldavex.dkvbelgium.DrawerTest.click;
import static be.raldavex.dkvbelgium.DrawerTest.drawerItem;
import static be.raldavex.dkvbelgium.DrawerTest.idle;
import static be.raldavex.dkvbelgium.DrawerTest.openDrawer;
import static be.raldavex.dkvbelgium.DrawerTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import be.raldavex.dkvbelgium.stubserver.StubStatusMessage;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The settings screen, the language choice (also from the login screen), and the lock and cloud
 * settings it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The same card number signs the user in, registers the login test's user and must appear in
     * the question mail subject, so all three checks depend on this one value.
     */
    private static final String CARD = "07391234567801";

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own TestHost.
     */
    @Rule
    public final TestHost host = new TestHost();

    /** The server's requests before this index came before the test's. */
    private int since;

    @Test
    public void languageChosenInSettingsIsStoredAppliedAndSentToTheServer() {
        // The message has a French and an English title, so the title the home screen shows
        // reveals which language the request asked for.
        StubStatusMessage message = new StubStatusMessage();
        message.titleFr = "Maintenance ce soir";
        message.titleEn = "Maintenance tonight";
        host.server().setStatusMessage(message);
        // Requests logged before this count are ignored by lastHeader, so a header found later
        // comes from this test.
        since = host.server().requestHeaders().size();
        try {
            ActivityController<DrawerActivity_> controller = openSettings();
            // Entry 2 of the language dialog is French; chooseLanguage checks its label before
            // clicking it.
            chooseLanguage(controller.get(), 2, "Français");
            assertEquals("fr", new DKVPreferences_(controller.get()).language().get());
            assertScreen(controller.get(), R.string.drawer_item_settings, SettingsFragment.class);
            // The title is checked on the same activity, so the French string must be in use
            // without relaunching the app.
            assertEquals("Paramètres", controller.get().getSupportActionBar().getTitle().toString());
            assertEquals("Français", text(controller.get(), R.id.languageTextView));

            // Home asks the server in French and shows the French message.
            controller.get().onBackPressed();
            idle();
            TextView title = controller.get().findViewById(R.id.statusMessageTitle);
            // The status message arrives asynchronously, so the test waits for the French title
            // before reading the logged header.
            TestHost.await(() -> "Maintenance ce soir".equals(title.getText().toString()));
            assertEquals("fr", lastHeader("GET /statusMessage", "Accept-Language"));

            openDrawer(controller.get());
            // The drawer item is looked up by its French label, which only works if the drawer
            // also switched language.
            click(drawerItem(controller.get(), "Paramètres"));
            // Entry 0 is the system language: choosing it removes the stored value, so getOr(null)
            // returns null and the strings fall back to the English shown by the test device.
            chooseLanguage(controller.get(), 0, "Langue du système");
            assertNull(new DKVPreferences_(controller.get()).language().getOr(null));
            assertEquals("Settings", controller.get().getSupportActionBar().getTitle().toString());
            assertEquals("System language", text(controller.get(), R.id.languageTextView));
        } finally {
            // Clearing the message in finally runs even when an assertion above fails.
            host.server().setStatusMessage(null);
        }
    }

    @Test
    public void languageChosenOnTheLoginScreenIsAppliedAndSent() {
        since = host.server().requestHeaders().size();
        // With nobody signed in, launching the drawer leads on to the login screen, which
        // TestHost.next builds from the queued intent.
        ActivityController<LoginActivity_> controller = TestHost.next(host.launch(DrawerActivity_.class).get(), LoginActivity_.class);
        settle(controller.get());
        ActionMenuView menu = controller.get().findViewById(R.id.actionMenu);
        assertTrue(menu.getMenu().performIdentifierAction(R.id.menuItemFrench, 0));
        settle(controller.get());
        assertEquals("fr", new DKVPreferences_(controller.get()).language().get());
        // The menu view is fetched again after settle so the check reads the view present after
        // the language change, not the one held before it.
        menu = controller.get().findViewById(R.id.actionMenu);
        // The default-language item showing a French title proves the menu itself was rebuilt in
        // French.
        assertEquals("Langue du système", menu.getMenu().findItem(R.id.menuItemDefaultLanguage).getTitle().toString());

        // Adding the current user count makes the name unique on the server; with 3 users it
        // becomes frenchmember3.
        String userName = "frenchmember" + host.server().users().size();
        host.server().addUser(userName, TestHost.PASSWORD, userName + "@mail.example", CARD);
        ((TextView) controller.get().findViewById(R.id.userNameEditText)).setText(userName);
        ((TextView) controller.get().findViewById(R.id.passwordEditText)).setText(TestHost.PASSWORD);
        click(controller.get().findViewById(R.id.loginButton));
        // Login is asynchronous, so the test waits until an activity start has been queued before
        // moving on.
        TestHost.await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        TestHost.next(controller.get(), DrawerActivity_.class);
        // The login request itself must carry the language chosen before signing in.
        assertEquals("fr", lastHeader("POST /user/login", "Accept-Language"));
    }

    @Test
    public void systemLanguageFollowsTheDeviceAndLegalFallsBackToFrench() {
        Locale device = Locale.getDefault();
        // Spanish is set as the device locale; Locale.setDefault changes the whole JVM, which is
        // why finally restores the saved locale.
        Locale.setDefault(new Locale("es", "ES"));
        since = host.server().requestHeaders().size();
        try {
            ActivityController<DrawerActivity_> controller = openSettings();
            // The header may not be logged yet when Settings opens, so the test waits until a
            // status request has been recorded.
            TestHost.await(() -> lastHeader("GET /statusMessage", "Accept-Language") != null);
            assertEquals("es", lastHeader("GET /statusMessage", "Accept-Language"));
            assertEquals("System language", text(controller.get(), R.id.languageTextView));

            click(controller.get().findViewById(R.id.termsAndConditionsTextView));
            Intent legal = shadowOf(controller.get()).getNextStartedActivity();
            // With Spanish as the device language, the legal document is the French PDF while the
            // server still receives es.
            assertEquals("legal_fr.pdf", legal.getStringExtra("assetPath"));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void legalTermsOpenThePdfOfTheAppLanguage() {
        // No language is stored and the test device is English, so the English PDF is expected.
        ActivityController<DrawerActivity_> controller = openSettings();
        click(controller.get().findViewById(R.id.termsAndConditionsTextView));
        PdfViewActivity_ pdf = TestHost.next(controller.get(), PdfViewActivity_.class).get();
        assertEquals("legal_en.pdf", pdf.getIntent().getStringExtra("assetPath"));
        assertEquals(pdf.getString(R.string.settings_legal_label), pdf.getSupportActionBar().getTitle().toString());
        // A page count above zero shows the asset was actually found and parsed, not only named in
        // the intent.
        assertTrue(((PDFView) pdf.findViewById(R.id.pdfView)).getPageCount() > 0);
    }

    @Test
    public void shareRateFacebookQuestionAndVersion() throws Exception {
        ActivityController<DrawerActivity_> controller = openSettings();
        Activity activity = controller.get();

        click(activity.findViewById(R.id.shareAppTextView));
        // The share intent is wrapped in a chooser whose EXTRA_INTENT holds the actual send
        // intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.share_intent_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_intent_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.share_intent_link), share.getStringExtra(Intent.EXTRA_TEXT));

        click(activity.findViewById(R.id.rateAppTextView));
        assertEquals("https://play.google.com/store/apps/details?id=be.raldavex.dkvbelgium",
                shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity.findViewById(R.id.facebookTextView));
        // The Facebook and question intents are also wrapped, so their inner intent is read from
        // EXTRA_INTENT.
        Intent facebook = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.facebook_dkv_link), facebook.getDataString());

        click(activity.findViewById(R.id.questionTextView));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("mobile@insurer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body must match the device info built by Utils for the same activity.
        assertEquals(Utils.compileDeviceInfo(activity), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Medi-Card " + CARD, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without a main card the mail has no subject.
        UserManager userManager = UserManager_.getInstance_(activity);
        DKVUser user = userManager.get();
        // Only the first card loses its main flag; the subject disappearing afterwards shows that
        // this card was the main card.
        user.getMedicards().get(0).setMainCard(false);
        userManager.update(user);
        click(activity.findViewById(R.id.questionTextView));
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT));

        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The version label is built from the installed package's version name and code, so it
        // follows the build without a hard-coded number.
        assertEquals("Version " + info.versionName + " (build " + info.versionCode + ") - Acme (c)", text(activity, R.id.versionTextView));
    }

    @Test
    public void lockSettingsSwitchTheLockAndFingerprintUnlock() {
        FingerprintManager fingerprints = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).setIsHardwareDetected(true);
        ActivityController<DrawerActivity_> controller = openSettings();
        click(controller.get().findViewById(R.id.lockAppTextView));
        ActivityController<LockSettingsActivity_> lockController = TestHost.next(controller.get(), LockSettingsActivity_.class);
        LockSettingsActivity_ lock = lockController.get();
        Switch pinSwitch = lock.findViewById(R.id.pinCodeEnabledSwitch);
        Switch fingerprintSwitch = lock.findViewById(R.id.fingerprintEnabledSwitch);
        DKVPreferences_ preferences = new DKVPreferences_(lock);
        assertEquals(lock.getString(R.string.lock_settings_title), lock.getSupportActionBar().getTitle().toString());
        assertTrue(pinSwitch.isChecked());
        assertEquals(View.VISIBLE, fingerprintSwitch.getVisibility());
        assertTrue(fingerprintSwitch.isChecked());
        // The switch state must agree with the lock library's own flag, not only with the
        // preference.
        assertTrue(LockManager.getInstance().getAppLock().isFingerprintAuthEnabled());

        click(fingerprintSwitch);
        assertFalse(preferences.fingerprintUnlockEnabled().get());
        assertFalse(LockManager.getInstance().getAppLock().isFingerprintAuthEnabled());

        click(pinSwitch);
        assertFalse(preferences.pinLockEnabled().get());
        // Turning the PIN lock off also disables the fingerprint switch, since fingerprint unlock
        // depends on it.
        assertFalse(fingerprintSwitch.isEnabled());
        assertEquals(lock.getString(R.string.pin_lock_deactivated), ShadowToast.getTextOfLatestToast());
        // Switched off, the app no longer locks after a long absence.
        DrawerTest.drainStarted(lock);
        DrawerTest.background(lockController, 11);
        assertNull(shadowOf(lock).getNextStartedActivity());

        click(pinSwitch);
        assertTrue(preferences.pinLockEnabled().get());
        assertTrue(fingerprintSwitch.isEnabled());
        assertEquals(lock.getString(R.string.pin_lock_activated), ShadowToast.getTextOfLatestToast());
        DrawerTest.background(lockController, 11);
        // With the PIN lock back on, the same background step now starts the PIN lock screen.
        assertEquals(PinLockActivity_.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fingerprintSwitchIsHiddenWithoutHardware() {
        ActivityController<DrawerActivity_> controller = openSettings();
        click(controller.get().findViewById(R.id.lockAppTextView));
        LockSettingsActivity_ lock = TestHost.next(controller.get(), LockSettingsActivity_.class).get();
        // Here the shadow's hardware flag is never set to true, so the switch is GONE rather than
        // only disabled.
        assertEquals(View.GONE, lock.findViewById(R.id.fingerprintEnabledSwitch).getVisibility());
    }

    @Test
    public void cloudSettingsStoreTheSwitchesAndEnableProvidersOnlyWithAutomaticUpload() {
        ActivityController<DrawerActivity_> controller = openSettings();
        click(controller.get().findViewById(R.id.cloudAutoSyncTextView));
        ActivityController<CloudSettingsActivity_> cloudController = TestHost.next(controller.get(), CloudSettingsActivity_.class);
        CloudSettingsActivity_ cloud = cloudController.get();
        assertEquals(cloud.getString(R.string.cloud_settings_title), cloud.getSupportActionBar().getTitle().toString());
        Switch automatic = cloud.findViewById(R.id.automaticUploadEnabledSwitch);
        Switch dropbox = cloud.findViewById(R.id.dropboxEnabledSwitch);
        Switch drive = cloud.findViewById(R.id.googleDriveEnabledSwitch);
        DKVPreferences_ preferences = new DKVPreferences_(cloud);
        // At first automatic upload is on and the providers can be changed, but Dropbox is not
        // selected.
        assertTrue(automatic.isChecked());
        assertTrue(dropbox.isEnabled());
        assertFalse(dropbox.isChecked());

        click(automatic);
        assertFalse(preferences.automaticUploadEnabled().get());
        assertFalse(dropbox.isEnabled());
        assertFalse(drive.isEnabled());
        click(automatic);
        assertTrue(preferences.automaticUploadEnabled().get());
        assertTrue(dropbox.isEnabled());
        assertTrue(drive.isEnabled());
        click(dropbox);
        click(drive);
        assertTrue(preferences.dropboxUploadEnabled().get());
        assertTrue(preferences.googleDriveUploadEnabled().get());

        // Off again: the providers keep their values but can't be changed.
        click(automatic);
        assertFalse(preferences.automaticUploadEnabled().get());
        assertFalse(dropbox.isEnabled());
        assertTrue(dropbox.isChecked());
        assertFalse(drive.isEnabled());

        // The first cloud activity is destroyed before reopening, so the new one must build its
        // switches from stored preferences; Drive stays checked and disabled.
        cloudController.pause().stop().destroy();
        click(controller.get().findViewById(R.id.cloudAutoSyncTextView));
        cloud = TestHost.next(controller.get(), CloudSettingsActivity_.class).get();
        assertTrue(((Switch) cloud.findViewById(R.id.googleDriveEnabledSwitch)).isChecked());
        assertFalse(((Switch) cloud.findViewById(R.id.googleDriveEnabledSwitch)).isEnabled());
    }

    // ------------------------------------------------------------------------------- helpers

    /** Signs in, starts the app and opens Settings from the drawer. */
    private ActivityController<DrawerActivity_> openSettings() {
        // Signing in first keeps the drawer from sending the user on to the login screen.
        host.signIn(CARD);
        ActivityController<DrawerActivity_> controller = host.launch(DrawerActivity_.class);
        openDrawer(controller.get());
        click(drawerItem(controller.get(), controller.get().getString(R.string.drawer_item_settings)));
        assertScreen(controller.get(), R.string.drawer_item_settings, SettingsFragment.class);
        // Intents started while opening the drawer and Settings are dropped so tests see only
        // their own.
        DrawerTest.drainStarted(controller.get());
        return controller;
    }

    /** Opens the language dialog and picks the entry at the index, which shows the label. */
    private static void chooseLanguage(Activity activity, int index, String label) {
        click(activity.findViewById(R.id.languageTextView));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The dialog must offer exactly five languages; a changed list fails here before any
        // click.
        assertEquals(5, list.getCount());
        View item = list.getChildAt(index);
        // The label is checked before clicking, so a reordered list fails instead of picking the
        // wrong language.
        assertEquals(label, ((TextView) item).getText().toString());
        // The item id comes from the list adapter so the click reaches the dialog's listener as a
        // real tap would.
        list.performItemClick(item, index, list.getItemIdAtPosition(index));
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The header of the latest request with that method and path, or null. */
    private String lastHeader(String request, String name) {
        List<Map<String, List<String>>> requests = host.server().requestHeaders();
        // The loop walks down from the newest request and stops at since, so older requests are
        // never matched.
        for (int i = requests.size() - 1; i >= since; i--) {
            // Each logged entry stores its method and path under "Request", for example "GET
            // /statusMessage".
            if (requests.get(i).get("Request").get(0).equals(request)) {
                List<String> values = requests.get(i).get(name);
                // A matching request without that header gives null, as does finding no matching
                // request at all.
                return values == null ? null : values.get(0);
            }
        }
        return null;
    }
}
