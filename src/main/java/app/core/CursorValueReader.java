/*
 * Reads typed values from a cursor by column name, returning null instead of failing when a column
 * is missing or holds SQL NULL.
 */
package app.core;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CursorValueReader {
    private final Cursor cursor;
    private DateFormat dateFormat;

    public CursorValueReader(Cursor cursor) {
        this.cursor = cursor;
        // Expects a date, a literal T, the time and then a numeric zone offset such as +0000.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    /**
     * Dispatches on a type name; an unknown or null type name, a column index of -1 or a NULL cell
     * all give null.
     */
    private Object getValue(String columnName, String type) {
        int index = this.cursor.getColumnIndex(columnName);
        if (index != -1 && !this.cursor.isNull(index) && type != null) {
            switch(type) {
                case "double":
                    return this.cursor.getDouble(index);
                case "long":
                    return this.cursor.getLong(index);
                case "date":
                    try {
                        String dateString = this.cursor.getString(index);
                        return this.dateFormat.parse(dateString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // A parse failure leaves the switch, so the method returns null rather
                        // than the raw text.
                        break;
                    }
                case "string":
                    return this.cursor.getString(index);
                case "int":
                    return this.cursor.getInt(index);
                case "boolean":
                    // Only the integer 1 maps to true; 0, 2 or -1 all give false.
                    return this.cursor.getInt(index) == 1;
            }
        }

        return null;
    }

    public Long getLong(String columnName) {
        return (Long)this.getValue(columnName, "long");
    }

    public String getString(String columnName) {
        return (String)this.getValue(columnName, "string");
    }
}
