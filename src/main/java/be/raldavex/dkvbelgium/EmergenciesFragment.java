/*
 * Fragment with a map centred on the user's last known location and an expandable list of
 * emergency contacts grouped in sections. afterViews first checks Google Play Services. Only if
 * they are available does it start the map asynchronously and attach the list adapter, which loads
 * the sections from a raw JSON resource chosen by the saved language. onMapReady stores the map
 * and enables the my-location layer, and onStart retries locating until the camera has moved once.
 * The MapView lifecycle is forwarded by hand from the fragment callbacks, and tapping a contact
 * asks for confirmation before calling its number.
 */
package be.raldavex.dkvbelgium;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.OnMapReadyCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.io.IOUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;

@EFragment(R.layout.emergencies)
@RuntimePermissions
@OptionsMenu(R.menu.emergencies_menu)
public class EmergenciesFragment
        extends DKVFragment
        implements OnMapReadyCallback
{

    @ViewById
    ExpandableListView listView;

    @ViewById
    MapView mapView;

    @SystemService
    LocationManager locationManager;

    @Bean
    UserManager userManager;

    @DrawableRes
    Drawable triangle_down;

    @DrawableRes
    Drawable triangle_up;

    @Pref
    DKVPreferences_ preferences;

    /**
     * Null until onMapReady delivers it; it stays null if Play Services were unavailable.
     */
    private GoogleMap map;

    /**
     * Set once the camera has moved to a known location; until then every onStart tries again.
     */
    private boolean locatedUser;

    @AfterViews
    void afterViews() {
        // MapView needs onCreate before any other call; passing null means no saved map state is
        // restored.
        mapView.onCreate(null);
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(getContext());
        // On failure the map is never requested and the list gets no adapter; a resolvable problem
        // shows the Play Services dialog with request code 1122.
        if (status != ConnectionResult.SUCCESS) {
            // If Google Play Services is not available
            if (apiAvailability.isUserResolvableError(status)) {
                apiAvailability.getErrorDialog(getActivity(), status, 1122).show();
            }
            return;
        }
        mapView.onResume();
        // The map arrives later through onMapReady; nothing here touches map yet.
        mapView.getExtendedMapAsync(this);
        listView.setAdapter(new Adapter());
        // The default indicators are removed because each group row draws its own triangle.
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
        // Retries only when a map exists and no location has been shown yet, for example when the
        // last known location was null on the first attempt.
        if (map != null && !locatedUser) {
            enableMyLocation(map);
        }
    }

    @Override
    public void onStop() {
        if (mapView != null) {
            mapView.onStop();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @OptionsItem(R.id.menuItemHelp)
    void menuItemHelpClick() {
        new AlertDialog.Builder(getContext(), R.style.DKVDialogTheme)
                .setMessage(R.string.emergencies_help_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @UiThread
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        map.getUiSettings().setZoomControlsEnabled(false);

        // Each tap on the my-location button also re-reads the last known location and zooms to
        // it.
        map.setOnMyLocationButtonClickListener(() -> {
            refreshMyLocationAndZoomIn();
            // Returns false so that we don't consume the event and the default behavior still
            // occurs (the camera animates to the user's current position).
            return false;
        });

        // The async callback may arrive after the fragment was removed; enabling location is
        // skipped in that case.
        if (isAdded()) {
            enableMyLocation(map);
        }
    }

    @NeedsPermission(ACCESS_FINE_LOCATION)
    void enableMyLocation(final GoogleMap map) {
        if (!isAdded()) return;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setMyLocationEnabled(true);
        refreshMyLocationAndZoomIn();
    }

    @NeedsPermission(ACCESS_FINE_LOCATION)
    void refreshMyLocationAndZoomIn() {
        // Returns silently when detached, before the map exists, or when the network provider has
        // no cached fix; no new fix is requested.
        if (!isAdded()) return;
        if (map == null) {
            return;
        }
        @SuppressLint("MissingPermission")
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            return;
        }
        LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
        CameraUpdate yourLocation = CameraUpdateFactory
                .newLatLngZoom(coordinate, 17);
        map.animateCamera(yourLocation);
        locatedUser = true;
    }

    private EmergencySection[] loadData() {
        // The preferred language decides the file; a Language with no locale falls back to the
        // device locale.
        Language language = Language.fromLanguage(preferences.language().get());
        Locale languageLocale = language.getLocale();
        if (languageLocale == null) {
            languageLocale = Locale.getDefault();
        }

        // Load JSON data from file.
        int resourceId = R.raw.sos_urgencies_en;
        // Only language codes are compared, so for example nl-BE and nl-NL both pick the Dutch
        // file; any language other than Dutch, French or German keeps English.
        if (Language.DUTCH.getLocale().getLanguage().equals(languageLocale.getLanguage())) {
            resourceId = R.raw.sos_urgencies_nl;
        } else if (Language.FRENCH.getLocale().getLanguage().equals(languageLocale.getLanguage())) {
            resourceId = R.raw.sos_urgencies_fr;
        } else if (Language.GERMAN.getLocale().getLanguage().equals(languageLocale.getLanguage())) {
            resourceId = R.raw.sos_urgencies_de;
        }
        // Open the json file.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(resourceId), "UTF-8"));
            // Read as UTF-8 and parsed by Utils.JSON into an EmergencySection array.
            return Utils.JSON.readValue(reader,
                    EmergencySection[].class
            );
        } catch (Exception e) {
            // Any open or parse failure is logged and rethrown as AssertionError, so the adapter
            // is never built on partial data.
            Log.e("SOS", "SOS emergencies file could not be deserialized", e);
            throw new AssertionError("SOS emergencies file could not be deserialized");
        } finally {
            // closeQuietly also accepts the null reader left when opening failed.
            IOUtils.closeQuietly(reader);
        }
    }

    @NeedsPermission(CALL_PHONE)
    void callNumber(final String number) {
        // Shows a yes/no dialog naming the number. Only yes starts ACTION_CALL, which places the
        // call immediately without the dialer's own confirmation.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(),
                R.style.DKVDialogTheme);
        builder.setTitle(getString(R.string.emergency_call_dialog_title));
        builder.setMessage(getString(R.string.emergency_call_dialog_message, number));
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            dialog.dismiss();
            // Call the number directly.
            String url = "tel:" + number;
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        });
        builder.show();
    }

    private class Adapter
            extends BaseExpandableListAdapter
    {

        /**
         * Loaded once when the adapter is created in afterViews, on the main thread; list
         * positions never change afterwards.
         */
        private final EmergencySection[] data = loadData();

        @Override
        public int getGroupCount() {
            return data.length;
        }

        @Override
        public EmergencySection getGroup(int groupPosition) {
            return data[groupPosition];
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getGroup(groupPosition).getSectionItems().length;
        }

        @Override
        public EmergencySection.Item getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).getSectionItems()[childPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids encode both positions, e.g. group 2, child 5 gives 2*1000+5 = 2005; they
            // stay distinct only while every group has fewer than 1000 children.
            return groupPosition * 1000 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids derive from positions in a fixed array, so they never change during the
            // adapter's life.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent
        ) {
            // Reuses a recycled row of the right type; otherwise builds a new one.
            EmergencyGroupListItemView groupView
                    = convertView instanceof EmergencyGroupListItemView
                    ? (EmergencyGroupListItemView) convertView
                    : EmergencyGroupListItemView_.build(getContext());
            groupView.textView.setText(getGroup(groupPosition).getSectionTitle());
            // The arrow points up while the group is expanded and down while it is collapsed.
            groupView.imageView.setImageDrawable(isExpanded ? triangle_up : triangle_down);
            return groupView;
        }

        @Override
        public View getChildView(
                int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent
        ) {
            EmergencyLeafListItemView leafView = convertView instanceof EmergencyLeafListItemView
                    ? ((EmergencyLeafListItemView) convertView)
                    : EmergencyLeafListItemView_.build(getContext());
            final EmergencySection.Item item = getChild(groupPosition, childPosition);
            // The icon is read from the assets root as the item's icon name plus .png. A missing
            // file sets a null bitmap, so a recycled row shows no stale icon.
            try (InputStream icon = getResources().getAssets().open(item.getIcon() + ".png")) {
                leafView.imageView.setImageBitmap(BitmapFactory.decodeStream(icon));
            } catch (IOException e) {
                leafView.imageView.setImageBitmap(null);
            }
            // The title is shown bold on the first line with the subtitle below it, both passed
            // through HTML parsing.
            leafView.textView.setText(Html.fromHtml(
                    "<strong>" + item.getTitle() + "</strong><br>" + item.getSubTitle()
            ));
            // The listener is set again on every bind, so a recycled row always calls the phone
            // number of the item it currently shows.
            leafView.setOnClickListener(v -> callNumber(item.getPhone()));
            return leafView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

}
