/*
 * Resolves a phone number to a contact display name through the contacts provider's phone lookup,
 * returning null when READ_CONTACTS is not granted or no contact matches.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsLookup {

    public ContactsLookup() {
    }

    public static String getContactName(Context context, String phoneNumber) {
        String nameToDisplay = null;
        // Checked up front so the query is skipped rather than failing when contacts access is not
        // granted.
        int permission = context.getPackageManager().checkPermission("android.permission.READ_CONTACTS", context.getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // The number is URI-encoded so characters such as + or spaces stay inside one path
            // segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] cursorArray = new String[]{"_id", "display_name"};
            Cursor cursor = context.getContentResolver().query(uri, cursorArray, null, null, null);

            try {
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the first matching row is used, even when several contacts share the
                    // number.
                    cursor.moveToNext();
                    nameToDisplay = cursor.getString(cursor.getColumnIndex("display_name"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }

        return nameToDisplay;
    }
}
