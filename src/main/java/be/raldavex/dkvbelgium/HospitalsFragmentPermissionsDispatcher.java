/*
 * Gates turning on the map's location layer behind the fine-location runtime permission.
 * enableMyLocationWithPermissionCheck calls the fragment straight away when the permission is
 * already held. Otherwise it parks a pending request in a static field and asks the fragment to
 * request the permission. onRequestPermissionsResult grants that pending request only if every
 * result was granted, and clears it in every case. The pending request holds the fragment weakly,
 * so a fragment that is gone when results arrive is skipped.
 */
package be.raldavex.dkvbelgium;

import com.androidmapsextensions.GoogleMap;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class HospitalsFragmentPermissionsDispatcher {

  /**
   * Request code that ties the permission request to its result; results carrying any other code
   * fall to the default branch and are ignored.
   */
  private static final int REQUEST_ENABLEMYLOCATION = 9;

  private static final String[] PERMISSION_ENABLEMYLOCATION =
      new String[] {
          "android.permission.ACCESS_FINE_LOCATION"
      };

  /**
   * Holds at most one waiting request; a second call before results arrive replaces the first,
   * whose fragment and map are then dropped.
   */
  private static GrantableRequest PENDING_ENABLEMYLOCATION;

  private HospitalsFragmentPermissionsDispatcher() {
  }

  static void enableMyLocationWithPermissionCheck(HospitalsFragment target, GoogleMap map) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ENABLEMYLOCATION)) {
      target.enableMyLocation(map);
    } else {
      PENDING_ENABLEMYLOCATION = new HospitalsFragmentEnableMyLocationPermissionRequest(target, map);
      target.requestPermissions(PERMISSION_ENABLEMYLOCATION, REQUEST_ENABLEMYLOCATION);
    }
  }

  static void onRequestPermissionsResult(HospitalsFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ENABLEMYLOCATION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_ENABLEMYLOCATION != null) {
            PENDING_ENABLEMYLOCATION.grant();
          }
        }
        // Cleared on denial too, so a later result cannot grant a stale request.
        PENDING_ENABLEMYLOCATION = null;
        break;
      default:
        break;
    }
  }

  private static final class HospitalsFragmentEnableMyLocationPermissionRequest implements GrantableRequest {

    private final WeakReference<HospitalsFragment> weakTarget;

    private final GoogleMap map;

    private HospitalsFragmentEnableMyLocationPermissionRequest(HospitalsFragment target, GoogleMap map) {
      this.weakTarget = new WeakReference<HospitalsFragment>(target);
      this.map = map;
    }

    @Override
    public void proceed() {
      HospitalsFragment target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.requestPermissions(PERMISSION_ENABLEMYLOCATION, REQUEST_ENABLEMYLOCATION);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void grant() {
      HospitalsFragment target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.enableMyLocation(map);
    }
  }
}
