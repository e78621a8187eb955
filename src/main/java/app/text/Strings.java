/*
 * Null-tolerant string helpers for checking emptiness and joining the elements of an iterable or
 * iterator with a separator.
 */
package app.text;

import java.util.Iterator;
import java.util.Objects;

public class Strings {

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static String joinIterable(final Iterable<?> iterable, final String separator) {
        if (iterable == null) {
            return null;
        }
        return joinIterator(iterable.iterator(), separator);
    }

    /**
     * Null input gives null, no elements give "", and one element gives its text ("" if null) with
     * no separator. Null elements add nothing, so a, null, b joined with "," gives "a,,b"; a null
     * separator joins with nothing between.
     */
    public static String joinIterator(final Iterator<?> iterator, final String separator) {

        // handle null, zero and one elements before building a buffer
        if (iterator == null) {
            return null;
        }
        if (!iterator.hasNext()) {
            return "";
        }
        final Object first = iterator.next();
        if (!iterator.hasNext()) {
            return Objects.toString(first, "");
        }

        // two or more elements
        final StringBuilder buf = new StringBuilder(256); // Java default is 16
        if (first != null) {
            buf.append(first);
        }

        while (iterator.hasNext()) {
            if (separator != null) {
                buf.append(separator);
            }
            final Object obj = iterator.next();
            if (obj != null) {
                buf.append(obj);
            }
        }
        return buf.toString();
    }
}
