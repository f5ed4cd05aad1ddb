/*
 * Guards the two chooser methods behind the storage read and write permissions. Each
 * WithPermissionCheck method calls its chooser at once when both permissions are held, and
 * otherwise requests them under its own request code. onRequestPermissionsResult then calls the
 * matching chooser only when verifyPermissions accepts the grant results; a denial does nothing
 * more.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ImportDocumentActivityPermissionsDispatcher {
	/**
	 * Codes 10 and 11 tell the two pending requests apart when the result comes back, although
	 * both ask for the same two permissions.
	 */
	private static final int REQUEST_PRESENTDROPBOXCHOOSER = 10;
	private static final String[] PERMISSION_PRESENTDROPBOXCHOOSER = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
	private static final int REQUEST_PRESENTGOOGLEDRIVECHOOSER = 11;
	private static final String[] PERMISSION_PRESENTGOOGLEDRIVECHOOSER = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

	private ImportDocumentActivityPermissionsDispatcher() {
	}

	static void presentDropboxChooserWithPermissionCheck(ImportDocumentActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PRESENTDROPBOXCHOOSER)) {
			target.presentDropboxChooser();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_PRESENTDROPBOXCHOOSER, REQUEST_PRESENTDROPBOXCHOOSER);
		}
	}

	static void presentGoogleDriveChooserWithPermissionCheck(ImportDocumentActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PRESENTGOOGLEDRIVECHOOSER)) {
			target.presentGoogleDriveChooser();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_PRESENTGOOGLEDRIVECHOOSER, REQUEST_PRESENTGOOGLEDRIVECHOOSER);
		}
	}

	/**
	 * Request codes other than these two fall through to default and are ignored.
	 */
	static void onRequestPermissionsResult(ImportDocumentActivity target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PRESENTDROPBOXCHOOSER:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.presentDropboxChooser();
				}
				break;
			case REQUEST_PRESENTGOOGLEDRIVECHOOSER:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.presentGoogleDriveChooser();
				}
				break;
			default:
				break;
		}
	}
}
