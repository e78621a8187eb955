package app.handles;

public final class HandleRegistry {
  private static final HandleSource DEFAULT = new DefaultHandleSource(null);

  private static volatile HandleSource current = DEFAULT;

  /** Get the currently configured handle source. */
  public static HandleSource get() {
    return current;
  }
}
