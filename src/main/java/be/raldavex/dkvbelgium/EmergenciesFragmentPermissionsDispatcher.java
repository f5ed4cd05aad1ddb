/*
 * Checks runtime permissions before three EmergenciesFragment actions run, and replays an action
 * once the user answers the system prompt. Each *WithPermissionCheck method runs the action at
 * once when the permission is already held. Otherwise it asks the fragment to show the prompt,
 * tagged with a request code, and for enabling location and calling it first stores a pending
 * request holding the call's argument. The fragment must forward its results to
 * onRequestPermissionsResult, which matches the code and, on a grant, runs the stored or direct
 * action. Pending requests live in static fields, so at most one per action is kept at a time.
 */
package be.raldavex.dkvbelgium;

import com.androidmapsextensions.GoogleMap;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class EmergenciesFragmentPermissionsDispatcher {

    /**
     * Request codes 3, 4 and 5 must stay distinct, because onRequestPermissionsResult tells the
     * three actions apart only by this number.
     */
    private static final int REQUEST_ENABLEMYLOCATION = 4;

    private static final int REQUEST_REFRESHMYLOCATIONANDZOOMIN = 5;

    private static final String[] PERMISSION_ENABLEMYLOCATION = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private static final String[] PERMISSION_REFRESHMYLOCATIONANDZOOMIN = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private static final int REQUEST_CALLNUMBER = 3;

    private static final String[] PERMISSION_CALLNUMBER = new String[]{"android.permission.CALL_PHONE"};

    /**
     * Set when a location prompt is shown and cleared after its result, whether granted or denied;
     * a second call before the result replaces the earlier request.
     */
    private static GrantableRequest PENDING_ENABLEMYLOCATION;

    private static GrantableRequest PENDING_CALLNUMBER;

    private EmergenciesFragmentPermissionsDispatcher() {
    }

    static void enableMyLocationWithPermissionCheck(EmergenciesFragment target, GoogleMap googleMap) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ENABLEMYLOCATION)) {
            target.enableMyLocation(googleMap);
        } else {
            // Captures the map so the call can be replayed with the same argument after the grant.
            PENDING_ENABLEMYLOCATION = new EmergenciesFragmentEnableMyLocationPermissionRequest(target, googleMap);
            target.requestPermissions(PERMISSION_ENABLEMYLOCATION, REQUEST_ENABLEMYLOCATION);
        }
    }

    static void refreshMyLocationAndZoomInWithPermissionCheck(EmergenciesFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_REFRESHMYLOCATIONANDZOOMIN)) {
            target.refreshMyLocationAndZoomIn();
        } else {
            // No pending object is kept here because the action takes no arguments, so the result
            // handler calls it on the target directly.
            target.requestPermissions(PERMISSION_REFRESHMYLOCATIONANDZOOMIN, REQUEST_REFRESHMYLOCATIONANDZOOMIN);
        }
    }

    static void callNumberWithPermissionCheck(EmergenciesFragment target, String phoneNumber) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLNUMBER)) {
            target.callNumber(phoneNumber);
        } else {
            PENDING_CALLNUMBER = new EmergenciesFragmentCallNumberPermissionRequest(target, phoneNumber);
            target.requestPermissions(PERMISSION_CALLNUMBER, REQUEST_CALLNUMBER);
        }
    }

    /**
     * A grant is judged by verifyPermissions over the results array; a denial runs nothing but
     * still clears the pending request, so a stale one cannot run on a later result.
     */
    static void onRequestPermissionsResult(EmergenciesFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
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
            case REQUEST_CALLNUMBER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLNUMBER != null) {
                        PENDING_CALLNUMBER.grant();
                    }
                }
                PENDING_CALLNUMBER = null;
                break;
            default:
                break;
        }
    }

    /**
     * Holds the fragment weakly so a pending prompt does not keep a destroyed fragment alive;
     * grant and proceed do nothing once it has been collected.
     */
    private static final class EmergenciesFragmentEnableMyLocationPermissionRequest implements GrantableRequest {

        private final WeakReference<EmergenciesFragment> weakTarget;

        private final GoogleMap map;

        private EmergenciesFragmentEnableMyLocationPermissionRequest(EmergenciesFragment target, GoogleMap map) {
            this.weakTarget = new WeakReference<>(target);
            this.map = map;
        }

        @Override
        public void proceed() {
            EmergenciesFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            // Asks again with the same code, so the answer lands in the REQUEST_ENABLEMYLOCATION
            // branch again.
            target.requestPermissions(PERMISSION_ENABLEMYLOCATION, REQUEST_ENABLEMYLOCATION);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            EmergenciesFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.enableMyLocation(map);
        }
    }

    /**
     * Follows the same pattern as the location request, carrying the phone number to dial once the
     * grant arrives.
     */
    private static final class EmergenciesFragmentCallNumberPermissionRequest implements GrantableRequest {

        private final WeakReference<EmergenciesFragment> weakTarget;

        private final String phoneNumber;

        private EmergenciesFragmentCallNumberPermissionRequest(EmergenciesFragment target, String phoneNumber) {
            this.weakTarget = new WeakReference<>(target);
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void proceed() {
            EmergenciesFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CALLNUMBER, REQUEST_CALLNUMBER);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            EmergenciesFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.callNumber(phoneNumber);
        }
    }
}
