/*
 * An interface with no methods, usable only as a type.
 */
package app.transport;

public interface Config {
}
