/*
 * Shows one hospital passed as an intent extra. The screen has a toolbar with the hospital's name,
 * its address and logo, a map with a marker centred on it, and buttons to call, open the website
 * or get directions. The activity finishes when the extra is missing. MapView's lifecycle is
 * forwarded from the activity callbacks. The map is requested asynchronously and kept in the map
 * field once onMapReady delivers it. The location and call methods are marked with the permissions
 * they use.
 */
package be.raldavex.dkvbelgium;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
@EActivity(R.layout.hospital)
public class HospitalActivity extends DKVActivity implements OnMapReadyCallback {

    @SystemService LocationManager locationManager;

    @ViewById Toolbar toolbar;
    @ViewById MapView mapView;
    @ViewById TextView addressTextView;
    @ViewById ImageView imageView;
    @ViewById Button callButton;
    @ViewById Button websiteButton;
    @ViewById Button directionsButton;

    @Extra MapListItem hospital;

    @AfterExtras
    void afterExtras() {
        if (hospital == null) {
            finish();
            return;
        }
    }

    @AfterViews
    void afterViews() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigateUp());
        getSupportActionBar().setTitle(hospital.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A null bundle means the map restores no saved state.
        mapView.onCreate(null);
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Without Play services the map is not started, and the address, button and logo setup
        // below is skipped too. An error dialog appears only when the user can resolve the
        // problem.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 1122).show();
            }
            return;
        }

        mapView.onResume();
        // The map arrives later through onMapReady, which sets the map field.
        mapView.getExtendedMapAsync(this);

        // Three lines, each ending in a newline: for example name "St X", address "Rue 1", zip
        // "1000" and city "Brussels" give "St X", "Rue 1", "1000 - Brussels".
        String text = hospital.getName() + "\n"
                + hospital.getAddress1() + "\n"
                + hospital.getZip() + " - " + hospital.getCity() + "\n";

        addressTextView.setText(text);
        // A button is hidden when its field is blank, so its click handler runs only when the
        // value is present.
        callButton.setVisibility(Utils.isBlank(hospital.getPhone()) ? View.GONE : View.VISIBLE);
        websiteButton.setVisibility(Utils.isBlank(hospital.getWebsite()) ? View.GONE : View.VISIBLE);
        directionsButton.setVisibility(Utils.isBlank(hospital.getAddress1()) ? View.GONE : View.VISIBLE);

        Bitmap logo = hospital.getLogoBitmap(HospitalActivity.this, true);
        // A null logo leaves the image view as the layout defines it.
        if (logo != null) {
            imageView.setImageBitmap(logo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
        // map is non-null only after onMapReady, so on a later start my-location is enabled again
        // and the camera is re-centred.
        if (map != null) {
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

    /**
     * Null until onMapReady runs.
     */
    private GoogleMap map;

    @UiThread
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        enableMyLocation(googleMap);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        LatLng latLng = new LatLng(hospital.getLatitude(), hospital.getLongitude());
        boundsBuilder.include(latLng);
        // The marker carries the hospital object as data. Its snippet puts both address lines on
        // separate lines.
        MarkerOptions options = new MarkerOptions()
                .position(latLng)
                .title(hospital.getName())
                .data(hospital)
                .snippet(hospital.getAddress1()+"\n"+hospital.getAddress2());

        BitmapDescriptor descriptor = hospital.getLogoBitmapDescriptor(this, false);
        if (descriptor != null) {
            options.icon(descriptor);
        }
        googleMap.addMarker(options);
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void enableMyLocation(GoogleMap googleMap) {
        // Shows the device's position on the map but hides the built-in button for jumping to it.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setMyLocationEnabled(true);
        refreshMyLocationAndZoomIn();
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void refreshMyLocationAndZoomIn() {
        // Guards calls made before the map is ready. The camera goes to the hospital at zoom 11,
        // not to the device's position.
        if (map == null) return;
        if (hospital != null) {
            LatLng latLng = new LatLng(hospital.getLatitude(), hospital.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11));
        }
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callNumber(final String phoneNumber) {
        // Dialling needs a confirmation: No just closes the dialog, and Yes starts ACTION_CALL on
        // a tel: URI, which places the call directly and is why CALL_PHONE is needed.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HospitalActivity.this, R.style.DKVDialogTheme);
        alertDialog.setTitle(getString(R.string.emergency_call_dialog_title));
        alertDialog.setMessage(getString(R.string.emergency_call_dialog_message, phoneNumber));
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
            dialog.dismiss();
            String uri = "tel:" + phoneNumber;
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        });
        alertDialog.show();
    }

    @Click(R.id.directionsButton)
    void directionsButtonClick() {
        // Locale.US keeps a dot as the decimal separator. %% prints a literal percent sign, so %2C
        // is the encoded comma between the coordinates. For example, latitude 50.85 and longitude
        // 4.35 give destination=50.8500000%2C4.3500000.
        String url = String.format(Locale.US, "https://www.google.com/maps/dir/?api=1&destination=%.7f%%2C%.7f",
                hospital.getLatitude(), hospital.getLongitude());
        Utils.openUrlInBrowser(HospitalActivity.this, url, hospital.getName());
    }

    @Click(R.id.callButton)
    void callButtonClick() {
        callNumber(hospital.getPhone());
    }

    @Click(R.id.websiteButton)
    void websiteButtonClick() {
        // The stored website string is passed on as is.
        Utils.openUrlInBrowser(HospitalActivity.this, hospital.getWebsite(), hospital.getName());
    }
}
