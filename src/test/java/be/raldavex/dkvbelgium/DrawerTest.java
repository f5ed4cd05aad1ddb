/*
 * Robolectric tests drive the signed-in drawer screen through real clicks and back presses,
 * checking the toolbar title and the fragment in fragmentContainer after each step. They then
 * exercise the lollipin PIN lock: first-time setup, the lock after time in the background, and the
 * forgotten-PIN path. Tests mostly sign in through the TestHost rule before launching
 * DrawerActivity_ with it. The static helpers at the end hold the shared mechanics: settle moves
 * the drawer's slide frame by frame, openDrawer and drawerItem locate views by type and visible
 * text, and type and background feed lollipin touches and a rewound last-active time.
 */
package be.raldavex.dkvbelgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import be.raldavex.dkvbelgium.stubserver.StubStatusMessage;

import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.robohorse.pagerbullet.PagerBullet;

import hotchemi.android.rate.AppRate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The drawer and its Home screen, and the PIN lock that guards them.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Card number passed to host.signIn by every test in this class that signs in.
     */
    private static final String CARD = "07391234567801";

    /**
     * Rule shared by every test; activities are launched through it and the stub server is reached
     * through it.
     */
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void eachDrawerItemOpensItsScreenWithItsTitle() {
        host.signIn(CARD);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        assertScreen(drawer, R.string.drawer_item_home, HomeFragment.class);

        // Pairs of drawer item title and expected fragment; Home comes last, so the loop ends by
        // going from Settings back to Home through the drawer.
        Object[][] items = {
                {R.string.drawer_item_medicards, MediCardsFragment.class},
                {R.string.drawer_item_expenses, SubmitExpensesFragment.class},
                {R.string.drawer_item_my_documents, MyDocumentsFragment.class},
                {R.string.drawer_item_hospitals, HospitalsFragment.class},
                {R.string.drawer_item_assistance, AssistanceFragment.class},
                {R.string.drawer_item_emergencies, EmergenciesFragment.class},
                {R.string.drawer_item_on_call_services, OnCallServicesFragment.class},
                {R.string.drawer_item_my_account, MyAccountFragment.class},
                {R.string.drawer_item_settings, SettingsFragment.class},
                {R.string.drawer_item_home, HomeFragment.class},
        };
        for (Object[] item : items) {
            // The drawer is reopened each round because choosing an item closes it, as the
            // assertion at the end of the loop checks.
            openDrawer(drawer);
            // Items are found by their visible title, so the string resource decides which view is
            // clicked.
            click(drawerItem(drawer, drawer.getString((Integer) item[0])));
            assertScreen(drawer, (Integer) item[0], (Class<?>) item[1]);
            // isDrawerOpen changes only once settle has moved the closing slide to its end;
            // asserting before this would still see the drawer open.
            settle(drawer);
            assertFalse(drawerLayout(drawer).isDrawerOpen(slider(drawer)));
        }
    }

    @Test
    public void homeButtonsSwitchScreens() {
        host.signIn(CARD);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();

        // Rows of Home button id, expected title and expected fragment.
        Object[][] buttons = {
                {R.id.buttonMyDocuments, R.string.drawer_item_my_documents, MyDocumentsFragment.class},
                {R.id.buttonSubmitExpenses, R.string.drawer_item_expenses, SubmitExpensesFragment.class},
                {R.id.buttonHospitals, R.string.drawer_item_hospitals, HospitalsFragment.class},
                {R.id.buttonMyAccount, R.string.drawer_item_my_account, MyAccountFragment.class},
                {R.id.buttonAssistance, R.string.drawer_item_assistance, AssistanceFragment.class},
        };
        for (Object[] button : buttons) {
            // Each round starts from Home, relying on the previous round's back press to have
            // returned there.
            assertScreen(drawer, R.string.drawer_item_home, HomeFragment.class);
            click(drawer.findViewById((Integer) button[0]));
            assertScreen(drawer, (Integer) button[1], (Class<?>) button[2]);
            // Back from a screen other than Home returns to Home; idle lets that fragment change
            // run before the next round checks it.
            drawer.onBackPressed();
            idle();
        }
    }

    @Test
    public void backClosesTheDrawerThenReturnsHomeThenLeaves() {
        host.signIn(CARD);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        openDrawer(drawer);
        click(drawerItem(drawer, drawer.getString(R.string.drawer_item_settings)));
        assertScreen(drawer, R.string.drawer_item_settings, SettingsFragment.class);

        openDrawer(drawer);
        // With the drawer open, back only closes it and leaves Settings shown.
        drawer.onBackPressed();
        settle(drawer);
        assertFalse(drawerLayout(drawer).isDrawerOpen(slider(drawer)));
        assertScreen(drawer, R.string.drawer_item_settings, SettingsFragment.class);

        // The second back goes from Settings to Home without finishing the activity.
        drawer.onBackPressed();
        idle();
        assertScreen(drawer, R.string.drawer_item_home, HomeFragment.class);
        assertFalse(drawer.isFinishing());

        // Only from Home does back finish the activity.
        drawer.onBackPressed();
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void homeCarouselShowsTheCardsAndATapOpensTheCard() {
        host.signIn(CARD);
        // A second card is added to the stored user before launch, so the carousel is built with
        // two pages.
        UserManager userManager = UserManager_.getInstance_(RuntimeEnvironment.getApplication());
        DKVUser user = userManager.get();
        MediCard second = new MediCard();
        second.setCode("07398765432102");
        second.setName("Marie Dubois");
        user.getMedicards().add(second);
        userManager.update(user);

        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        PagerBullet pager = drawer.findViewById(R.id.viewPager);
        // One page per card: the signed-in card plus the added one.
        assertEquals(2, pager.getViewPager().getAdapter().getCount());
        // The first page shows the card code in its formatted form, not the raw number.
        assertNotNull(find(pager, user.getMedicards().get(0).getFormattedCode()));

        pager.setCurrentItem(1);
        idle();
        // Activities started so far are discarded so that the one read next comes from the tap
        // below.
        drainStarted(drawer);
        View page = find(pager, "Marie Dubois");
        // find returns the nearest clickable ancestor of the name's TextView, which need not be
        // the page; walking up to the ViewPager's direct child reaches the page view, whose click
        // opens the card.
        while (!(page.getParent() instanceof ViewPager)) {
            page = (View) page.getParent();
        }
        click(page);
        ShowMediCardActivity_ shown = TestHost.next(drawer, ShowMediCardActivity_.class).get();
        // The card arrives as a Serializable extra under the key mediCard.
        MediCard card = (MediCard) shown.getIntent().getSerializableExtra("mediCard");
        assertEquals("07398765432102", card.getCode());
    }

    @Test
    public void statusBannerShowsTheServerMessageOnlyWhenThereIsOne() {
        // Both languages are filled; the banner is expected to show the English title and text,
        // which tells the two apart.
        StubStatusMessage message = new StubStatusMessage();
        message.titleFr = "Maintenance";
        message.textFr = "Le service sera interrompu.";
        message.titleEn = "Maintenance tonight";
        message.textEn = "The service will be down.";
        host.server().setStatusMessage(message);
        try {
            host.signIn(CARD);
            ActivityController<DrawerActivity_> controller = host.launch(DrawerActivity_.class);
            DrawerActivity_ drawer = controller.get();
            View banner = drawer.findViewById(R.id.layoutStatusMessage);
            // The banner is filled asynchronously, so the test waits with TestHost.await instead
            // of asserting at once.
            TestHost.await(() -> banner.getVisibility() == View.VISIBLE);
            assertEquals("Maintenance tonight", ((TextView) drawer.findViewById(R.id.statusMessageTitle)).getText().toString());
            assertEquals("The service will be down.", ((TextView) drawer.findViewById(R.id.statusMessageText)).getText().toString());

            // Without a French title the message counts as absent, and so does an empty answer.
            message.titleFr = null;
            // Each pause and resume is expected to bring a fresh read of the stub's message, as
            // the awaited visibility changes show.
            controller.pause().resume();
            TestHost.await(() -> banner.getVisibility() == View.GONE);
            message.titleFr = "Maintenance";
            controller.pause().resume();
            TestHost.await(() -> banner.getVisibility() == View.VISIBLE);
            host.server().setStatusMessage(null);
            controller.pause().resume();
            TestHost.await(() -> banner.getVisibility() == View.GONE);
        } finally {
            // Cleared even when an assertion fails, so the message does not outlive this test.
            host.server().setStatusMessage(null);
        }
    }

    @Test
    public void homeGuideOpensItsLinkAndAppRateCountsTheLaunch() throws Exception {
        // AppRate keeps a static singleton; clearing it by reflection makes this launch count on a
        // fresh instance, which the launch_times value of 1 below depends on.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        host.signIn(CARD);
        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();

        // Reads the preference file AppRate keeps its launch count and install date in.
        SharedPreferences rate = drawer.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        assertTrue(rate.getLong("android_rate_install_date", 0) > 0);
        // After a single launch no rating dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Earlier started activities are discarded so getNextStartedActivity returns the guide's
        // chooser.
        drainStarted(drawer);
        click(drawer.findViewById(R.id.buttonGuide));
        Intent chooser = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(drawer.getString(R.string.home_button_guide_label), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual VIEW intent in EXTRA_INTENT, and its data must equal the
        // guide link string.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(drawer.getString(R.string.home_button_guide_link), view.getDataString());
    }

    // ------------------------------------------------------------------------------- PIN lock

    @Test
    public void firstEntryAsksForASixDigitPinThatCannotBeSkipped() {
        host.signIn(CARD);
        // Clearing the stored passcode and the pinCodeSet flag puts the app in its first-run state
        // before launch.
        LockManager.getInstance().getAppLock().setPasscode(null);
        new DKVPreferences_(RuntimeEnvironment.getApplication()).edit().pinCodeSet().put(false).apply();

        DrawerActivity_ drawer = host.launch(DrawerActivity_.class).get();
        Intent pinIntent = shadowOf(drawer).getNextStartedActivityForResult().intent;
        assertEquals(PinLockActivity_.class.getName(), pinIntent.getComponent().getClassName());
        assertEquals(0, pinIntent.getIntExtra("type", -1));

        PinLockActivity_ pin = Robolectric.buildActivity(PinLockActivity_.class, pinIntent).setup().get();
        // Back on the setup screen does not finish it, so setup cannot be skipped.
        pin.onBackPressed();
        assertFalse(pin.isFinishing());
        // A screen that ends without a PIN is shown again.
        shadowOf(drawer).receiveResult(pinIntent, Activity.RESULT_CANCELED, null);
        assertEquals(PinLockActivity_.class.getName(), shadowOf(drawer).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The first six digits leave the screen open; typing the same six again completes setup
        // and finishes with RESULT_OK.
        type(pin, "135790");
        assertFalse(pin.isFinishing());
        type(pin, "135790");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // The PIN activity was built on its own, so the drawer is handed the OK result by hand;
        // pinCodeSet is then expected to be stored.
        shadowOf(drawer).receiveResult(pinIntent, Activity.RESULT_OK, null);
        assertTrue(new DKVPreferences_(drawer).pinCodeSet().get());
        assertTrue(LockManager.getInstance().getAppLock().checkPasscode("135790"));
    }

    @Test
    public void afterTenMinutesInTheBackgroundThePinIsAskedAgain() {
        host.signIn(CARD);
        ActivityController<DrawerActivity_> controller = host.launch(DrawerActivity_.class);
        DrawerActivity_ drawer = controller.get();

        // Nine minutes away: no PIN.
        drainStarted(drawer);
        background(controller, 9);
        assertNull(shadowOf(drawer).getNextStartedActivity());

        // Eleven minutes is past the ten-minute limit, so resuming starts PinLockActivity_.
        background(controller, 11);
        Intent lockIntent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(PinLockActivity_.class.getName(), lockIntent.getComponent().getClassName());
        PinLockActivity_ pin = Robolectric.buildActivity(PinLockActivity_.class, lockIntent).setup().get();
        // A wrong code keeps the screen open; 123456 is accepted, so it matches the passcode in
        // place after host.signIn.
        type(pin, "654321");
        assertFalse(pin.isFinishing());
        type(pin, "123456");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void forgottenPinClearsTheUserAndReturnsToLogin() {
        host.signIn(CARD);
        ActivityController<DrawerActivity_> controller = host.launch(DrawerActivity_.class);
        drainStarted(controller.get());
        // Eleven minutes in the background brings up the PIN screen, which shows the forgot link.
        background(controller, 11);
        PinLockActivity_ pin = TestHost.next(controller.get(), PinLockActivity_.class).get();

        View forgot = pin.findViewById(R.id.pin_code_forgot_textview);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        click(forgot);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pin.getString(R.string.pin_lock_forgot_code), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming clears the user and the pinCodeSet flag, finishes the PIN screen and starts
        // login, as the assertions below check.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertNull(UserManager_.getInstance_(pin).get());
        assertFalse(new DKVPreferences_(pin).pinCodeSet().get());
        assertTrue(pin.isFinishing());
        TestHost.next(pin, LoginActivity_.class);
    }

    // ------------------------------------------------------------------------------- helpers

    /** Sends the app to the background for the given minutes and brings it back. */
    static void background(ActivityController<? extends Activity> controller, int minutes) {
        controller.pause().stop();
        SharedPreferences lollipin = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Rewinds lollipin's last-active time in the default preferences, so on restart the lock
        // sees the given minutes of absence with no real waiting; commit writes synchronously
        // before the restart reads it.
        lollipin.edit().putLong("LAST_ACTIVE_MILLIS", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes)).commit();
        controller.restart().resume();
        idle();
    }

    /** Taps the digits on lollipin's keyboard, letting each button's ripple end. */
    static void type(Activity pin, String digits) {
        for (char digit : digits.toCharArray()) {
            // Buttons are looked up by the resource name pin_code_button_ plus the digit, so
            // "135790" taps pin_code_button_1, then _3, and so on.
            int id = pin.getResources().getIdentifier("pin_code_button_" + digit, "id", pin.getPackageName());
            View button = pin.findViewById(id);
            long now = SystemClock.uptimeMillis();
            float x = button.getWidth() / 2f;
            float y = button.getHeight() / 2f;
            // A down and an up 50 ms apart at the button's centre are sent, giving the keyboard a
            // real touch rather than a performClick.
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            // One second of main-looper time lets the ripple end before the next digit.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /**
     * Checks both the action bar title and the fragment type in fragmentContainer; on failure the
     * message names the fragment actually found, or null.
     */
    static void assertScreen(AppCompatActivity activity, int title, Class<?> fragment) {
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle().toString());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(fragment.getSimpleName() + " expected, was " + shown, fragment.isInstance(shown));
    }

    static void openDrawer(AppCompatActivity activity) {
        settle(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton in the toolbar is clicked; the navigation toggle is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                click(toolbar.getChildAt(i));
            }
        }
        settle(activity);
        assertTrue(drawerLayout(activity).isDrawerOpen(slider(activity)));
    }

    /** The drawer's item with that title, scrolled into view. */
    static View drawerItem(Activity activity, String title) {
        RecyclerView list = (RecyclerView) findType(slider(activity), RecyclerView.class);
        // Only the first and last positions are tried: scrolling to each end brings the top or
        // bottom of the list into view, which covers a list up to about two screens long.
        for (int position : new int[]{0, list.getAdapter().getItemCount() - 1}) {
            list.scrollToPosition(position);
            settle(activity);
            View item = find(list, title);
            if (item != null) {
                return item;
            }
        }
        // The null result makes click fail its assertNotNull.
        return null;
    }

    static DrawerLayout drawerLayout(Activity activity) {
        return (DrawerLayout) findType(activity.getWindow().getDecorView(), DrawerLayout.class);
    }

    /** The drawer's sliding panel: the DrawerLayout's child with a gravity. */
    static View slider(Activity activity) {
        DrawerLayout layout = drawerLayout(activity);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The main content has gravity 0; the panel is the child placed with a start or end
            // gravity.
            if (((DrawerLayout.LayoutParams) layout.getChildAt(i).getLayoutParams()).gravity != 0) {
                return layout.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer panel");
    }

    static void click(View view) {
        assertNotNull(view);
        // performClick returns false when no click listener runs, so a view that ignores clicks
        // fails here.
        assertTrue(view.performClick());
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets a second of frames pass, so that animations end. Robolectric draws nothing, so the
     * drawer's slide, which moves on each drawn frame, is moved here.
     */
    static void settle(Activity activity) {
        DrawerLayout layout = drawerLayout(activity);
        // 60 steps of 16 ms each come to about one second at 60 frames per second.
        for (int i = 0; i < 60; i++) {
            if (layout != null) {
                // computeScroll moves the slide one step; the null check lets activities without a
                // DrawerLayout use settle for timing alone.
                layout.computeScroll();
            }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    static void drainStarted(Activity activity) {
        // Pops started intents until none remain, so later reads see only activities started
        // afterwards.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // discarded
        }
    }

    /** The clickable view holding a visible text, searched depth first. */
    static View find(View root, String text) {
        // Matches the whole text exactly and only on a shown view, returning the first hit in
        // depth-first order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            View view = root;
            // Climbs to the nearest clickable ancestor so the result can take performClick; if
            // none is clickable, the topmost View ancestor is returned.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View findType(View root, Class<?> type) {
        // The root itself is returned when it matches; otherwise children are searched depth
        // first, giving the first match in tree order.
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findType(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
