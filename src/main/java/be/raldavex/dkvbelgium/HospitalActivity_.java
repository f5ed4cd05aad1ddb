/*
 * Subclass of HospitalActivity that fills its fields, binds views and clicks, reads the launch
 * extra and routes the permission-guarded actions. onCreate runs init_ before super.onCreate, with
 * this activity's own view-change notifier installed. The later setContentView then fires
 * onViewChanged, which finds views, attaches button listeners and calls afterViews.
 * permissionDispatcherCalled_ makes each guarded method alternate between passing through
 * HospitalActivityPermissionsDispatcher and running the parent's code. The dispatcher's call back
 * into the same method therefore reaches the real implementation. IntentBuilder_ starts this
 * activity with a hospital item attached.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HospitalActivity_
    extends be.raldavex.dkvbelgium.HospitalActivity
    implements HasViews, OnViewChangedListener {

  public static final String HOSPITAL_EXTRA = "hospital";
  /**
   * True between handing a guarded call to the dispatcher and the dispatcher calling back, or
   * until the permission result arrives.
   */
  private boolean permissionDispatcherCalled_ = false;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier is swapped in only around init_ and super.onCreate, so
    // registerOnViewChangedListener in init_ attaches this activity to its own notifier; restoring
    // the previous one afterwards leaves any outer notifier as it was.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // View fields such as mapView and the button listeners are assigned here, only after
    // super.onCreate has returned.
    setContentView(R.layout.hospital);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    //noinspection unchecked
    return this.findViewById(id);
  }

  /**
   * injectExtras_ runs last, so that when afterExtras is reached the preferences, drawables,
   * colours, location manager and event bus are already set.
   */
  private void init_(Bundle savedInstanceState) {
    preferences = new be.raldavex.dkvbelgium.DKVPreferences_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
    transparent = ContextCompat.getColor(this, R.color.transparent);
    background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    eventBus = EventBus_.getInstance_(this);
    injectExtras_();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Every setContentView variant notifies, so each content change reruns onViewChanged,
    // rebinding the views and calling afterViews again.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static HospitalActivity_.IntentBuilder_ intent(Context context) {
    return new HospitalActivity_.IntentBuilder_(context);
  }

  public static HospitalActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new HospitalActivity_.IntentBuilder_(fragment);
  }

  public static HospitalActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new HospitalActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    searchView = (MaterialSearchView) hasViews.internalFindViewById(R.id.searchView);
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
    mapView = (MapView) hasViews.internalFindViewById(R.id.mapView);
    imageView = (ImageView) hasViews.internalFindViewById(R.id.imageView);
    addressTextView = (TextView) hasViews.internalFindViewById(R.id.addressTextView);
    directionsButton = (Button) hasViews.internalFindViewById(R.id.directionsButton);
    callButton = (Button) hasViews.internalFindViewById(R.id.callButton);
    websiteButton = (Button) hasViews.internalFindViewById(R.id.websiteButton);
    // A layout without one of these ids yields null, and that button simply gets no listener.
    if (directionsButton != null) {
      directionsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          HospitalActivity_.this.directionsButtonClick();
        }
      });
    }
    if (callButton != null) {
      callButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          HospitalActivity_.this.callButtonClick();
        }
      });
    }
    if (websiteButton != null) {
      websiteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          HospitalActivity_.this.websiteButtonClick();
        }
      });
    }
    afterViews();
  }

  private void injectExtras_() {
    // With no extras, or no "hospital" key, hospital keeps its previous value; afterExtras is
    // called in every case.
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey(HOSPITAL_EXTRA)) {
        this.hospital = (MapListItem) extras_.getSerializable(HOSPITAL_EXTRA);
      }
    }
    afterExtras();
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Replacing the intent rereads the hospital extra, so the new intent's item takes effect.
    injectExtras_();
  }

  @Override
  public void onMapReady(final GoogleMap map) {
    // Defers the parent's map setup to the UI thread with no delay, whichever thread delivered the
    // map.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        HospitalActivity_.super.onMapReady(map);
      }
    }
    , 0L);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The parent sees the result first, then the dispatcher may run the parked action; the flag is
    // reset afterwards so the next guarded call starts with a permission check again.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    HospitalActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    permissionDispatcherCalled_ = false;
  }

  @Override
  void enableMyLocation(GoogleMap map) {
    // Example: the first call sets the flag and asks the dispatcher. If the permission is held,
    // the dispatcher calls back at once; the flag is true, so it is reset and super runs. If the
    // permission is not held, the flag stays true until the result arrives, and the grant's
    // callback then runs super.
    if (!permissionDispatcherCalled_) {
      permissionDispatcherCalled_ = true;
      HospitalActivityPermissionsDispatcher.enableMyLocationWithPermissionCheck(this, map);
    } else {
      permissionDispatcherCalled_ = false;
      super.enableMyLocation(map);
    }
  }

  @Override
  void refreshMyLocationAndZoomIn() {
    if (!permissionDispatcherCalled_) {
      permissionDispatcherCalled_ = true;
      HospitalActivityPermissionsDispatcher.refreshMyLocationAndZoomInWithPermissionCheck(this);
    } else {
      permissionDispatcherCalled_ = false;
      super.refreshMyLocationAndZoomIn();
    }
  }

  @Override
  void callNumber(String phoneNumber) {
    if (!permissionDispatcherCalled_) {
      permissionDispatcherCalled_ = true;
      HospitalActivityPermissionsDispatcher.callNumberWithPermissionCheck(this, phoneNumber);
    } else {
      permissionDispatcherCalled_ = false;
      super.callNumber(phoneNumber);
    }
  }

  /**
   * Builds the launch intent for HospitalActivity_ from a context, a framework fragment or a
   * support fragment. The fragment is remembered so that results go back to it.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<HospitalActivity_.IntentBuilder_> {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, HospitalActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), HospitalActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), HospitalActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The launcher is chosen in this order: support fragment, framework fragment, activity
      // context. A plain non-activity context starts the activity with no request code, so no
      // result is delivered.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    public HospitalActivity_.IntentBuilder_ hospital(MapListItem hospital) {
      // Uses the same key injectExtras_ reads, so the item arrives as the activity's hospital.
      return super.extra(HOSPITAL_EXTRA, hospital);
    }
  }
}
