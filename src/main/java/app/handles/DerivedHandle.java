/*
 * Public final subtype of the package-private base, inheriting its no-op close.
 */
package app.handles;

public final class DerivedHandle extends BaseHandle {}
