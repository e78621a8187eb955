/*
 * An interface with no methods; DefaultHandleSource implements it.
 */
package app.handles;

public interface HandleSource {
}
