/*
 * Runs three HospitalActivity actions (placing a call, enabling the my-location layer, refreshing
 * location and zooming in) only while the needed runtime permission is held. Each
 * *WithPermissionCheck method either calls the activity right away or asks Android for the
 * permission under its own request code. For the two actions with arguments, those arguments are
 * parked in a static pending request until the result arrives. onRequestPermissionsResult must
 * receive the activity's permission results; it runs the parked action or the refresh when the
 * grant succeeds, and clears the parked request either way.
 */
package be.raldavex.dkvbelgium;

import android.support.v4.app.ActivityCompat;

import com.androidmapsextensions.GoogleMap;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class HospitalActivityPermissionsDispatcher {

  /**
   * The request codes 6, 7 and 8 are the only way onRequestPermissionsResult tells which action a
   * result belongs to, so they must stay distinct.
   */
  private static final int REQUEST_CALLNUMBER = 6;

  private static final int REQUEST_ENABLEMYLOCATION = 7;

  private static final int REQUEST_REFRESHMYLOCATIONANDZOOMIN = 8;

  private static final String[] PERMISSION_CALLNUMBER = new String[]{
      "android.permission.CALL_PHONE"};

  private static final String[] PERMISSION_ENABLEMYLOCATION = new String[]{
      "android.permission.ACCESS_FINE_LOCATION"};

  /**
   * This is the same permission as PERMISSION_ENABLEMYLOCATION, but its separate request code lets
   * the result resume the refresh instead of enabling the layer.
   */
  private static final String[] PERMISSION_REFRESHMYLOCATIONANDZOOMIN = new String[]{
      "android.permission.ACCESS_FINE_LOCATION"};

  /**
   * Holds at most one parked call per action, so a second request before the first result replaces
   * it; for example, two taps with different numbers dial only the later number once granted.
   */
  private static GrantableRequest PENDING_CALLNUMBER;

  private static GrantableRequest PENDING_ENABLEMYLOCATION;

  private HospitalActivityPermissionsDispatcher() {
  }

  static void enableMyLocationWithPermissionCheck(HospitalActivity target, GoogleMap map) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ENABLEMYLOCATION)) {
      target.enableMyLocation(map);
    } else {
      // The pending request is stored before asking, so that the result handler can find it when
      // the grant comes back.
      PENDING_ENABLEMYLOCATION = new HospitalActivityEnableMyLocationPermissionRequest(target, map);
      ActivityCompat.requestPermissions(target, PERMISSION_ENABLEMYLOCATION, REQUEST_ENABLEMYLOCATION);
    }
  }

  static void refreshMyLocationAndZoomInWithPermissionCheck(HospitalActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REFRESHMYLOCATIONANDZOOMIN)) {
      target.refreshMyLocationAndZoomIn();
    } else {
      // Refresh needs no arguments, so nothing is parked; the result handler calls the activity
      // directly.
      ActivityCompat.requestPermissions(target, PERMISSION_REFRESHMYLOCATIONANDZOOMIN, REQUEST_REFRESHMYLOCATIONANDZOOMIN);
    }
  }

  static void callNumberWithPermissionCheck(HospitalActivity target, String phoneNumber) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLNUMBER)) {
      target.callNumber(phoneNumber);
    } else {
      PENDING_CALLNUMBER = new HospitalActivityCallNumberPermissionRequest(target, phoneNumber);
      ActivityCompat.requestPermissions(target, PERMISSION_CALLNUMBER, REQUEST_CALLNUMBER);
    }
  }

  /**
   * Only grantResults is checked; the permission names returned by Android are not passed in.
   */
  static void onRequestPermissionsResult(HospitalActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALLNUMBER:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_CALLNUMBER != null) {
            PENDING_CALLNUMBER.grant();
          }
        }
        // The parked call is dropped whether the grant succeeded or not, so after a denial a new
        // call must ask again.
        PENDING_CALLNUMBER = null;
        break;
      case REQUEST_ENABLEMYLOCATION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_ENABLEMYLOCATION != null) {
            PENDING_ENABLEMYLOCATION.grant();
          }
        }
        PENDING_ENABLEMYLOCATION = null;
        break;
      case REQUEST_REFRESHMYLOCATIONANDZOOMIN:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.refreshMyLocationAndZoomIn();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Keeps the activity only weakly, so that a parked call does not keep a destroyed activity in
   * memory; grant does nothing once it is gone.
   */
  private static final class HospitalActivityCallNumberPermissionRequest implements GrantableRequest {

    private final WeakReference<HospitalActivity> weakTarget;

    private final String phoneNumber;

    private HospitalActivityCallNumberPermissionRequest(HospitalActivity target, String phoneNumber) {
      this.weakTarget = new WeakReference<>(target);
      this.phoneNumber = phoneNumber;
    }

    @Override
    public void proceed() {
      HospitalActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      // Asks again under the same request code, so the answer goes through the same result path.
      ActivityCompat.requestPermissions(target, PERMISSION_CALLNUMBER, REQUEST_CALLNUMBER);
    }

    @Override
    public void grant() {
      HospitalActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.callNumber(phoneNumber);
    }

    @Override
    public void cancel() {
    }
  }

  private static final class HospitalActivityEnableMyLocationPermissionRequest implements GrantableRequest {

    private final WeakReference<HospitalActivity> weakTarget;

    private final GoogleMap map;

    private HospitalActivityEnableMyLocationPermissionRequest(HospitalActivity target, GoogleMap map) {
      this.weakTarget = new WeakReference<>(target);
      this.map = map;
    }

    @Override
    public void proceed() {
      HospitalActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      ActivityCompat.requestPermissions(target, PERMISSION_ENABLEMYLOCATION, REQUEST_ENABLEMYLOCATION);
    }

    @Override
    public void grant() {
      HospitalActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.enableMyLocation(map);
    }

    @Override
    public void cancel() {
    }
  }
}
