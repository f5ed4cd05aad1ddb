/*
 * Checks the camera permission before ReadMediCardActivity starts a scan. If the permission is
 * already held, ensurePermissionAndScanCard is called directly. Otherwise the system is asked, and
 * when the activity forwards the answer for request 13, the scan runs only if it was granted.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ReadMediCardActivityPermissionsDispatcher {

    static void ensurePermissionAndScanCardWithPermissionCheck(ReadMediCardActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ENSUREPERMISSIONANDSCANCARD)) {
            target.ensurePermissionAndScanCard();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ENSUREPERMISSIONANDSCANCARD, REQUEST_ENSUREPERMISSIONANDSCANCARD);
        }
    }

    /**
     * This code links the system's permission answer to this check; answers with other codes are
     * ignored.
     */
    private static final int REQUEST_ENSUREPERMISSIONANDSCANCARD = 13;

    private static final String[] PERMISSION_ENSUREPERMISSIONANDSCANCARD = new String[]{Manifest.permission.CAMERA};

    static void onRequestPermissionsResult(ReadMediCardActivity target, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_ENSUREPERMISSIONANDSCANCARD) {
            // If the permission is denied, nothing happens and the user stays on the read screen.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.ensurePermissionAndScanCard();
            }
        }
    }

    private ReadMediCardActivityPermissionsDispatcher() {
    }
}
