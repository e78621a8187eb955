/*
 * Three connection states, passed to StateListener.
 */
package network;

public enum ConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
