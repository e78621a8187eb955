/*
 * A final class with no fields or methods of its own.
 */
package app.handles;

public final class HandleOptions {
}
