/*
 * Package-private Closeable base whose close does nothing, so closing it has no effect.
 */
package app.handles;

import java.io.Closeable;

class BaseHandle implements Closeable {
  @Override
  public void close() {}
}
