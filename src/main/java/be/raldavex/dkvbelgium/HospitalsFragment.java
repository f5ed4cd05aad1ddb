/*
 * Shows hospitals from a bundled CSV resource as clustered markers on a map, with a search box
 * that filters them. afterViews checks Play Services, starts loading the map, configures the
 * always-open search view and parses the resource into allHospitals. When the map arrives,
 * onMapReady sets up clustering, info windows and taps, then adds one marker per hospital and
 * zooms to fit them. Each text change recomputes filterText and filteredHospitals and then only
 * toggles marker visibility. The two lists and filterText are saved with instance state, while the
 * map reference is held only once ready.
 */
package be.raldavex.dkvbelgium;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageButton;

import com.Ostermiller.util.ExcelCSVParser;
import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
@EFragment(R.layout.hospitals)
public class HospitalsFragment extends DKVFragment implements OnMapReadyCallback {

  @ViewById
  MapView mapView;

  @ViewById
  MaterialSearchView searchView;

  @InstanceState
  ArrayList<MapListItem> allHospitals;

  @InstanceState
  ArrayList<MapListItem> filteredHospitals;

  private GoogleMap map;

  @InstanceState
  String filterText;

  @AfterViews
  void afterViews() {
    // A null bundle means the map view does not restore any saved state of its own.
    this.mapView.onCreate(null);
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
    if (errorCode != ConnectionResult.SUCCESS) {
      // Without Play Services the map is not set up at all; show the resolution dialog when possible.
      if (googleApiAvailability.isUserResolvableError(errorCode)) {
        googleApiAvailability.getErrorDialog(getActivity(), errorCode, 1122).show();
      }
      // Returning here leaves the search view unset and allHospitals empty, so later code that
      // uses them runs without data.
      return;
    }
    this.mapView.onResume();
    this.mapView.getExtendedMapAsync(this);

    this.searchView.setVoiceSearch(true);
    Drawable icon = getResources().getDrawable(R.drawable.ic_action_action_search);
    icon = DrawableCompat.wrap(icon);
    DrawableCompat.setTint(icon, getResources().getColor(R.color.medium_grey));
    this.searchView.setBackIcon(icon);
    final ImageButton backButton = this.searchView.findViewById(R.id.action_up_btn);
    // Disables the search view's up button; the search is then opened straight away and kept
    // shown.
    backButton.setEnabled(false);

    this.searchView.showSearch();
    this.searchView.clearFocus(); // Make sure it does not initially pop up the keyboard
    this.searchView.hideKeyboard(this.searchView);

    // Any read or parse failure becomes a RuntimeException, so a bad resource stops setup instead
    // of showing an empty map.
    try {
      this.allHospitals = this.readListItemsFromRawResource(R.raw.hospitals);
      // Both fields point at the same list object until a filter of three or more characters
      // builds a separate one.
      this.filteredHospitals = this.allHospitals;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onResume() {
    if (this.mapView != null) {
      this.mapView.onResume();
    }
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The listener is attached on each start, after afterViews has bound searchView.
    this.searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
      public boolean onQueryTextSubmit(String query) {
        Utils.hideKeyboardFor(HospitalsFragment.this.searchView, getContext());
        return true;
      }

      public boolean onQueryTextChange(String newText) {
        // Filter the markers on the map; queries shorter than 3 characters clear the filter.
        HospitalsFragment.this.filterText = newText.length() < 3 ? null : newText;
        HospitalsFragment.this.applyFilter();
        HospitalsFragment.this.refreshView();
        return true;
      }
    });
  }

  @Override
  public void onDestroy() {
    if (this.mapView != null) {
      this.mapView.onDestroy();
    }
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (this.mapView != null) {
      this.mapView.onLowMemory();
    }
  }

  private void applyFilter() {
    // A blank or null filter reuses allHospitals itself rather than a copy.
    if (Utils.isBlank(this.filterText)) {
      this.filteredHospitals = this.allHospitals;
      return;
    }

    // Each pass rebuilds from allHospitals, not from the previous result, so deleting characters
    // widens the match again.
    this.filteredHospitals = new ArrayList<>();
    for (MapListItem item : this.allHospitals) {
      if (item.matchesText(this.filterText)) {
        this.filteredHospitals.add(item);
      }
    }
  }

  /**
   * Markers are never removed here, only shown or hidden. Membership uses the list's contains and
   * so depends on MapListItem equality.
   */
  private void refreshView() {
    if (!this.isAdded()) {
      return;
    }

    if (this.map == null) {
      return;
    }

    for (Marker marker : this.map.getMarkers()) {
      MapListItem item = (MapListItem) marker.getData();
      if (item.getLatitude() != null && item.getLongitude() != null) {
        marker.setVisible(this.filteredHospitals.contains(item));
      } else {
        marker.setVisible(false); // If latitude or longitude not set, hide marker.
      }
    }
  }

