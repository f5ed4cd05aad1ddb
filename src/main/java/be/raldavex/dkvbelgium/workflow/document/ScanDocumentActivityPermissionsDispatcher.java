/*
 * Gates ScanDocumentActivity.doStartScanning behind the CAMERA permission. If the permission is
 * held it calls doStartScanning at once; otherwise it requests it with code 14. When that code
 * comes back to onRequestPermissionsResult, a grant calls doStartScanning and a refusal calls
 * cameraPermissionDenied. Other request codes are ignored.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ScanDocumentActivityPermissionsDispatcher {

    private static final String[] PERMISSION_DOSTARTSCANNING = new String[] {"android.permission.CAMERA"};

    private static final int REQUEST_DOSTARTSCANNING = 14;

    private ScanDocumentActivityPermissionsDispatcher() {
    }

    static void doStartScanningWithPermissionCheck(ScanDocumentActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DOSTARTSCANNING)) {
            target.doStartScanning();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_DOSTARTSCANNING, REQUEST_DOSTARTSCANNING);
        }
    }

    static void onRequestPermissionsResult(ScanDocumentActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DOSTARTSCANNING:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.doStartScanning();
                } else {
                    target.cameraPermissionDenied();
                }
                break;
        }
    }
}
