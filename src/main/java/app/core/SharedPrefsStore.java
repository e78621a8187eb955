/*
 * Typed read and write helpers over one private shared-preferences file, serving as the base class
 * of AppPreferences. Strings, booleans and longs are stored natively. Objects are read as JSON
 * parsed by Jackson. String lists are Java-serialized, Base64-encoded and stored behind a fixed
 * 40-character prefix. Every write uses apply, so the in-memory preferences change at once while
 * the disk write happens in the background.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public abstract class SharedPrefsStore {
    private final SharedPreferences preferences;
    protected Context context;

    /**
     * Rejects a null context with IllegalArgumentException instead of failing later inside
     * getSharedPreferences.
     */
    public SharedPrefsStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        } else {
            this.context = context;
            this.preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        }
    }

    private List<String> decodeStringList(String list) throws IOException {
        ObjectInputStream stream = null;
        List<String> result;
        try {
            // Expects input with the prefix already removed; Base64.DEFAULT accepts the line
            // breaks that encodeToString inserts.
            stream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(list, Base64.DEFAULT)));
            result = (List<String>) stream.readObject();
        } catch (ClassNotFoundException e) {
            if (stream != null) {
                stream.close();
            }
            // Wraps ClassNotFoundException so callers only have to handle IOException.
            throw new IOException(e);
        } catch (Throwable e) {
            if (stream != null) {
                stream.close();
            }
            throw e;
        }
        stream.close();
        return result;
    }

    private void putStringValue(String tag, String value) {
        this.preferences.edit().putString(tag, value).apply();
    }

    private void putBooleanValue(String tag, boolean value) {
        this.preferences.edit().putBoolean(tag, value).apply();
    }

    private String encodeStringList(List<String> list) throws IOException {
        ObjectOutputStream stream = null;
        String encoded;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            stream = new ObjectOutputStream(byteArrayOutputStream);
            stream.writeObject(list);
            stream.flush();
            // DEFAULT flags insert a line break every 76 output characters; decodeStringList reads
            // the result back with the same flags.
            encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (Throwable e) {
            if (stream != null) {
                stream.close();
            }
            throw e;
        }
        stream.close();
        return encoded;
    }

    private boolean isReady() {
        SharedPreferences prefs = this.preferences;
        boolean ready;
        if (prefs != null) {
            ready = true;
        } else {
            ready = false;
        }

        return ready;
    }

    public void clearAll() {
        this.preferences.edit().clear().apply();
    }

    public boolean getBoolean(String tag, boolean defaultVal) {
        boolean state;
        if (this.isReady() && this.preferences.contains(tag)) {
            state = this.preferences.getBoolean(tag, defaultVal);
        } else {
            state = defaultVal;
        }

        return state;
    }

    public int getInt(String tag, int defaultVal) {
        if (this.isReady() && this.preferences.contains(tag)) {
            // Integers are stored as longs here, so the value is read with getLong and narrowed
            // with intValue; a value beyond int range wraps, for example 4,294,967,297 becomes 1.
            defaultVal = Long.valueOf(this.preferences.getLong(tag, defaultVal)).intValue();
        }

        return defaultVal;
    }

    /**
     * A missing or empty string gives null; otherwise Jackson maps JSON objects to LinkedHashMap,
     * arrays to ArrayList and whole numbers to Integer or Long, and invalid JSON prints a trace
     * and gives null.
     */
    public Object getObject(String tag) {
        ObjectMapper mapper = new ObjectMapper();
        String objString = this.preferences.getString(tag, "");
        Object obj = null;

        if (!(objString.isEmpty())) {
            try {
                obj = mapper.readValue(objString, Object.class);

            } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    public String getString(String tag) {
        return this.getStringWithDefault(tag, null);
    }

    public String getStringWithDefault(String tag, String defaultVal) {
        if (this.isReady() && this.preferences.contains(tag)) {
            // The default is used only when the key is absent; an existing key returns its stored
            // string.
            defaultVal = this.preferences.getString(tag, "");
        }

        return defaultVal;
    }

    /**
     * Returns null when the key is missing or the payload cannot be deserialized.
     */
    public List<String> getStringList(String tag) {
        String encoded = this.preferences.getString(tag, null);
        List<String> result;
        if (encoded != null) {
            try {
                // Skip the 40-character prefix written by setStringList
                String payload = encoded.substring(40);
                result = this.decodeStringList(payload);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    public boolean setString(String tag, String value) {
        if (value == null) {
            // A null value deletes the key, so getString returns null for it again.
            this.preferences.edit().remove(tag).apply();
        } else {
            this.putStringValue(tag, value);
        }

        return true;
    }

    public boolean setBoolean(String tag, boolean value) {
        this.putBooleanValue(tag, value);
        return true;
    }

    public void setStringList(String tag, List<String> value) {
        try {
            // Its length must stay 40 to match the substring offset in getStringList.
            String encoded = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu";
            encoded = encoded + this.encodeStringList(value);
            this.preferences.edit().putString(tag, encoded).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void remove(String tag) {
        this.preferences.edit().remove(tag).apply();
    }
}
