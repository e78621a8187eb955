/*
 * Reads the device's phone-number rows into plain maps keyed id, name and number, on one
 * background thread. The list is published through a single LiveData shared by every caller. Each
 * getContacts call queues a fresh query and returns at once, so observers keep the previous value
 * until the new list is posted. After release, getContacts throws RejectedExecutionException from
 * execute.
 */
package contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.CursorValueReader;

import lv.norvivio.smartmex.MainActivity;

public class ContactsRepository {

    private final ContentResolver contentResolver;
    /**
     * A single thread runs queries in the order they were asked, so an older result never
     * overwrites a newer one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final MutableLiveData<List<HashMap<String, Object>>> contacts = new MutableLiveData<>();

    public ContactsRepository(MainActivity activity) {
        contentResolver = activity.getContentResolver();
    }

    // The phone's contacts, one map per phone number, read off the main thread
    public LiveData<List<HashMap<String, Object>>> getContacts() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // postValue is used because this runs off the main thread; if two results arrive
                // before the main thread runs, only the last one is delivered.
                contacts.postValue(readContacts());
            }
        });
        return contacts;
    }

    private List<HashMap<String, Object>> readContacts() {
        List<HashMap<String, Object>> result = new ArrayList<>();
        // Phone rows are one per number, so a contact with two numbers yields two maps sharing one
        // id.
        Cursor cursor = contentResolver.query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
        // A null cursor yields an empty list rather than no value at all.
        if (cursor == null) {
            return result;
        }
        try {
            CursorValueReader reader = new CursorValueReader(cursor);
            while (cursor.moveToNext()) {
                HashMap<String, Object> contact = new HashMap<>();
                contact.put("id", reader.getLong(Phone.CONTACT_ID));
                contact.put("name", reader.getString(Phone.DISPLAY_NAME));
                contact.put("number", reader.getString(Phone.NUMBER));
                result.add(contact);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public void release() {
        executor.shutdown();
    }
}