  @Override
  public void onMapReady(GoogleMap map) {
    // The map arrives asynchronously, possibly after the fragment has been detached; in that case
    // nothing is set up and map stays null.
    if (!this.isAdded()) {
      return;
    }

    this.map = map;

    ClusteringSettings clusteringSettings = new ClusteringSettings();
    clusteringSettings.addMarkersDynamically(true);
    clusteringSettings.enabled(true);
    // The provider is asked for options for each cluster and returns the same cluster icon every
    // time when one is available.
    clusteringSettings.clusterOptionsProvider(clusters -> {
      ClusterOptions clusterOptions = new ClusterOptions();
      BitmapDescriptor icon = MapListItem.getClusterBitmapDescriptor(HospitalsFragment.this.getContext());
      if (icon!= null) {
        clusterOptions.icon(icon);
      }
      return clusterOptions;
    });
    enableMyLocation(map);
    map.setClustering(clusteringSettings);
    map.getUiSettings().setZoomControlsEnabled(false);
    GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {
      @Override
      public View getInfoWindow(Marker marker) {
        MapCalloutView view = MapCalloutView_.build(getActivity());
        view.setMarker(marker);
        return view;
      }

      @Override
      public View getInfoContents(Marker marker) {
        return null;
      }
    };
    map.setInfoWindowAdapter(adapter);
    // Taps on cluster info windows only close them; a single hospital's window opens
    // HospitalActivity_ with that marker's item.
    map.setOnInfoWindowClickListener(marker -> {
      marker.hideInfoWindow();
      if (marker.isCluster()) {
        return;
      }
      HospitalActivity_.intent(HospitalsFragment.this.getContext())
          .hospital((MapListItem) marker.getData())
          .start();
    });
    this.addMarkersToMap();
  }

  @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
  void enableMyLocation(GoogleMap map) {
    map.setMyLocationEnabled(true);
  }

  /**
   * Expects a header row followed by rows of exactly 14 comma-separated columns; lines starting
   * with "#" are skipped. Columns 0, 8 and 11 are not read. The stream is closed only when parsing
   * finishes without an exception.
   */
  private ArrayList<MapListItem> readListItemsFromRawResource(int resourceId) throws IOException, ParseException {
    InputStream stream = this.getResources().openRawResource(resourceId);
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    ArrayList<MapListItem> hospitals = new ArrayList<>();
    final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    final int expectedColumnCount = 14;
    final ExcelCSVParser excelCSVParser = new ExcelCSVParser(reader, ',');
    excelCSVParser.setCommentStart("#");
    String[] stringArray = excelCSVParser.getLine(); // Read and ignore header row
    while ((stringArray = excelCSVParser.getLine()) != null) {
      if (stringArray.length!= expectedColumnCount) {
        // The message and error offset both carry the parser's last line number, so a bad row can
        // be located in the resource.
        throw new ParseException(String.format(Locale.US, "Expected %d columns on line #%d, found %d: %s", expectedColumnCount, excelCSVParser.getLastLineNumber(), stringArray.length, Arrays.toString(stringArray)), excelCSVParser.getLastLineNumber());
      }
      MapListItem hospital = new MapListItem();
      hospital.setName(stringArray[1]);
      hospital.setStreet(stringArray[2]);
      hospital.setZip(stringArray[3]);
      hospital.setCity(stringArray[4]);
      hospital.setCountry(stringArray[5]);
      // Parsed with a US number format, so "50.8466" gives 50.8466. A comma would be taken as a
      // grouping separator, so "50,8466" becomes 508466. Text that does not start with a number
      // throws ParseException.
      hospital.setLatitude(numberFormat.parse(stringArray[6]).doubleValue());
      hospital.setLongitude(numberFormat.parse(stringArray[7]).doubleValue());
      hospital.setPhone(stringArray[9]);
      hospital.setSearchString(stringArray[10]);
      hospital.setLogoId(String.valueOf(excelCSVParser.getLastLineNumber())); // the line number serves as logo id
      hospital.setWebsite(stringArray[12]);
      hospital.setEmail(stringArray[13]);
      hospitals.add(hospital);
    }
    reader.close();
    return hospitals;
  }

  private void addMarkersToMap() {
    if (!this.isAdded()) {
      return;
    }

    if (this.map == null) {
      return;
    }

    // The guards above make sure doAddMarkers only runs with a ready map and an attached fragment.
    this.doAddMarkers();
  }

  @UiThread
  void doAddMarkers() {
    // One option per hospital is built, including hospitals hidden by the current filter.
    // Visibility is left to refreshView.
    List<MarkerOptions> markerOptions = new ArrayList<>(this.allHospitals.size());
    Context context = getContext();
    for (MapListItem item : this.allHospitals) {
      // Latitude and longitude are unboxed here, so every item must have both set; items read from
      // the CSV always do.
      LatLng latLng = new LatLng(item.getLatitude(), item.getLongitude());
      MarkerOptions options = new MarkerOptions()
          .position(latLng)
          .title(item.getName())
          .data(item)
          .snippet(item.getAddress1() + "\n" + item.getAddress2());
      BitmapDescriptor icon = item.getLogoBitmapDescriptor(context, false);
      if (icon!= null) {
        options.icon(icon);
      }
      markerOptions.add(options);
    }
    this.zoomIntoDefault(markerOptions);
  }

  /**
   * Replaces the markers on the map and zooms so that all of them are visible.
   */
  @UiThread
  void zoomIntoDefault(List<MarkerOptions> markerOptions) {
    if (!this.isAdded()) {
      return;
    }
    // Clearing first means that repeated calls replace the markers instead of duplicating them.
    this.map.clear();
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    for (MarkerOptions options : markerOptions) {
      boundsBuilder.include(options.getPosition());
      this.map.addMarker(options);
    }
    // The full display size is used as the map size, with 60 pixels of padding on each side.
    int width = this.getResources().getDisplayMetrics().widthPixels;
    int height = this.getResources().getDisplayMetrics().heightPixels;
    // LatLngBounds.Builder.build throws when nothing was included, so an empty hospital list fails
    // here.
    LatLngBounds latLngBounds = boundsBuilder.build();
    this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, 60)); // padding of 60 pixels around
  }
}
