package app.io;

import java.io.Closeable;

/** IO utilities for working with {@link Closeable} instances. */
public final class Closeables {
  /**
   * Closes {@code closeable} if it is not null. When {@code cause} is given, a failure while
   * closing is attached to it instead of being thrown.
   */
  public static final void closeQuietly(Closeable closeable, Throwable cause) {
    try {
      if (closeable == null) {
        return;
      }

      if (cause == null) {
        closeable.close();
        return;
      }
      try {
        closeable.close();
      } catch (Throwable error) {
        // The close failure is kept as a suppressed exception, so the original cause stays the
        // primary error.
        kotlin.ExceptionsKt.addSuppressed(cause, error);
      }
    } catch (Throwable error) {
      // Anything thrown here, including a checked exception from close when there is no cause, is
      // rethrown unchanged.
      throw sneakyThrow(error);
    }
  }

  /** Rethrows {@code thrown} unchanged, even when it is a checked exception. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
