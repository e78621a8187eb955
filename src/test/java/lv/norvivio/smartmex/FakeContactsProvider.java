package lv.norvivio.smartmex;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.robolectric.Robolectric;

/**
 * The phone's contacts provider, which Robolectric lacks: raw contacts and their data rows in SQLite, read back
 * as the phone list (contact id, display name, number) that the app queries. Like the phone's, it refuses a batch
 * with more than 500 operations between two yield points.
 */
public class FakeContactsProvider extends ContentProvider {

    /**
     * Set in onCreate. A null path makes the database in-memory, so contacts last only as long as
     * this provider instance.
     */
    private SQLiteDatabase db;

    /**
     * Registers a new instance under ContactsContract.AUTHORITY and returns it, so tests can seed
     * and inspect the same database the app reads.
     */
    public static FakeContactsProvider install() {
        return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT)");
        // The data1 to data3 columns follow the contacts contract: a phone row keeps its number in
        // data1, and a name row keeps its given name in data2 and its family name in data3.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    /**
     * For example, raw_contacts/3 gives raw_contacts, and data/phones gives data. A URI with no
     * path segments throws IndexOutOfBoundsException.
     */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the URI, for example raw_contacts/3. db.insert returns -1
        // on failure, which then becomes the appended id.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Data rows go first, chosen by running the same selection against raw_contacts. If the
        // raw contacts were deleted first, the subquery would match nothing. A null selection
        // clears the data rows of every raw contact.
        if (table(uri).equals("raw_contacts")) {
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts"
                    + (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs == null ? new String[0] : selectionArgs);
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    /** data/phones: one row per phone number; raw_contacts and data: their rows. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            // Projection, selection and sort order are ignored here. Given name "Anna" with no
            // family name gives "Anna " trimmed to "Anna". A raw contact with no name row gives an
            // empty name.
            return db.rawQuery("SELECT p.raw_contact_id AS contact_id, trim(ifnull(n.data2, '') || ' ' || ifnull(n.data3, ''))"
                    + " AS display_name, p.data1 AS data1 FROM data p LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id"
                    + " AND n.mimetype = ? WHERE p.mimetype = ?", new String[]{
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // A yield-allowed operation starts a new run that counts as 1. With 501 operations and no
        // yield point, the 501st throws. A yield point on the 500th restarts the count there.
        int sinceYieldPoint = 0;
        for (ContentProviderOperation operation : operations) {
            sinceYieldPoint = operation.isYieldAllowed() ? 1 : sinceYieldPoint + 1;
            if (sinceYieldPoint > 500) {
                throw new OperationApplicationException("Too many content provider operations between yield points");
            }
        }
        return super.applyBatch(operations);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
