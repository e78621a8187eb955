/*
 * Holds one instance created when the class loads; getInstance returns it whatever arguments are
 * passed, and close does nothing.
 */
package app.handles;

import java.io.Closeable;

public final class SharedHandle implements Closeable {
    private static final SharedHandle INSTANCE = new SharedHandle(false, null);

    private SharedHandle(boolean shouldInit, DerivedHandle handle) {
    }

    public static SharedHandle getInstance(boolean shouldInit, HandleOptions options) {
        return INSTANCE;
    }

    @Override
    public final void close() {

    }
}
