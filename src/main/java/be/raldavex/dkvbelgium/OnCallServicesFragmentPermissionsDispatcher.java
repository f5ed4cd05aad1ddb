/*
 * Guards callNumber behind the CALL_PHONE runtime permission. If the permission is held, the call
 * goes straight through; otherwise the number is kept in a pending request and the system is
 * asked. When a result arrives with the matching code and all grants succeeded, the pending
 * request calls callNumber on the fragment. The pending slot is cleared on every result for that
 * code, and since it is static, one slot is shared by all fragments.
 */
package be.raldavex.dkvbelgium;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class OnCallServicesFragmentPermissionsDispatcher {

    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission round
     * trip.
     */
    private static final int REQUEST_CALLNUMBER = 12;

    private static final String[] PERMISSION_CALLNUMBER = new String[] {"android.permission.CALL_PHONE"};

    private static GrantableRequest PENDING_CALLNUMBER;

    private OnCallServicesFragmentPermissionsDispatcher() { }

    static void callNumberWithPermissionCheck(OnCallServicesFragment target, String number) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLNUMBER)) {
            target.callNumber(number);
        } else {
            // A newer request replaces any earlier pending one.
            PENDING_CALLNUMBER = new OnCallServicesFragmentCallNumberPermissionRequest(target, number);
            target.requestPermissions(PERMISSION_CALLNUMBER, REQUEST_CALLNUMBER);
        }
    }

    static void onRequestPermissionsResult(OnCallServicesFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLNUMBER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLNUMBER != null) {
                        PENDING_CALLNUMBER.grant();
                    }
                }
                // Cleared whether the permission was granted or denied, so a later result cannot
                // replay the call.
                PENDING_CALLNUMBER = null;
                break;
        default:
                break;
        }
    }

    private static final class OnCallServicesFragmentCallNumberPermissionRequest
            implements GrantableRequest {

        /**
         * Held weakly so a pending request does not keep a destroyed fragment alive. grant and
         * proceed do nothing once the fragment is gone.
         */
        private final WeakReference<OnCallServicesFragment> weakTarget;

        private final String phoneNumber;

        private OnCallServicesFragmentCallNumberPermissionRequest(OnCallServicesFragment target, String phoneNumber) {
            this.weakTarget = new WeakReference<OnCallServicesFragment>(target);
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void proceed() {
            OnCallServicesFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CALLNUMBER, REQUEST_CALLNUMBER);
        }

        @Override
        public void grant() {
            OnCallServicesFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.callNumber(phoneNumber);
        }

        @Override
        public void cancel() {
        }
    }
}
