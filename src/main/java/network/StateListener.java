/*
 * A single-method listener that receives a ConnectionState value.
 */
package network;

public interface StateListener {
    void onStateChanged(ConnectionState state);
}
