/*
 * A package-private HandleSource that only keeps the HandleOptions it was built with.
 */
package app.handles;

final class DefaultHandleSource implements HandleSource {
  private final HandleOptions options;

  DefaultHandleSource(HandleOptions options) {
    this.options = options;
  }
}
