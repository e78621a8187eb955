/*
 * Caches objects under string keys in two layers: an in-memory LRU cache and one private file per
 * key holding a Java-serialized entry stamped with its write time. put writes both layers. get
 * checks memory first and falls back to the file, which also refills memory, and returns only an
 * entry younger than the caller's duration. init must run before getInstance, which otherwise
 * throws IllegalStateException.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectsRepository {

    private static final String TAG = ObjectsRepository.class.getSimpleName();
    private static ObjectsRepository instance;

    /**
     * Maximum size of the in-memory cache
     */
    private static final int GENERAL_CACHE_MAX_RAM = 1024 * 1024 * 2;

    /**
     * The androidx LruCache counts each entry as 1 unless sizeOf is overridden, which it is not
     * here, so its limit applies to the number of entries.
     */
    private final androidx.collection.LruCache<String, CacheEntry> cache;

    /**
     * Passed as a duration to skip the age check; get compares it explicitly because a timestamp
     * plus Long.MAX_VALUE overflows to a negative number.
     */
    public static long NEVER_EXPIRE = Long.MAX_VALUE;
    public static long ONE_HOUR = 60 * 1000 * 60;
    public static long ONE_DAY = ONE_HOUR * 24;

    private Context context;

    public ObjectsRepository(Context context) {
        this.context = context;
        this.cache = new androidx.collection.LruCache<>(GENERAL_CACHE_MAX_RAM);
    }

    public static ObjectsRepository getInstance() {

        if (instance == null)
            throw new IllegalStateException("ObjectsRepository must be initialized before");

        return instance;
    }

    public static void init(Context context) {
        // Replaces any earlier instance and drops its in-memory cache, while the files stay on
        // disk.
        instance = new ObjectsRepository(context);
    }


    /**
     * An entry written at 1,000 ms with duration ONE_HOUR (3,600,000) is returned until the clock
     * reaches 3,601,000, then null; an expired memory entry does not fall back to the file.
     */
    public Object get(String key, long duration) {
        CacheEntry obj = cache.get(key);
        if (obj != null) {
            if (obj.getTimestamp() + duration > System.currentTimeMillis() || duration == NEVER_EXPIRE) {
                return obj.getValue();
            }
        } else {
            obj = readFromFile(key);
            if (obj != null) {
                if (obj.getTimestamp() + duration > System.currentTimeMillis() || duration == NEVER_EXPIRE) {
                    return obj.getValue();
                }
            }
        }
        return null;
    }

    /**
     * The key doubles as the file name, so both layers are cleared.
     */
    public void remove(String key){
        cache.remove(key);
        File file = context.getFileStreamPath(key);
        if (file.exists()) {
            file.delete();
        }
    }

    public void put(String key, Object obj) {
        cache.put(key, new CacheEntry(obj));
        // The file layer needs a Serializable object; otherwise writeObject throws an IOException
        // that is only printed, and the value lives in memory only.
        writeToFile(key, obj);
    }

    private CacheEntry readFromFile(String key) {
        CacheEntry obj = null;

        try {
            if (context.getFileStreamPath(key).exists()) {
                FileInputStream fis = context.openFileInput(key);
                ObjectInputStream ois = new ObjectInputStream(fis);
                Object o;
                try {
                    Log.v(TAG, "read object start");
                    o = ois.readObject();
                    Log.v(TAG, "read object end");
                } catch (Exception e) {
                    e.printStackTrace();
                    ois.close();
                    return null;
                }
                ois.close();
                obj = (CacheEntry) o;
                // Loaded entries go into memory even when expired, since get applies its own age
                // check.
                cache.put(key, obj);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void writeToFile(String key, Object obj) {
        try {
            CacheEntry entry = new CacheEntry(obj);
            FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(entry);
                oos.close();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializable wrapper that pairs a value with its creation time, used both in memory and on
     * disk.
     */
    private static class CacheEntry implements Serializable {
        private long timestamp;
        private Object value;

        private CacheEntry(Object value) {
            this.value = value;
            this.timestamp = System.currentTimeMillis();
        }

        public Object getValue() {
            return value;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

}
