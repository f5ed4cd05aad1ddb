/*
 * Exercises the hospital map and hospital screen, the emergency and on-call numbers, the
 * assistance screen and the QR scanner under Robolectric. Tests sign in through the TestHost rule
 * and reach a screen with start or launch. These grant permissions, mark the PIN lock as just
 * used, launch the drawer, and click either a home button or a drawer row found by its label.
 * Helpers then read state through Robolectric shadows: the map arrives through an async callback
 * flushed by idle, dialogs are accepted through their positive button, and started intents are
 * inspected for calls and browser choosers. find walks view trees depth first to reach views that
 * have no ids.
 */
package be.raldavex.dkvbelgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Hospitals, emergencies, on-call services, assistance and the QR code scanner, each reached from
 * the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    /**
     * DKV_CARD's assistance offers both numbers; GENERALI_CARD's offers only the abroad one, as
     * the assistance tests assert.
     */
    private static final String DKV_CARD = "07391234567801";
    private static final String GENERALI_CARD = "07398765432102";

    /**
     * A new TestHost is built for each test; it provides the sign-in, the server and the activity
     * launching.
     */
    @Rule
    public final TestHost host = new TestHost();

    // ---- Hospitals

    @Test
    public void hospitalsMapShowsEveryHospitalFiltersBySearchAndOpensTheHospital() {
        DrawerActivity_ activity = start(DKV_CARD, R.id.buttonHospitals);
        HospitalsFragment fragment = (HospitalsFragment) current(activity);
        // map flushes the async map callback, so the markers are already added.
        GoogleMap map = map(fragment.mapView);
        List<Marker> markers = map.getMarkers();
        // Markers are listed visible or not, in the order they were added.
        assertEquals(Arrays.asList("Hôpital Saint-Pierre", "UZ Leuven Gasthuisberg", "CHU de Liège"),
                titles(markers, false));

        // The search field is the first EditText found inside the search view.
        EditText query = find(fragment.searchView, EditText.class, v -> true);
        query.setText("Leuven");
        // From here on, only markers that stay visible count.
        assertEquals(Arrays.asList("UZ Leuven Gasthuisberg"), titles(markers, true));
        // Each word must match on its own, case-insensitively, in the name or address. Two words
        // from one hospital's address keep it, while words from two different hospitals match
        // none.
        query.setText("bruxelles rue");
        assertEquals(Arrays.asList("Hôpital Saint-Pierre"), titles(markers, true));
        query.setText("leuven bruxelles");
        assertEquals(Arrays.asList(), titles(markers, true));
        query.setText("le");
        // "le" occurs in all three, so every marker stays visible.
        assertEquals(3, titles(markers, true).size());

        // Showing the info window puts a MapCalloutView inside the map view; tapping that view
        // opens the hospital.
        markers.get(2).showInfoWindow();
        MapCalloutView window = find(fragment.mapView, MapCalloutView.class, v -> true);
        assertEquals("CHU de Liège", window.titleTextView.getText().toString());
        assertEquals("Avenue de l'Hôpital 1\n4000 Liège", window.subtitleTextView.getText().toString());
        window.performClick();
        HospitalActivity_ hospital = TestHost.next(activity, HospitalActivity_.class).get();
        assertEquals("CHU de Liège", hospital.hospital.getName());
    }

    @Test
    public void hospitalShowsItsAddressCallsOpensItsSiteAndDirections() {
        DrawerActivity_ activity = start(DKV_CARD, R.id.buttonHospitals);
        HospitalActivity_ hospital = openHospital(activity, 0);
        assertEquals("Hôpital Saint-Pierre\nRue Haute 322\n1000 - Bruxelles\n", hospital.addressTextView.getText().toString());
        CameraPosition camera = map(hospital.mapView).getCameraPosition();
        // The map is centred on the hospital's coordinates at zoom 11.
        assertEquals(50.8352, camera.target.latitude, 1e-9);
        assertEquals(4.3479, camera.target.longitude, 1e-9);
        assertEquals(11f, camera.zoom, 0f);

        hospital.callButton.performClick();
        idle();
        // confirm returns the message and accepts the dialog, and accepting starts the call
        // intent.
        assertEquals("Do you want to call +3225354111?", confirm());
        Intent call = shadowOf(hospital).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+3225354111", call.getDataString());

        hospital.websiteButton.performClick();
        // Sites open through a browser chooser; browsed unwraps it.
        assertEquals("https://www.stpierre-bru.be", browsed(hospital));
        hospital.directionsButton.performClick();
        // The coordinates are written with 7 decimals and the comma between them is URL-encoded as
        // %2C.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=50.8352000%2C4.3479000", browsed(hospital));

        // The third hospital has no phone number or site, so only the directions button shows.
        HospitalActivity_ liege = openHospital(activity, 2);
        assertEquals(View.GONE, liege.callButton.getVisibility());
        assertEquals(View.GONE, liege.websiteButton.getVisibility());
        assertEquals(View.VISIBLE, liege.directionsButton.getVisibility());
    }

    @Test
    public void aCallWaitsForThePhonePermission() {
        DrawerActivity_ activity = start(DKV_CARD, R.id.buttonHospitals);
        HospitalActivity_ hospital = openHospital(activity, 0);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        hospital.callButton.performClick();
        idle();
        // No confirmation yet: the call first asks for the permission.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(hospital).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(request.requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is delivered by hand, as the system would after the user accepts. The pending
        // call then asks for confirmation.
        hospital.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("Do you want to call +3225354111?", confirm());
        assertEquals("tel:+3225354111", shadowOf(hospital).getNextStartedActivity().getDataString());
    }

    // ---- Emergencies

    @Test
    public void emergenciesListTheNumbersCallOneAndShowHelp() {
        // A string resource picks a drawer row by its label instead of a home button.
        DrawerActivity_ activity = start(DKV_CARD, R.string.drawer_item_emergencies);
        ExpandableListView list = ((EmergenciesFragment) current(activity)).listView;
        assertEquals(Arrays.asList("Emergencies", "Help lines"), groupTitles(list));

        list.expandGroup(0);
        // Expanding alone creates no child rows; the layout builds them so find can reach them.
        layout(list);
        // tap climbs from the text to the row that listens for clicks.
        tap(find(list, TextView.class, v -> v.getText().toString().startsWith("Police")));
        idle();
        assertEquals("Do you want to call 101?", confirm());
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:101", call.getDataString());

        // clickMenuItem returns true only if the menu item was found and handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuItemHelp));
        idle();
        assertEquals(activity.getString(R.string.emergencies_help_message), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void emergenciesFollowTheAppLanguage() {
        host.signIn(DKV_CARD);
        Application application = RuntimeEnvironment.getApplication();
        // As the settings leave it: the app's choice, and the language its activities apply.
        Utils.changeLanguage(null, new DKVPreferences_(application), Language.DUTCH);
        application.getSharedPreferences("localization_delegate", 0).edit().putString("language", "nl").apply();
        DrawerActivity_ activity = launch(R.string.drawer_item_emergencies);
        ExpandableListView list = ((EmergenciesFragment) current(activity)).listView;
        assertEquals(Arrays.asList("Noodgevallen", "Hulplijnen"), groupTitles(list));
    }

    // ---- On-call services

    @Test
    public void onCallServicesAreExpandedCallAndOpenSites() {
        DrawerActivity_ activity = start(DKV_CARD, R.string.drawer_item_on_call_services);
        ExpandableListView list = ((OnCallServicesFragment) current(activity)).listView;
        // The layout creates the rows that find and getChildAt need.
        layout(list);
        // All three groups start expanded.
        for (int i = 0; i < 3; i++) {
            assertTrue(list.isGroupExpanded(i));
        }
        // The packed group position is turned into a flat row index among the list's children; the
        // last argument is passed as the id.
        int group = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        list.performItemClick(list.getChildAt(group), group, 1);
        // A tap on group 1's header leaves the group expanded.
        assertTrue(list.isGroupExpanded(1));

        find(list, TextView.class, v -> v.getText().toString().equals("0903 99 000")).performClick();
        idle();
        // A number shown with spaces is dialled with the spaces removed.
        assertEquals("Do you want to call 090399000?", confirm());
        assertEquals("tel:090399000", shadowOf(activity).getNextStartedActivity().getDataString());

        find(list, TextView.class, v -> v.getText().toString().equals("www.pharmacie.example")).performClick();
        // A site shown without a scheme is opened with http added, while one that has a scheme
        // keeps it.
        assertEquals("http://www.pharmacie.example", browsed(activity));
        find(list, TextView.class, v -> v.getText().toString().equals("https://www.dentists.example")).performClick();
        assertEquals("https://www.dentists.example", browsed(activity));
    }

    // ---- Assistance

    @Test
    public void assistanceCallsTheNumbersOfTheMainCardAndAddsTheContact() {
        DrawerActivity_ activity = start(DKV_CARD, R.id.buttonAssistance);
        AssistanceFragment fragment = (AssistanceFragment) current(activity);
        assertEquals("Assistance in Belgium\n+32 2 000 00 03", fragment.inBelgiumButton.getText().toString());
        assertEquals("Assistance abroad\n+32 2 000 00 01", fragment.outOfBelgiumButton.getText().toString());

        fragment.outOfBelgiumButton.performClick();
        idle();
        // The dialled number writes the + as 00 and drops the spaces: +32 2 000 00 01 becomes
        // 003220000001.
        assertEquals("Do you want to call 003220000001?", confirm());
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:003220000001", call.getDataString());
        fragment.inBelgiumButton.performClick();
        idle();
        assertEquals("Do you want to call 003220000003?", confirm());
        assertEquals("tel:003220000003", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals(View.VISIBLE, fragment.addToContactsButton.getVisibility());
        fragment.addToContactsButton.performClick();
        idle();
        assertEquals("Add Medi-Card Assistance to your contacts?", confirm());
        List<ContentProviderOperation> operations = shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        // Four operations make up the contacts batch: the raw contact first, then data rows that
        // refer back to it.
        assertEquals(4, operations.size());
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, operations.get(0).getUri());
        // Gives the raw contact insert the id 7, so the back references of the later operations
        // can be resolved.
        ContentProviderResult[] rawContact = {new ContentProviderResult(Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, "7"))};
        // With one result available, the name row's raw contact id resolves to 7.
        ContentValues name = operations.get(1).resolveValueBackReferences(rawContact, 1);
        assertEquals("Medi-Card Assistance", name.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        assertEquals(7L, (long) name.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        ContentValues phone = operations.get(2).resolveValueBackReferences(rawContact, 1);
        // The added contact carries the abroad number.
        assertEquals("+32 2 000 00 01", phone.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        assertEquals(activity.getString(R.string.new_contact_added), ShadowToast.getTextOfLatestToast());
        // Once the contact is added, the button is hidden.
        assertEquals(View.GONE, fragment.addToContactsButton.getVisibility());
    }

    @Test
    public void assistanceOfTheOtherTypeHasOnlyItsAbroadNumber() {
        DrawerActivity_ activity = start(GENERALI_CARD, R.string.drawer_item_assistance);
        AssistanceFragment fragment = (AssistanceFragment) current(activity);
        // This card's assistance has no Belgian number, so that button and its flag are hidden.
        assertEquals(View.GONE, fragment.inBelgiumButton.getVisibility());
        assertEquals(View.GONE, fragment.belgiumImageView.getVisibility());
        assertEquals("Assistance abroad\n+32 2 000 00 02", fragment.outOfBelgiumButton.getText().toString());
        fragment.outOfBelgiumButton.performClick();
        idle();
        assertEquals("Do you want to call 003220000002?", confirm());
        assertEquals("tel:003220000002", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void assistanceWithoutACardAsksForOne() {
        host.signIn(DKV_CARD);
        UserManager userManager = UserManager_.getInstance_(RuntimeEnvironment.getApplication());
        DKVUser user = userManager.get();
        user.getMedicards().clear();
        // Clearing the cards and persisting the user leaves the user without any card.
        userManager.update(user);
        DrawerActivity_ activity = launch(R.string.drawer_item_assistance);
        ((AssistanceFragment) current(activity)).outOfBelgiumButton.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.need_medicard_to_call), message(dialog));
        // button1 is the dialog's positive button. Pressing it starts nothing here.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void assistanceContactAlreadyPresentIsNotOfferedAgain() {
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME));
        contacts.setResults(new Object[][]{{1L, "+32 2 000 00 01", "Medi-Card Assistance"}});
        // Registered for the phone lookup URI of the abroad number, so a lookup of that number
        // finds the existing contact and the button stays hidden.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+32 2 000 00 01")), contacts);
        DrawerActivity_ activity = start(DKV_CARD, R.string.drawer_item_assistance);
        assertEquals(View.GONE, ((AssistanceFragment) current(activity)).addToContactsButton.getVisibility());
    }

    // ---- QR code

    @Test
    public void qrCodeScanReturnsTheFirstCode() {
        // Nothing in the app starts this screen: it is started as a caller would, with its builder.
        grantPermissions();
        // The activity is built from its generated intent builder and driven to resumed.
        ScanQrCodeActivity_ activity = Robolectric.buildActivity(ScanQrCodeActivity_.class,
                ScanQrCodeActivity_.intent(RuntimeEnvironment.getApplication()).get()).setup().get();
        assertEquals(activity.getString(R.string.scan_qrcode_title), activity.getSupportActionBar().getTitle().toString());
        ScanQrCodeFragment fragment = (ScanQrCodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.scanQrCodeFragment);
        // A scanner result sets RESULT_OK with the text in the "qrCode" extra and finishes the
        // screen.
        fragment.handleResult(new Result("https://qr.example/42", null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://qr.example/42", shadowOf(activity).getResultIntent().getStringExtra("qrCode"));
        assertTrue(activity.isFinishing());
    }

    // ---- Helpers

    private static void grantPermissions() {
        // Phone, location and contacts permissions are granted, so screens go straight to their
        // actions instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * Signs in with the given card and opens a screen: a view id is a Home button, a string the
     * name of a drawer item.
     */
    private DrawerActivity_ start(String card, int entry) {
        host.signIn(card);
        return launch(entry);
    }

    private DrawerActivity_ launch(int entry) {
        grantPermissions();
        // The PIN was just entered: the lock library's last active time is now.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("LAST_ACTIVE_MILLIS", System.currentTimeMillis()).commit();
        DrawerActivity_ activity = host.launch(DrawerActivity_.class).get();
        idle();
        // The resource type tells a view id from a string, which selects how the screen is
        // reached.
        if (activity.getResources().getResourceTypeName(entry).equals("id")) {
            activity.findViewById(entry).performClick();
        } else {
            String name = activity.getString(entry);
            // The drawer's list is the first RecyclerView under the decor view; laying it out
            // creates its rows.
            RecyclerView drawer = find(activity.getWindow().getDecorView(), RecyclerView.class, v -> true);
            layout(drawer);
            tap(find(drawer, TextView.class, t -> name.contentEquals(t.getText())));
        }
        idle();
        return activity;
    }

    /** Taps a text where it listens: on itself or on the row that holds it. */
    private static void tap(View view) {
        // Walks up from the text to its nearest ancestor that has a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static Fragment current(DrawerActivity_ activity) {
        // The fragment that the drawer shows in its container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static HospitalActivity_ openHospital(DrawerActivity_ activity, int index) {
        // The fragment is looked up again each time, since the one that is current can change.
        map(((HospitalsFragment) current(activity)).mapView).getMarkers().get(index).showInfoWindow();
        find(((HospitalsFragment) current(activity)).mapView, MapCalloutView.class, v -> true).performClick();
        HospitalActivity_ hospital = TestHost.next(activity, HospitalActivity_.class).get();
        idle();
        return hospital;
    }

    private static GoogleMap map(MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        // The map arrives through a callback. idle runs it so the array holds the map; otherwise
        // null would be returned.
        view.getExtendedMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static List<String> titles(List<Marker> markers, boolean visibleOnly) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers) {
            if (!visibleOnly || marker.isVisible()) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    /**
     * Group views are built from the adapter rather than taken from the list's children, so
     * collapsed or off-screen groups count too.
     */
    private static List<String> groupTitles(ExpandableListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            View row = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            titles.add(find(row, TextView.class, v -> true).getText().toString());
        }
        return titles;
    }

    /** The message of the latest dialog, after tapping its positive button. */
    private static String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String message = message(dialog);
        // button1 is the positive button; idle runs whatever it posts.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        return message;
    }

    private static String message(Dialog dialog) {
        // Reads the dialog's standard message view; a dialog without one makes this throw.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The address that the last started activity, a browser chooser, was to open. */
    private static String browsed(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real VIEW intent in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    private static void layout(View view) {
        // Exactly 1080 by 5000 px, so even a long list creates all its rows at once.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 5000);
    }

    private static void idle() {
        // Runs the posted work that is due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first: the root itself, then each child in order. The first match wins, and
     * null means none was found.
     */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
