package lv.norvivio.smartmex;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.PermissionChecker;

final class PermissionRequester {

  private static final String[] contactsPermissions = {
    Manifest.permission.WRITE_CONTACTS
  };

  /**
   * Checks whether permissions are allowed and dispatches <code>requestContactsSync</code> if so.<br/>
   * Otherwise it requests permission using <code>ActivityCompat.requestPermissions</code>
   */
  static void requestContactsPermission(MainActivity activity) {
    if (PermissionChecker.hasPermissions(activity, contactsPermissions)) {
      activity.requestContactsSync();
    } else {
      ActivityCompat.requestPermissions(activity,
          contactsPermissions,
          0 // a const value to be passed in onRequestPermissionsResult
      );
    }
  }
}
