/*
 * Wraps the three permission-gated AssistanceFragment methods. Each WithPermissionCheck method
 * calls the target directly when its permissions are already held; otherwise it requests them
 * under its own request code. onRequestPermissionsResult, which the fragment must forward its
 * results to, matches the code and calls the method again when every permission was granted. Only
 * the call method takes an argument, so only it keeps a pending request that holds the phone
 * number.
 */
package be.raldavex.dkvbelgium;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class AssistanceFragmentPermissionsDispatcher {
  private static final int REQUEST_CALLNUMBER = 1;

  private static final String[] PERMISSION_CALLNUMBER = new String[] {"android.permission.CALL_PHONE"};

  static void callNumberWithPermissionCheck(AssistanceFragment target, String phone) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLNUMBER)) {
      target.callNumber(phone);
    } else {
      // The number waits in a static field until the result arrives, because requestPermissions
      // returns before the user answers.
      AssistanceFragmentPermissionsDispatcher.PENDING_CALLNUMBER = new AssistanceFragmentCallNumberPermissionRequest(target, phone);
      target.requestPermissions(PERMISSION_CALLNUMBER, REQUEST_CALLNUMBER);
    }
  }

  private static final int REQUEST_CHECKCONTACTPRESENT = 2;

  private static final String[] PERMISSION_CHECKCONTACTPRESENT = new String[] {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};

  static void checkContactPresentWithPermissionCheck(AssistanceFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHECKCONTACTPRESENT)) {
      target.checkContactPresent();
    } else {
      // No pending request is needed here: checkContactPresent takes no arguments and can simply
      // be called again.
      target.requestPermissions(PERMISSION_CHECKCONTACTPRESENT, REQUEST_CHECKCONTACTPRESENT);
    }
  }

  private static final int REQUEST_ADDCONTACT = 0;

  private static final String[] PERMISSION_ADDCONTACT = new String[] {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};

  static void addContactWithPermissionCheck(AssistanceFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ADDCONTACT)) {
      target.addContact();
    } else {
      target.requestPermissions(PERMISSION_ADDCONTACT, REQUEST_ADDCONTACT);
    }
  }

  static void onRequestPermissionsResult(AssistanceFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ADDCONTACT:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.addContact();
      }
      break;
      case REQUEST_CALLNUMBER:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_CALLNUMBER != null) {
          PENDING_CALLNUMBER.grant();
        }
      }
      // Cleared whether or not permission was granted, so a later result cannot replay an old
      // number.
      PENDING_CALLNUMBER = null;
      break;
      case REQUEST_CHECKCONTACTPRESENT:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.checkContactPresent();
      }
      break;
      default:
      break;
    }
  }

  private static GrantableRequest PENDING_CALLNUMBER;

  private AssistanceFragmentPermissionsDispatcher() {
  }

  /**
   * Holds the fragment weakly so that a pending request does not keep a destroyed fragment alive.
   * proceed and grant do nothing once it has been collected.
   */
  private static final class AssistanceFragmentCallNumberPermissionRequest implements GrantableRequest {
    private final WeakReference<AssistanceFragment> weakTarget;

    private final String number;

    private AssistanceFragmentCallNumberPermissionRequest(AssistanceFragment target, String number) {
      this.weakTarget = new WeakReference<AssistanceFragment>(target);
      this.number = number;
    }

    @Override
    public void proceed() {
      AssistanceFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_CALLNUMBER, REQUEST_CALLNUMBER);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void grant() {
      AssistanceFragment target = weakTarget.get();
      if (target == null) return;
      target.callNumber(number);
    }
  }
}
